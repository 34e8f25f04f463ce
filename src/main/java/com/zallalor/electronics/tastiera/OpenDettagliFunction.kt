package com.zallalor.electronics.tastiera

/**
 * Adapts open_dettagli to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenDettagliFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_dettagli(height, collapsed)
    }
}
