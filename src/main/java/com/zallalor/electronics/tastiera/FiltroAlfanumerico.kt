/*
 * Input filter that drops every typed character except letters, digits and spaces. It returns null
 * to keep the input unchanged when nothing was dropped, or the filtered text otherwise.
 */
package com.zallalor.electronics.tastiera

import android.text.InputFilter
import android.text.Spanned

//classe utilizzata per filtrare escludendo tutti i caratteri tranne numeri lettere e spazi
class FiltroAlfanumerico : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned,
                        dstart: Int, dend: Int):CharSequence? {
        var keepOriginal = true
        val sb = StringBuilder()

        for (i in start until end) {

            val c =  source[i]
            if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c)) {
                sb.append(c)
            } else
                keepOriginal = false
        }

        // The flag is true only if no character in the range was dropped.
        if (keepOriginal)
            return null
        else {

            return sb.toString()
        }
    }
}
