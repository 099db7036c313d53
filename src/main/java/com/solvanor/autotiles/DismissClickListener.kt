/*
 * Shared button listener that closes whichever dialog was clicked, whatever the button position.
 */
package com.solvanor.autotiles

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener
{
    override fun onClick (dialog: DialogInterface, position: Int)
    {
        dialog.dismiss()
    }
}
