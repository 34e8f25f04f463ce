package com.zallalor.electronics.tastiera

import android.content.DialogInterface

internal object ShowAlertDialogCancelListener : DialogInterface.OnClickListener {
    /**
     * Any button using this cancels the dialog; the button index i is ignored.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }
}
