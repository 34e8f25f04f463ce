/*
 * Wraps the activity as an (Int, Boolean) -> Unit value, passing both arguments unchanged to
 * open_password.
 */
package com.zallalor.electronics.tastiera

/** Inoltra la chiamata a HomeActivity.open_password */
internal class SetupHomePasswordFunction(private val activity: HomeActivity) : (Int, Boolean) -> Unit {
    override fun invoke(valore: Int, flag: Boolean) {
        activity.open_password(valore, flag)
    }
}
