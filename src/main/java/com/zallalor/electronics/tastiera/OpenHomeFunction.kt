package com.zallalor.electronics.tastiera

/**
 * Adapts open_home to a (valore, flag) callback, passing both unchanged.
 */
private class OpenHomeFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_home(valore, flag)
    }
}
