package com.zallalor.electronics.tastiera

import android.content.DialogInterface

internal object ShowAlertDialogCancelListener : DialogInterface.OnClickListener {
    /**
     * Any button using this cancels the dialog; which button it was is ignored.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }
}
