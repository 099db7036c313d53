/*
 * Stateless singleton dialog click listener that just dismisses the dialog.
 */
package com.solvanor.autotiles

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    /**
     * Ignores which button was pressed.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
