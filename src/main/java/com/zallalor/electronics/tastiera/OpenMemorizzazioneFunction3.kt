package com.zallalor.electronics.tastiera

/**
 * Another open_memorizzazione forwarder; valore and flag are passed through as given.
 */
private class OpenMemorizzazioneFunction3(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_memorizzazione(valore, flag)
    }
}
