package com.zallalor.electronics.tastiera

/**
 * Classe che contiene le variabili di servizio.
 *
 * @device è il device selezionato.
 * @nomeDevice è il nome del device.
 * @passwordMaster è la Mastercode del device.
 * @numeroPassword numero di password massimo.
 * @nomeProdotto Nome del prodotto recuperato dal device.
 * @verTastiera versione Tastiera recuperata dal device.
 * @modelloRadio Modello Radio recuperata dal device.
 * @verRadio versione Radio recuperata dal device.
 * @snRadio numero di serie recuperato dal device
 */
object Preferenze {
    /** device è il device selezionato. */
    var device: String = "N/A" // Address device
    /**
     * Prefixed to the disconnect message with no separator. The default numeroPassword of 100
     * gives positions 0 to 99 in the progress label. The default passwordMaster is already 8
     * characters, the width the "v" command pads to.
     */
    var nomeDevice: String = "NO NAME" // Name device
    /** passwordMaster è la Mastercode del device. */
    var passwordMaster: String = "1111    " // Master Password
    /** numeroPassword è il numero di password massimo. */
    var numeroPassword: Int = 100 // default Number of passwords

    /** Nome del prodotto recuperato dal device. */
    var nomeProdotto: String = ""
    /** versione Tastiera recuperata dal device. */
    var verTastiera: String = ""
    /** Modello Radio recuperata dal device. */
    var modelloRadio: String = ""
    /** versione Radio recuperata dal device. */
    var verRadio: String = ""
    /** numero di serie recuperato dal device */
    var snRadio: String = ""
}
