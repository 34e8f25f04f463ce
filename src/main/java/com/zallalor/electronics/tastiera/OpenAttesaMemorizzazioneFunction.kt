package com.zallalor.electronics.tastiera

/**
 * Adapts open_attesa_memorizzazione to a (valore, flag) callback, passing both unchanged.
 */
private class OpenAttesaMemorizzazioneFunction(private val activity: HomeActivity) :
    Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_attesa_memorizzazione(valore, flag)
    }
}
