/*
 * Converts hex to a 12-digit binary string and binary to 4-digit hex, returning zeros on invalid
 * input. For example, "A" gives "000000001010".
 */
package com.zallalor.electronics.tastiera

import java.math.BigInteger

object GestioneHexBin {

    fun HexToBinary(Hex:String):String{
        return try {
            val tmp = (BigInteger(Hex, 16)).toString(2)
            tmp.padStart(12, '0').substring(0, 12)
        }catch (n:Exception) { "000000000000" }
    }

    fun BinaryToHex(bin:String):String {
        return try{
            String.format("%04X", bin.toLong(2))
        } catch (n:Exception){ "0000" }
    }
}
