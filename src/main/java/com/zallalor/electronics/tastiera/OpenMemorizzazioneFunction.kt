package com.zallalor.electronics.tastiera

/**
 * Adapts open_memorizzazione to a (valore, flag) callback, passing both unchanged.
 */
private class OpenMemorizzazioneFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_memorizzazione(valore, flag)
    }
}
