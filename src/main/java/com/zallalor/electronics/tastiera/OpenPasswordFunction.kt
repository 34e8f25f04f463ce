package com.zallalor.electronics.tastiera

/**
 * Adapts open_password to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenPasswordFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_password(height, collapsed)
    }
}
