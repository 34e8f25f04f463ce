package com.zallalor.electronics.tastiera

/**
 * Adapts open_home to a (height, collapsed) callback, passing both unchanged.
 */
private class OpenHomeFunction(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(height: Int, collapsed: Boolean) {
        activity.open_home(height, collapsed)
    }
}
