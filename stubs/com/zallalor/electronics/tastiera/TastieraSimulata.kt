/*
 * Every app connection gets the service and a connected state about 50 ms later. Each written
 * command is recorded and answered after 20 ms from fields the object keeps itself. Only v, W, p,
 * h and w get replies, plus err-7 or err-8 on a wrong code. P, T and M change state without
 * replying.
 */
package com.zallalor.electronics.tastiera

/*
 * STAND-IN: tastiera Why-PAD simulata per Robolectric, non il dispositivo reale.
 * Risponde ai comandi dell'app sulle ombre Bluetooth di Robolectric, nel formato che CallbackBLE
 * scrive e legge: tiene il proprio stato (master code, password, canali, dati del prodotto) e
 * calcola ogni risposta da quello.
 */

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import java.util.Collections
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TastieraSimulata(
    val indirizzo: String = "16:05:00:00:00:01",
    val nome: String = "Why-PAD 01",
    var master: String = "1234"
) {
    /** righe 1..99: password (8 caratteri) e maschera dei canali (3 cifre esadecimali) */
    val password = Array(Preferenze.numeroPassword - 1) { "        " }
    val maschere = Array(Preferenze.numeroPassword - 1) { "000" }
    val canali = Array(12) { "Canale " + (it + 1) }
    val prodotto = listOf("Why-PAD", "2.1", "RF-433", "1.0", "SN0001")
    /** righe inviate per ogni risposta "H" e tempo della radio prima di ogni risposta (ms) */
    private val righePerRisposta = 10
    private val ritardo = 20L

    /** comandi ricevuti, ultima maschera trasmessa ("T") e ultimo tasto memorizzato ("M") */
    val comandi: MutableList<String> = Collections.synchronizedList(ArrayList())
    var ultimaTrasmissione: Int? = null
    var ultimaMemorizzazione: Int? = null

    private val manager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val dispositivo: BluetoothDevice = manager.adapter.getRemoteDevice(indirizzo)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    private val scrittura = BluetoothGattCharacteristic(
        UUID.fromString("ee0efb1a-9b0d-11e4-89d3-123b93f75cba"),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val lettura = BluetoothGattCharacteristic(
        UUID.fromString("ed0efb1a-9b0d-11e4-89d3-123b93f75cba"),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val servizio = BluetoothGattService(
        UUID.fromString("ed0ef62e-9b0d-11e4-89d3-123b93f75cba"), BluetoothGattService.SERVICE_TYPE_PRIMARY
    )

    init {
        lettura.addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        servizio.addCharacteristic(scrittura)
        servizio.addCharacteristic(lettura)
        shadowOf(dispositivo).setName(nome)
        // Ogni connectGatt dell'app (anche una riconnessione) trova il servizio e, poco dopo, la connessione.
        shadowOf(dispositivo).setGattConnectionInterceptor { nuovo ->
            val ombra = shadowOf(nuovo)
            ombra.addDiscoverableService(servizio)
            ombra.allowCharacteristicNotification(lettura)
            app = ombra.gattCallback
            ombra.gattCallback = Ponte(ombra.gattCallback)
            gatt = nuovo
            Thread {
                Thread.sleep(50)
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dispositivo)
                ombra.notifyConnection(indirizzo)
            }.start()
        }
    }

    /** true mentre il collegamento con l'app è aperto */
    val collegata: Boolean get() = gatt?.let { shadowOf(it).isConnected } == true

    /** Si fa trovare dalle scansioni in corso dell'app (sul thread principale, come Android). */
    fun annuncia() {
        for (cb: ScanCallback in shadowOf(manager.adapter.bluetoothLeScanner).scanCallbacks.toList()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dispositivo, null, -40, 0L))
        }
    }

    /** La tastiera chiude il collegamento dal suo lato. */
    fun cadeCollegamento() {
        shadowOf(gatt).notifyDisconnection(indirizzo)
    }

    /** Invia all'app una risposta così com'è, con la notifica della caratteristica di lettura. */
    fun rispondi(testo: String) {
        lettura.value = testo.toByteArray()
        app!!.onCharacteristicChanged(gatt, lettura)
    }

    /** Legge un comando dell'app e risponde come la tastiera. */
    @Synchronized
    private fun ricevi(comando: String) {
        comandi.add(comando)
        Thread.sleep(ritardo)
        val tasto = comando[0]
        if (tasto == 'h' || tasto == 'w') {
            // blocco: tasto + lunghezza (2 esadecimali) + master (8) + dati
            if (comando.substring(3, 11).trim() != master) return rispondi("err-8")
            if (tasto == 'w') {
                comando.substring(11).split("-").forEachIndexed { i, s -> canali[i] = s }
                return rispondi("w")
            }
            var ultima = 0
            for (riga in comando.substring(11).split("h").drop(1)) {
                ultima = riga.substring(0, 2).toInt(16)
                password[ultima - 1] = riga.substring(2, 10)
                maschere[ultima - 1] = riga.substring(10, 13)
            }
            return rispondi("h" + ultima.toString(16).padStart(2, '0'))
        }
        // comando: tasto + "16" + password (8) + posizione (2 esadecimali) + password2 (8) + canale (4 esadecimali)
        val password1 = comando.substring(3, 11).trim()
        val posizione = comando.substring(11, 13).toInt(16)
        val password2 = comando.substring(13, 21).trim()
        val canale = comando.substring(21, 25).toInt(16)
        // "T" porta il master code al posto della seconda password
        if ((if (tasto == 'T') password2 else password1) != master) {
            return rispondi(if (tasto == 'v') "err-7" else "err-8")
        }
        when (tasto) {
            'v' -> rispondi("v" + prodotto.joinToString(","))
            'T' -> ultimaTrasmissione = canale
            'P' -> master = password2
            'M' -> ultimaMemorizzazione = posizione
            'W' -> rispondi("W" + canali.joinToString("-"))
            'p' -> {
                val righe = (posizione..minOf(posizione + righePerRisposta - 1, password.size)).map {
                    it.toString(16).padStart(2, '0') + password[it - 1] + maschere[it - 1]
                }.toMutableList()
                // oltre l'ultima riga, una riga numerata oltre numeroPassword chiude la lettura
                if (posizione + righePerRisposta > password.size) {
                    righe.add((Preferenze.numeroPassword + 1).toString(16) + "        000")
                }
                rispondi("H" + righe.joinToString("H"))
            }
        }
    }

    /** Passa all'app le chiamate del gatt e legge i comandi che l'app scrive. */
    private inner class Ponte(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            ricevi(String(characteristic.value))
    }
}
