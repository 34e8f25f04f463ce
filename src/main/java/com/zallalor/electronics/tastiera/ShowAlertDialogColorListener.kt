package com.zallalor.electronics.tastiera

import android.app.AlertDialog
import android.content.DialogInterface

import androidx.core.content.ContextCompat

/** Cambia il colore del pulsante positivo della alert Dialog quando viene mostrata. */
internal class ShowAlertDialogColorListener(
    private val dialog: AlertDialog, private val builder: AlertDialog.Builder
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // The button is looked up in onShow, after the dialog is shown. The color comes from the
        // builder's context.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(builder.context, R.color.colorPrimary))
    }
}
