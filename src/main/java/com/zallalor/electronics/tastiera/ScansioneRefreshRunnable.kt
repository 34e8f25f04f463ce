/*
 * Refreshes the list adapter, then after 30 ms calls GestioneBLe.scandevice(). AdapterLista must
 * not be null.
 */
package com.zallalor.electronics.tastiera

internal class ScansioneRefreshRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.AdapterLista!!.notifyDataSetChanged()
        activity.handler.postDelayed({ activity.GestioneBLe.scandevice() }, 30)
    }
}
