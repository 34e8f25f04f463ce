/*
 * Plain checks of two helpers, with no Bluetooth involved: the alphanumeric text filter, and the
 * conversion between hex masks and 12-character binary strings.
 */
package com.zallalor.electronics.tastiera

import android.text.SpannedString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegoleTest {
    private fun filtra(testo: String) =
        FiltroAlfanumerico().filter(testo, 0, testo.length, SpannedString(""), 0, 0)?.toString()

    /** FiltroAlfanumerico: tiene lettere, cifre e spazi; toglie il resto. */
    @Test
    fun filtroAlfanumerico() {
        assertEquals(null, filtra("Sala 12 è"))
        assertEquals("", filtra("-#!"))
        assertEquals("ab 1", filtra("a-b 1?"))
    }

    /** GestioneHexBin: 12 cifre binarie, input errato a zero, esadecimale su 4 cifre, con gli zeri davanti. */
    @Test
    fun conversioniEsadecimaleBinario() {
        assertEquals("000000001010", GestioneHexBin.HexToBinary("A"))
        // 803 hex is 1000 0000 0011; BinaryToHex turns it back into 0803, padded to four digits.
        assertEquals("100000000011", GestioneHexBin.HexToBinary("803"))
        assertEquals("000000000000", GestioneHexBin.HexToBinary("zz"))
        assertEquals("0803", GestioneHexBin.BinaryToHex("100000000011"))
        assertEquals("0002", GestioneHexBin.BinaryToHex("000000000010"))
        assertEquals("0000", GestioneHexBin.BinaryToHex("12ab"))
    }
}
