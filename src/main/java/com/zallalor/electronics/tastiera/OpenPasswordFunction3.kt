package com.zallalor.electronics.tastiera

/**
 * Another open_password forwarder; height and collapsed are passed through as given.
 */
private class OpenPasswordFunction3(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_password(height, collapsed)
    }
}
