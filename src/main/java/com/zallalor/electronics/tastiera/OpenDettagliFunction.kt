package com.zallalor.electronics.tastiera

/**
 * Adapts open_dettagli to a (valore, flag) callback, passing both unchanged.
 */
private class OpenDettagliFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_dettagli(valore, flag)
    }
}
