package com.zallalor.electronics.tastiera

/**
 * Adapts open_caricamento to a (tipo, flag) callback, passing both unchanged.
 */
private class OpenCaricamentoFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(tipo: Int, flag: Boolean) {
        activity.open_caricamento(tipo, flag)
    }
}
