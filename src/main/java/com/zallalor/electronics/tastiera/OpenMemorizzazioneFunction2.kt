/*
 * Adapts open_memorizzazione to a (valore, flag) callback, passing both values through unchanged.
 */
package com.zallalor.electronics.tastiera

private class OpenMemorizzazioneFunction2(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_memorizzazione(valore, flag)
    }
}
