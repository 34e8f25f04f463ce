/*
 * Drives a Bluetooth Low Energy link to a keypad peripheral and turns app requests into
 * fixed-width ASCII frames written to one characteristic. Control runs from connetti through
 * connectGatt, with this object as the GATT callback, to onConnectionStateChange, service
 * discovery, enabling notifications and finally onDeviceConnected; subclasses learn each step
 * through the open hooks. Notifications on the read characteristic trigger a read, whose value is
 * either a product reply starting with "v" or raw data for onDataRecived. init must run before any
 * other method because btManager and btAdapter are lateinit.
 */
package com.zallalor.electronics.tastiera

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class CallbackBLE(ctx: Context): BluetoothGattCallback() {
    private var context: Context = ctx
    private val uuuidCharWrite = UUID.fromString("ee0efb1a-9b0d-11e4-89d3-123b93f75cba") // caratteristica per scrivere i dati
    private val uuuidCharRead = UUID.fromString("ed0efb1a-9b0d-11e4-89d3-123b93f75cba") // caratteristica per leggere i dati/notify
    private val uuuidService = UUID.fromString("ed0ef62e-9b0d-11e4-89d3-123b93f75cba") // servizio che contiene le caratteristiche
    /**
     * Written with ENABLE_NOTIFICATION_VALUE in setCharacteristicNotification so the peripheral
     * starts notifying on charRead.
     */
    private val CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private lateinit var btManager : BluetoothManager
    private lateinit var btAdapter : BluetoothAdapter
    private var gattBT : BluetoothGatt? = null
    private var deviceBT : BluetoothDevice? = null
    var btScanner : BluetoothLeScanner? = null
    /**
     * charWrite and charRead are assigned only in onServicesDiscovered, so touching them before a
     * successful discovery throws; the command methods rely on that step having completed.
     */
    private lateinit var charWrite : BluetoothGattCharacteristic
    private lateinit var charRead : BluetoothGattCharacteristic
    val btSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    /**
     * Stays empty, so the system scan is unfiltered and all selection happens in leScanCallback.
     */
    val filters: MutableList<ScanFilter> = ArrayList()
    /**
     * Recreated by every scandevice call, so devices found in an earlier scan are reported again.
     */
    lateinit var Devicetrovati : MutableList<BluetoothDevice>
    private val TENTATIVI_RICONNESSIONE = 2 // tentativi riconnessione al dispositivo
    /**
     * Set to TENTATIVI_RICONNESSIONE by connetti, decremented on each drop in
     * onConnectionStateChange and zeroed once services are discovered.
     */
    var riconnessione: Int = 0 // conta tentativi riconnessione rimasti
    private val handler = Handler()

    open fun onDeviceDiscovered(ctx: Context, device: BluetoothDevice) {}
    open fun onDeviceValidated(ctx: Context, device: BluetoothDevice) {}
    open fun onDeviceConnected(ctx: Context, device: BluetoothDevice) {}
    open fun onDeviceDisconnected(ctx: Context, device: BluetoothDevice) {}
    open fun onDataRecived(ctx: Context, data: String) {}

    // funzione di inizializzazione delle variabili per usare il bluetooth
    fun init(){
        btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btAdapter = btManager.adapter
    }

    // funzione di avvio scansione dei dispositivi BT
    fun scandevice(){
        // Must be assigned before the scan starts, since leScanCallback reads it on every result.
        Devicetrovati = ArrayList()
        // Runs in a coroutine because toggleBLE can block for seconds in Thread.sleep while the
        // adapter powers up.
        GlobalScope.launch {
                // attiva bluetooth
                toggleBLE(true)
                try {
                    btScanner = btAdapter.bluetoothLeScanner
                    // If the adapter is still off the scanner is null, the !! throws and the scan
                    // silently does not start.
                    btScanner!!.startScan(filters, btSettings, leScanCallback)
                } catch (e: Exception) {

                }
            }
    }
    // funzione di stop scansione
    fun stopscan(){
        GlobalScope.launch {
            try
            {
                // With no scan running btScanner is null and the exception is swallowed, so
                // calling stopscan twice is harmless.
                btScanner!!.stopScan(leScanCallback)
                btScanner = null
            } catch (e: Exception) {

            }
        }
    }
    // funzione di attivazione/disattivazione del BT del device
    private fun toggleBLE(stato:Boolean){
        if(stato == true){
            // controlla se è disattivo
            if (btAdapter.isEnabled == false) {
                // attende che il servizio cambi stato, se la richiesta è accolta, per al più 5 secondi
                var attesa = 0
                // The post-increment compares the old count, so at most 500 sleeps of 10 ms run,
                // about 5 s; if enable() returns false there is no wait at all.
                if (btAdapter.enable()) while (!btAdapter.isEnabled() && attesa++ < 500) { Thread.sleep(10) }
            }
        }
        else{
            if (btAdapter.isEnabled)
            {
                // attende che il servizio cambi stato, se la richiesta è accolta, per al più 5 secondi
                var attesa = 0
                // Same bounded 500 × 10 ms wait, here until the adapter reports it is off.
                if (btAdapter.disable()) while (btAdapter.isEnabled() && attesa++ < 500) { Thread.sleep(10) }
            }
        }
    }
    // funzione CALL BACK per scansiona dispositivi BLE
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        // Reports a device only if its address has the expected prefix, its name holds the
        // expected text and it is not yet in Devicetrovati, so each device reaches
        // onDeviceDiscovered once per scan.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (result.device != null) {
                val device = result.device
                // controlla se il dispositivo è già stato trovato
                if (device.address.contains("16:05:") && !Devicetrovati.contains(device)) {
                    if(device.name != null)
                    {
                        if(device.name.contains("Why-PAD") == true)
                        {
                            if (device.address != null)
                            {
                                Devicetrovati.add(device)
                                onDeviceDiscovered(context,device)
                            }
                        }
                    }
                }
            }
        }

        // Scan failures are ignored; the caller gets no hook and btScanner stays set.
        override fun onScanFailed(error: Int) {
        }
    }
    // funzione per connettersi ad un dispositivo con quell'indirizzo
    fun connetti(address_device: String) {
        GlobalScope.launch {
            try {
                toggleBLE(true)
                // An invalid address string makes getRemoteDevice throw, which the catch below
                // absorbs.
                deviceBT = btAdapter.getRemoteDevice(address_device)
                if (deviceBT != null) {
                    // Each new connection starts with the full retry budget of two reconnects.
                    riconnessione = TENTATIVI_RICONNESSIONE
                    // chiude il client di un tentativo precedente rimasto aperto
                    gattBT?.close()
                    // autoConnect is false, so this is a direct attempt; passing this@CallbackBLE
                    // routes all GATT events to the overrides below.
                    gattBT = deviceBT!!.connectGatt(context, false, this@CallbackBLE)
                }
            } catch (e: Exception) {

            }
        }
    }
    // funzione per disconnettersi al dispositivo
    fun disconnetti() {
        try {
            if (gattBT != null) {
                // Only a fully connected link reports onDeviceDisconnected; a pending attempt is
                // closed without any hook.
                if (btManager.getConnectionState(deviceBT, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                    gattBT!!.disconnect()
                    gattBT!!.close()
                    gattBT = null
                    onDeviceDisconnected(context,deviceBT!!)
                } else {
                    // connessione ancora in corso: chiude il client, così non arriva più
                    gattBT!!.close()
                    gattBT = null
                }
            }
        } catch (ex: Exception) {
        }
    }
    // riconnette al dispositivo usato in precedenza
    fun riconnetti(){
        // Needs a prior connetti; with deviceBT null the !! throws outside any try.
        connetti(deviceBT!!.address)
    }
    // funzione CALL BACK di fine richiesta asincrona della funzione connectGatt
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // controlla se la connessione va a buon fine
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            // connessione avvenuta con successo
            if(HomeActivity.interrompi_operazione == false)
            {
                // richiedi per trovare quali servizi sono supportati dal dispositivo connesso
                gatt.discoverServices()
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status == 19) {
            // disconnessione avvenuta o disconnesso da parte del master
            if(HomeActivity.interrompi_operazione == false)
            { // controlla se è necessario riconnettersi
                // With TENTATIVI_RICONNESSIONE = 2 the first two drops call gatt.connect again and
                // the third closes the client and reports the disconnection.
                if (riconnessione > 0) {
                    riconnessione--
                    gatt.connect()
                } else {
                    // disconnetti device
                    gattBT!!.close()
                    // Cleared so the command methods, which test gattBT first, stop sending.
                    gattBT = null
                    onDeviceDisconnected(context,deviceBT!!)
                }
            }
        }
    }

    //  funzione CALL BACK per lettura del valore di una caratteristica
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int)
    {
        super.onCharacteristicRead(gatt, characteristic, status)
        // The equality test throws if onServicesDiscovered never assigned charRead.
        if(characteristic == charRead)
        {
            // Decodes the whole current value from offset 0 as a string.
            val Buffer = charRead.getStringValue(0)
            // risposta con i dati del prodotto
            if (Buffer.startsWith("v")) {
                // abilitazione a sistema ;)
                onDeviceValidated(context,deviceBT!!)
                // A reply "vA,B,C" gives ["A","B","C"], which fills only the first three
                // Preferenze fields and leaves the others unchanged; items past index 4 are
                // ignored.
                val list: List<String> = Buffer.substring(1).split(',')
                list.forEachIndexed { index, it ->
                    when(index)
                    {
                        0-> Preferenze.nomeProdotto = it
                        1-> Preferenze.verTastiera= it
                        2-> Preferenze.modelloRadio = it
                        3-> Preferenze.verRadio = it
                        4-> Preferenze.snRadio = it
                    }
                }
            }
            else
            {
                onDataRecived(context,Buffer)
            }
        }
    }
    // CALL BACK di notifica di modifica della caratteristica: ne richiede la lettura
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?)
    {
        super.onCharacteristicChanged(gatt, characteristic)
        if(characteristic == charRead)
        {
            // The notified value is not used here; a read is issued and its result arrives in
            // onCharacteristicRead.
            gattBT?.readCharacteristic(charRead)
        }
    }
    // CALL BACK funzione di ricerca della caratteristica di output e di lettura
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            var isWriteChar = false
            var isReadChar = false
            // If the service appears more than once, the characteristics from the last match are
            // kept.
            for(svc : BluetoothGattService in gatt.services) {
                if (svc.uuid == uuuidService) {
                    /* ricerca le caratteristiche per controllare se i servizi siano validi */
                    for(chr : BluetoothGattCharacteristic in svc.characteristics)
                    {
                        if (chr.uuid == uuuidCharWrite)
                        {
                            charWrite = chr
                            isWriteChar = true
                        }
                        else if (chr.uuid== uuuidCharRead)
                        {
                            charRead = chr
                            isReadChar = true
                        }
                    }
                }
            }
            // reset della variabile con i tentativi di riconnessione
            riconnessione = 0
            // Both characteristics are needed; a partial match is treated as the wrong device and
            // disconnected, which, with riconnessione now 0, ends in close and
            // onDeviceDisconnected.
            if (isWriteChar && isReadChar) {
                // tipo di scrittura della caratteristica
                charWrite.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // attivazione notifica
               setCharacteristicNotification(gatt,charRead)
            }
            else
            {
                // Results other than GATT_SUCCESS fall through this method without a disconnect.
                gatt.disconnect()
            }
        }
    }
    // CALL BACK una volta settata la notifica, avvenuta e confermata la comunicazione
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // Blocks the callback thread for half a second before reporting; the write status is not
        // checked, so onDeviceConnected fires whatever it is.
        Thread.sleep(500L)
        onDeviceConnected(context,deviceBT!!)
    }
    /**
     * Turns on local notification delivery, then writes the notification descriptor; the Boolean
     * from writeDescriptor is ignored by onServicesDiscovered.
     */
    fun setCharacteristicNotification(
        bluetoothGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ): Boolean {
        bluetoothGatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return bluetoothGatt.writeDescriptor(descriptor)
    }
    /*
*********************************************************************************************************
*                                        GESTIONE COMANDI
*  Le posizioni sono in esadecimale, il canale è convertito da binario a esadecimale, resto tutto in ASCII
*********************************************************************************************************
*/
    fun comandoPassword(indice: Int) {
        if (gattBT != null) {
            if (btManager.getConnectionState(deviceBT, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                GlobalScope.launch {
                    try {
                        // With master "abc" and indice 10 the frame is "p16" + "abc     " + "0a" +
                        // eight spaces + "0000", 25 characters.
                        charWrite.setValue(
                            //  "p16" + password master + posizione + password2 vuota + canale "0000"
                            "p16" +     Preferenze.passwordMaster.padEnd(8, ' ') +
                                        indice.toString(16).padStart(2,'0') +
                                        "        0000")
                        gattBT?.writeCharacteristic(charWrite)
                    }
                    catch (ignored: Exception) { }
                }
            }
        }
    }
    fun inviaPassword(indice: Int) {
        if (gattBT != null) {
            if (btManager.getConnectionState(deviceBT, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                GlobalScope.launch {
                    try {
                        // Turns the 1-based position indice into the 0-based index into
                        // Liste.vettorePassword.
                        var max = indice-1
                        var comando: String
                        // password master (8) seguita da un blocco per ogni password:
                        // "h" + posizione(2) + password(8) + canale esadecimale(3)
                        comando =
                            Preferenze.passwordMaster.padEnd(8, ' ').substring(0, 8)
                        // Stops at index indice + 15 or at the end of the list, whichever comes
                        // first; an indice past the list end sends only the master password.
                        while ((max < indice + 16) && (max < Liste.vettorePassword.size)) {
                            // Each block is 14 characters: "h", the 1-based position in two hex
                            // digits, the password padded or cut to 8, and three channel
                            // characters.
                            comando += "h" + (max + 1).toString(16).padStart(2, '0').substring(0, 2) +
                                      //                 PASS
                                      Liste.vettorePassword[max].password.padEnd(8, ' ').substring(0, 8) +
                                      //               CANALE
                                      GestioneHexBin.BinaryToHex(Liste.vettorePassword[max].canale.padEnd(12, '0').substring(0, 12)).padStart(4, '0').substring(1, 4).replace(' ', '0') // padding 12
                            max++
                        }
                        // Prefixes "h" and the payload length in hex: the master plus two blocks
                        // is 8 + 28 = 36, giving "h24"; a three-digit length would keep only its
                        // first two digits.
                        comando = "h"+ comando.length.toString(16).padStart(2,'0').substring(0, 2) + comando

                        charWrite.value = comando.toByteArray()
                        gattBT?.writeCharacteristic(charWrite)
                    }
                    catch (ignored: Exception) { }
                }
            }
        }
    }
/*
 formato: tasto(1) + "16" + password(8) + posizione esadecimale(2) + password2(8) + canale esadecimale(4)
*/
    fun inviaComando(comando: String, psw1: String, posizione: Int, psw2: String, canale: String)
    {
        // Position 10 becomes "0a"; positions above 255 give three hex digits and only the first
        // two are kept.
        val pos1 = Integer.toString(posizione,16).padStart(2,'0').substring(0, 2)
        val Pass  = psw1.padEnd(8,' ').substring(0,8)
        val Pass2  = psw2.padEnd(8,' ').substring(0,8)
        // Unlike inviaPassword, all four converted channel characters are kept here.
        val canal = GestioneHexBin.BinaryToHex(canale.padEnd(12,'0').substring(0, 12)).padStart(4,'0').substring(0, 4)
        // An empty comando becomes "!", and a longer one keeps only its first character.
        val key = comando.padStart(1,'!').substring(0,1)
        if (gattBT != null) {
            if (btManager.getConnectionState(deviceBT, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                GlobalScope.launch {
                    try {
                        // Frame is 1 + 2 + 8 + 2 + 8 + 4 = 25 characters.
                        charWrite.setValue(key + "16" + Pass + pos1 + Pass2 + canal)
                        gattBT?.writeCharacteristic(charWrite)
                    }
                    catch (ignored: Exception) { }
                }
            }
        }
    }
    fun cambia_master(psw:String){
        // Sends the current master as the first password and the new one as the second, then
        // stores the new value locally without waiting for a reply.
        inviaComando("P",Preferenze.passwordMaster, 0,psw,"0000")
        Preferenze.passwordMaster = psw
    }
    fun InviaCanali()
    {
        // Writes directly on the caller's thread, with no connection check and no try block,
        // unlike the other senders.
        var comando = Preferenze.passwordMaster.padEnd(8,' ').substring(0,8)
        // invia i canali sulle varie righe
        for(i in  Liste.vettoreCanali)
        {
            comando += i + "-"  }
        // Drops the trailing "-"; this assumes at least one channel, otherwise the cut falls on
        // the last character of the padded password.
        comando = comando.substring(0,comando.length-1)
        // Same length-prefixed framing as inviaPassword, with "w" as the leading tag.
        charWrite.value = ("w" + comando.length.toString(16).padStart(2,'0').substring(0, 2) + comando).toByteArray()
        gattBT?.writeCharacteristic(charWrite)
    }

    fun LeggiCanali()
    {
        if (gattBT != null) {
            if (btManager.getConnectionState(deviceBT, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                GlobalScope.launch {
                    try {
                        // "W16" + password master + posizione "00" + password2 vuota + canale "0000"
                        var comando = "W16" +  Preferenze.passwordMaster.padEnd(8,' ')
                        // Fixed position "00", an empty second password and channel "0000" fill
                        // the same 25-character layout as inviaComando.
                        comando+= "00        0000"
                        charWrite.setValue(comando)
                        gattBT?.writeCharacteristic(charWrite)
                    }
                    catch (ignored: Exception) { }
                }
            }
        }
    }
}
