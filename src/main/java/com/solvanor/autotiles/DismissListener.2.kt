package com.solvanor.autotiles

import android.content.DialogInterface

/**
 * A single shared instance is enough because it keeps no state and only dismisses the dialog
 * passed to onClick.
 */
internal class DismissListener : DialogInterface.OnClickListener {
    companion object {
        val instance = DismissListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
