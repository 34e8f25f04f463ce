package com.zallalor.electronics.tastiera

/**
 * Adapts open_password to a (valore, flag) callback, passing both unchanged.
 */
private class OpenPasswordFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_password(valore, flag)
    }
}
