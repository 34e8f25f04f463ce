/*
 * Orders PasswordObject entries by the integer value of their trimmed password.
 */
package com.zallalor.electronics.tastiera

private class PasswordOrderComparator : Comparator<PasswordObject> {
    override fun compare(lhs: PasswordObject, rhs: PasswordObject): Int {
        // A leading space maps to 999999999. Any other non-numeric password makes parseInt throw
        // NumberFormatException.
        val a =
            if (lhs.password.startsWith(" ")) 999999999 else Integer.parseInt(lhs.password.trim())
        val b =
            if (rhs.password.startsWith(" ")) 999999999 else Integer.parseInt(rhs.password.trim())
        return a.compareTo(b)
    }
}
