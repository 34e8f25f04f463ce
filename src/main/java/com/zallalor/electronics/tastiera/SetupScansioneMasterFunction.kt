/*
 * Wraps the activity as an (Int, Boolean) -> Unit value, passing both arguments unchanged to
 * open_master.
 */
package com.zallalor.electronics.tastiera

/** Inoltra la chiamata a HomeActivity.open_master */
internal class SetupScansioneMasterFunction(private val activity: HomeActivity) : (Int, Boolean) -> Unit {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_master(valore, flag)
    }
}
