/*
 * Adapts open_home to a (valore, flag) callback, passing both values unchanged.
 */
package com.zallalor.electronics.tastiera

private class OpenHomeFunction2(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_home(valore, flag)
    }
}
