package com.zallalor.electronics.tastiera

/**
 * Another open_memorizzazione forwarder; height and collapsed are passed through as given.
 */
private class OpenMemorizzazioneFunction3(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_memorizzazione(height, collapsed)
    }
}
