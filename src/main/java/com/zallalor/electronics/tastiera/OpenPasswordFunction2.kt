/*
 * Adapts open_password to a (valore, flag) callback, passing both values through unchanged.
 */
package com.zallalor.electronics.tastiera

private class OpenPasswordFunction2(private val activity: HomeActivity) : Function2<Int, Boolean, Unit> {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_password(valore, flag)
    }
}
