package com.zallalor.electronics.tastiera

/**
 * Adapts open_memorizzazione to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenMemorizzazioneFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_memorizzazione(height, collapsed)
    }
}
