package com.zallalor.electronics.tastiera

/**
 * Contiene le liste condivise: password, canali e device.
 */
object Liste {
    /** Vettore delle password */
    var vettorePassword: MutableList<PasswordObject> = ArrayList()
    /**
     * Twelve labels in keypad order: 1 to 9, then *, 0, #. Index 9 is "*" and index 11 is "#".
     */
    var vettoreCanali: Array<String> = arrayOf(
        "Channel 1",
        "Channel 2",
        "Channel 3",
        "Channel 4",
        "Channel 5",
        "Channel 6",
        "Channel 7",
        "Channel 8",
        "Channel 9",
        "Channel *",
        "Channel 0",
        "Channel #"
    )

    /** Vettore di device */
    var deviceEsposizione: ArrayList<String> = ArrayList()
}
