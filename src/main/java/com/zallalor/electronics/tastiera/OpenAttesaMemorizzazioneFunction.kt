package com.zallalor.electronics.tastiera

/**
 * Adapts open_attesa_memorizzazione to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenAttesaMemorizzazioneFunction(private val activity: HomeActivity) :
    Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_attesa_memorizzazione(height, collapsed)
    }
}
