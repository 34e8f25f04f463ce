/*
 * Wraps the activity as an (Int, Boolean) -> Unit value, passing both arguments unchanged to
 * open_caricamento.
 */
package com.zallalor.electronics.tastiera

/** Inoltra la chiamata a HomeActivity.open_caricamento */
internal class SetupMemorizzazioneCaricamentoFunction(private val activity: HomeActivity) : (Int, Boolean) -> Unit {
    override fun invoke(tipo: Int, flag: Boolean) {
        activity.open_caricamento(tipo, flag)
    }
}
