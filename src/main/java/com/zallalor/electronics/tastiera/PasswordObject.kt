package com.zallalor.electronics.tastiera

/**
 * Contiene le informazioni base delle password
 *
 * @param posizione posizione della password all'interno del dispositivo
 * @param password testo della password
 * @param canale canale associato alla password
 */
class PasswordObject(var posizione: Int, var password: String, var canale: String)
