package com.zallalor.electronics.tastiera

/**
 * Another open_password forwarder; valore and flag are passed through as given.
 */
private class OpenPasswordFunction3(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_password(valore, flag)
    }
}
