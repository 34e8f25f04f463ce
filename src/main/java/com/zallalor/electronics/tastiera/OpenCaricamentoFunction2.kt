/*
 * Adapts open_caricamento to a (tipo, flag) callback, passing both values through unchanged.
 */
package com.zallalor.electronics.tastiera

private class OpenCaricamentoFunction2(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(tipo: Int, flag: Boolean) {
        activity.open_caricamento(tipo, flag)
    }
}
