package com.zallalor.electronics.tastiera

/**
 * Adapts open_caricamento to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenCaricamentoFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_caricamento(height, collapsed)
    }
}
