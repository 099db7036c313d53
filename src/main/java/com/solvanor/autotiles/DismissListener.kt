/*
 * Dialog button listener that just dismisses its dialog; instance returns this same singleton.
 */
package com.solvanor.autotiles

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener {
    val instance get() = this

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
