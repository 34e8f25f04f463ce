/*
 * Wraps the activity as an (Int, Boolean) -> Unit value, passing both arguments unchanged to
 * open_trasmissione.
 */
package com.zallalor.electronics.tastiera

/** Inoltra la chiamata a HomeActivity.open_trasmissione */
internal class SetupHomeTrasmissioneFunction(private val activity: HomeActivity) : (Int, Boolean) -> Unit {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_trasmissione(valore, flag)
    }
}
