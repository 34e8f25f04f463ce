package com.zallalor.electronics.tastiera

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : Activity() {
    lateinit var GestioneBLe: CallbackBLE

    //Variabili booleane:
    var da_validare: Boolean = false
    var appena_connesso: Boolean = false
    var appena_disconnesso: Boolean = false
    var password_caricate = false
    var canali_caricati = false
    var password_scritte = false
    var canali_inviati = false
    var errore = false
    var descrizione_errore: Int = 0
    var stato_app_caricamento = false
    var indice_progresso: Int = 0
    var AdapterLista:ArrayAdapter<String>? = null
    private var ListaAdapter: RecyclerViewAdapter? = null
    private var ListaCanaliAdapter: AdapterCanali? = null

    // Gestione stato activity:
    val STATE_MASTER: Int = 1
    private var STATE_SCANSIONE: Int = 0
    private val STATE_HOME: Int = 2
    private val STATE_PASSWORD: Int = 3
    private val STATE_TRASMISSIONE: Int = 4
    private val STATE_DETTAGLI: Int = 5
    private val STATE_CAMBIO_MASTER: Int = 6
    private val STATE_MEMORIZZAZIONE: Int = 7
    val STATE_ATTESA_MEMORIZZAZIONE: Int = 8
    // Until a screen sets a state the app counts as scanning. The info dialog then shows the
    // device as disconnected.
    var stato_app: Int = STATE_SCANSIONE

    //Animazioni:
    lateinit var slide_up: Animation
    lateinit var slide_down: Animation
    private lateinit var slide_left: Animation
    private lateinit var slide_right: Animation
    private lateinit var fade_away_left: Animation
    private lateinit var fade_away_right: Animation
    lateinit var fade_in: Animation
    private lateinit var shake: Animation

    /**
     * Variabili per l'handler
     */
    var attivo_runnable = true

    // The no-argument Handler uses the looper of the thread that creates the activity, so posted
    // blocks run on the UI thread.
    val handler = Handler()

    val runnable: Runnable = HomeActivityRunnable(this)

    //Richiede i permessi finché non sono concessi, poi inizializza l'applicazione
    private val first_shot = object : Runnable {
        override fun run() {
            // The && stops at the first missing permission, so only that one is requested on this
            // pass. The check repeats every 100 ms until all three are granted, and only then is
            // the interface built.
            if (GestionePermessi(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                GestionePermessi(Manifest.permission.BLUETOOTH_ADMIN) &&
                GestionePermessi(Manifest.permission.BLUETOOTH)) {
                inizializzazione()

            } else {
                handler.postDelayed(this, 100)
            }
        }
    }

    // These values are shared by all instances. The adapters set them to open a password's details
    // or to start storing.
    companion object {
        /**
         * Variabili utilizzate per aprire i dettagli di una password dalla RecyclerViewAdapter
         *
         * @see apri_dettagli
         * @see posizione_dettagli
         */
        var apri_dettagli: Boolean = false
        var posizione_dettagli: Int = 0

        var avvia_memorizzazione: Boolean = false
        var posizione_memorizzazione: Int = 0

        /**
         * Flag per interrompere operazioni lunghe come la lettura e la scrittura delle password e dei canali.
         **/
        var interrompi_operazione:Boolean = false
    }
    
    /**
     * Cambia lo stato dell'applicazione tornando alla schermata principale.
     **/
    fun open_home(valore: Int = -1, flag: Boolean = false) {
        stato_app_caricamento = false
        stato_app = STATE_HOME
        titolo_textview.text = getString(R.string.home)
    }

    /**
     * Gestisce l'applicazione quando il dispositivo si disconnette.
     **/
    fun DispostivoDisconnessoApriScansione() {
        // While loading, the transition always starts from caricamento_layout, whatever stato_app
        // holds. When not loading, states with no branch below, such as STATE_SCANSIONE and
        // STATE_ATTESA_MEMORIZZAZIONE, cause no transition.
        if (!stato_app_caricamento) {
            if (stato_app == STATE_HOME) {
                transizione(
                    home_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_PASSWORD) {
                transizione(
                    password_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_MASTER) {
                transizione(
                    master_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_TRASMISSIONE) {
                transizione(
                    trasmissione_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_DETTAGLI) {
                transizione(
                    dettagli_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_CAMBIO_MASTER) {
                // The change-master screen reuses master_layout, the same layout as STATE_MASTER.
                transizione(
                    master_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }

            else if (stato_app == STATE_MEMORIZZAZIONE) {
                transizione(
                    memorizzazione_layout,
                    scansione_layout,
                    ::open_scansione,
                    -1,
                    false,
                    true
                )
            }
        }
        else {
            transizione(
                caricamento_layout,
                scansione_layout,
                ::open_scansione,
                -1,
                false,
                true
            )
        }
    }

    /**
     * Gestisce la pressione del tasto indietro,
     * per gestire correttamente la navigazione all'interno delle varie schermate.
     **/
    override fun onBackPressed()
    {
        handle_back()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Crea la pagina di iniziale.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        //Una pressione prolungata sul titolo mostra le informazioni
        titolo_textview.setOnLongClickListener { v:View ->
            showAlertDialogButtonClicked(v)
            true
        }

        // Nasconde, di default, tutti i layout.
        password_layout.visibility = View.GONE
        trasmissione_layout.visibility = View.GONE
        master_layout.visibility = View.GONE
        home_layout.visibility = View.GONE
        scansione_layout.visibility = View.GONE
        caricamento_layout.visibility = View.GONE
        dettagli_layout.visibility = View.GONE
        memorizzazione_layout.visibility = View.GONE
        attesa_memorizzazione_layout.visibility = View.GONE
        init_layout.visibility = View.VISIBLE
        back_button.hide()

        // Nasconde il titolo
        titolo_textview.visibility = View.GONE

        // Setup animazioni:
        slide_up = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up)
        slide_down = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down)
        slide_left = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_left)
        slide_right = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_right)
        fade_away_left = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_away_left)
        fade_away_right = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_away_right)
        fade_in = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
        shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)

        // This must run after the layouts are hidden and the animations are loaded, because
        // inizializzazione starts fade_in on init_layout.
        first_shot.run() //Controlla i permessi prima di creare tutto il resto dell'interfaccia
    }

    public fun showAlertDialogButtonClicked(view: View) {

        // The device section is filled from Preferenze only outside STATE_SCANSIONE.
        var info = "\nAPP:" +
                "\n    versione: " + "1.28" +
                "\n    build: " + 28 + "\n${
                    if(stato_app!=STATE_SCANSIONE)
        "\nDISPOSITIVO:" +
                "\n    nome: " + Preferenze.nomeDevice +
                "\n    indirizzo: " + Preferenze.device +
                "\n    prodotto: " + Preferenze.nomeProdotto +
                "\n    versione pad: " + Preferenze.verTastiera +
                "\n    modello radio: " + Preferenze.modelloRadio +
                "\n    versione radio: " + Preferenze.verRadio +
                "\n    sn radio: " + Preferenze.snRadio

        else ("\nDISPOSITIVO:" +
                "\n    dispositivo disconnesso!")
        }"

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(view.context).apply {
            setTitle("INFORMAZIONI")
            setMessage(info)
            setIcon(R.drawable.ic_info_outline_black_24dp)
            setPositiveButton("OK") { dialogInterface, _ ->
                dialogInterface.cancel()
            }
        }

        val dialog: AlertDialog = builder.create()

        dialog.setOnShowListener {
            val bColor: Drawable = ColorDrawable(Color.RED)

            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            // Newer API levels use the background property; older ones fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                button.background = bColor
            } else {
                button.setBackgroundDrawable(bColor)
            }
            button.setTextColor(Color.BLACK)

            // getIdentifier returns 0 if there is no such resource, and findViewById then gives
            // null. In that case nothing is coloured.
            val divideId = builder.context.resources.getIdentifier("android:id/titleDivider", null, null)
            val divider = dialog.findViewById<View>(divideId)
            divider?.setBackgroundColor(Color.GREEN)
        }

        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        attivo_runnable = false
    }


    override fun onResume() {
        super.onResume()
        attivo_runnable = true
        runnable.run()
    }

    /**
     * Metodo utilizzato per richiedere i permessi di bluetooth, necessari per l'utilizzo.
     **/
    private fun GestionePermessi(tipo: String): Boolean
    {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(tipo) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(arrayOf(tipo), 1)
                false
            }
            else {
                true
            }
        } else {

            // Below API 23 permissions cannot be requested at runtime. A missing one returns
            // false, so first_shot retries every 100 ms and shows this toast on each pass.
            val res = this.checkCallingOrSelfPermission(tipo)
            if (res != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this@HomeActivity, "Permission $tipo denied", Toast.LENGTH_LONG)
                    .show()
            }
            res == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Funzione che cura l'inizializzazione dell'applicazione, chiamando tutti i metodi che implementano
     * il comportamento dei vari pulsanti.
     **/
    private fun inizializzazione() {
        //Mostra schermata iniziale
        init_layout.startAnimation(fade_in)


        //BLE
        init_bluetooth()



        //SCANSIONE
        setup_scansione()


        //CARICAMENTO
        setup_caricamento()


        //HOME
        setup_home()


        //PASSWORD
        setup_password()


        //BACK_BUTTON
        setup_back_button()


        //MASTER
        setup_master()


        //TRASMISSIONE
        setup_trasmissione()


        //MEMORIZZAZIONE
        setup_memorizzazione()


        //ATTESA MEMORIZZAZIONE
        setup_attesa_memorizzazione()


        // The start screen stays up for 1200 ms, then InizializzazioneRunnable moves to scanning
        // and starts the first scan through open_scansione.
        handler.postDelayed(InizializzazioneRunnable(this), 1200)

    }

    /**
     * Funzione che gestisce la transizione tra le vari schermate dell'applicazione,
     * eseguendo il cambiamento di layout e visualizzando l'animazione utilizzata per la transizione.
     **/
    fun transizione(
        start: View,
        end: View,
        funzione: (valore: Int, flag: Boolean) -> Unit,
        valore: Int = -1,
        flag: Boolean = false,
        back: Boolean = false
    ) {
        //Nasconde il layout d'inizio e mostra il layout di fine
        start.visibility = View.GONE
        end.visibility = View.VISIBLE

        // Every other visible child of root is hidden, except the target, the back button and the
        // title. So the screen ends up correct even when start is not the layout actually on show.
        //Nasconde tutti gli altri layout ancora visibili
        for (i in 0 until root.childCount) {
            val v = root.getChildAt(i)
            if (v.visibility == View.VISIBLE && v !== end && v !== back_button && v !== titolo_textview) {
                v.visibility = View.GONE
            }
        }

        if (!back) {
            start.startAnimation(fade_away_right)
            end.startAnimation(slide_left)
        } else {
            start.startAnimation(fade_away_left)
            end.startAnimation(slide_right)
        }

        //Esegue altre operazioni (la funzione che ci viene passata come parametro)
        funzione(valore, flag)
    }

    /**
     * Metodo utilizzato per gestire il pulsante per la riconnessione al dispositivo.
     **/
    fun open_attesa_memorizzazione(valore: Int = -1, flag: Boolean = false) {
        titolo_textview.text = getString(R.string.moemo_corso)
        stato_app_caricamento = false
        stato_app = STATE_ATTESA_MEMORIZZAZIONE
        riconnessione_button.setOnClickListener { v: View ->
            transizione(
                attesa_memorizzazione_layout,
                caricamento_layout,
                ::open_caricamento,
                2,
                false,
                false
            )
            // The loading screen is shown first, with type 2 and no progress text, and then the
            // reconnection starts.
            GestioneBLe.riconnetti()
        }
    }

    /**
     * Schermata di modifica delle password.
     * Questa schermata è richiamata tramite la RecyclerViewAdapter attraverso l'utilizzo di un set di variabili (flag) statiche
     * Utilizza il contenuto della lista Liste.vettorePassword, all'indice passato.
     *
     * @param valore: l'indice della password da modificare
     * @param flag: boolean utilizzata nei casi in qui dobbiamo passare due parametri
     **/
    fun open_dettagli(valore: Int = -1, flag: Boolean = false) {
        //Setta il textview del titolo
        titolo_textview.text = getString(R.string.modifica_password)

        //Tolgo gli spazi aggiuntivi; una password vuota è composta da soli spazi
        if (Liste.vettorePassword[valore].password != "        ") {
            password_utente.setText(Liste.vettorePassword[valore].password.trim())
        } else password_utente.setText("")

        //Setta gli indicatori:
        uno_toggle.isChecked = Liste.vettorePassword[valore].canale[10] == '1'
        due_toggle.isChecked = Liste.vettorePassword[valore].canale[9] == '1'
        tre_toggle.isChecked = Liste.vettorePassword[valore].canale[8] == '1'
        quattro_toggle.isChecked = Liste.vettorePassword[valore].canale[7] == '1'
        cinque_toggle.isChecked = Liste.vettorePassword[valore].canale[6] == '1'
        sei_toggle.isChecked = Liste.vettorePassword[valore].canale[5] == '1'
        sette_toggle.isChecked = Liste.vettorePassword[valore].canale[4] == '1'
        otto_toggle.isChecked = Liste.vettorePassword[valore].canale[3] == '1'
        nove_toggle.isChecked = Liste.vettorePassword[valore].canale[2] == '1'
        aste_toggle.isChecked = Liste.vettorePassword[valore].canale[1] == '1'
        zero_toggle.isChecked = Liste.vettorePassword[valore].canale[11] == '1'
        canc_toggle.isChecked = Liste.vettorePassword[valore].canale[0] == '1'

        //Gestisce la pressione del floating button "Save"
        salva_fab.setOnClickListener { v: View ->
            if (controllo_password(password_utente.text.toString(), Liste.vettorePassword[valore].posizione)) {
                Liste.vettorePassword[valore].password = password_utente.text.toString()

                // This builds the 12-character mask from index 0 (canc) to index 11 (zero). It
                // must stay in step with the reads above and the masks sent in setup_trasmissione.
                var canali = if (canc_toggle.isChecked) "1" else "0"
                canali += if (aste_toggle.isChecked) "1" else "0"
                canali += if (nove_toggle.isChecked) "1" else "0"
                canali += if (otto_toggle.isChecked) "1" else "0"
                canali += if (sette_toggle.isChecked) "1" else "0"
                canali += if (sei_toggle.isChecked) "1" else "0"
                canali += if (cinque_toggle.isChecked) "1" else "0"
                canali += if (quattro_toggle.isChecked) "1" else "0"
                canali += if (tre_toggle.isChecked) "1" else "0"
                canali += if (due_toggle.isChecked) "1" else "0"
                canali += if (uno_toggle.isChecked) "1" else "0"
                canali += if (zero_toggle.isChecked) "1" else "0"

                Liste.vettorePassword[valore].canale = canali

                transizione(
                    dettagli_layout,
                    password_layout,
                    ::open_password,
                    -1,
                    false,
                    true
                )
            }
            else
                Toast.makeText(v.context,getString(R.string.password_non_valida),Toast.LENGTH_SHORT).show()
        }

        //Gestisce la pressione del floating button "Delete"
        elimina_fab.setOnClickListener { v: View? ->
            Liste.vettorePassword[valore].canale = "000000000000"
            Liste.vettorePassword[valore].password = "        "
            transizione(
                dettagli_layout,
                password_layout,
                ::open_password,
                -1,
                false,
                true
            )
        }
        // The state is set only after the listeners are bound to the index in valore.
        stato_app_caricamento = false
        stato_app = STATE_DETTAGLI
    }




    /**
     * Schermata trasmissione attivata, permette di inviare i comandi dei singoli canali
     **/
    fun open_trasmissione(valore: Int = -1, flag: Boolean = false)
    {
        stato_app_caricamento = false
        stato_app = STATE_TRASMISSIONE
        titolo_textview.text = getString(R.string.canali)
    }


    /**
     * Schermata scansione attivata, permette di scegliere i dispositivi su cui connettersi
     **/
    fun open_scansione(valore: Int = -1, flag: Boolean = false) {
        stato_app_caricamento = false
        stato_app = STATE_SCANSIONE
        titolo_textview.text = getString(R.string.ricerca_tastiera)
        // The list is cleared before each new scan, and the scan starts 30 ms later through the
        // handler.
        Liste.deviceEsposizione.clear()
        ScansioneRefreshRunnable(this).run()
    }

    /**
     * Schermata gestione canali attivata
     **/
    fun open_memorizzazione(valore: Int = -1, flag: Boolean = false) {
        stato_app_caricamento = false
        stato_app = STATE_MEMORIZZAZIONE
        titolo_textview.text = getString(R.string.gestione_canali)
        // The !! requires setup_memorizzazione to have run, which happens in inizializzazione.
        ListaCanaliAdapter!!.notifyDataSetChanged()
    }

    /**
     * Schermata caricamento attivata; il tipo indica connessione (0), operazione con avanzamento (1) o altra operazione
     **/
    fun open_caricamento(tipo: Int = -1, flag: Boolean = false)
    {
        // stato_app is left unchanged, so it still holds the screen that started the loading.
        // handle_back and DispostivoDisconnessoApriScansione read it to decide where to return.
        stato_app_caricamento = true
        when (tipo)
        {
            0 ->
            {
                titolo_textview.text = getString(R.string.connessione_in_corso)
                progress_textview.visibility = View.GONE
            }
            1 ->
            {
                titolo_textview.text = getString(R.string.operazione_in_corso)
                progress_textview.visibility = View.VISIBLE
            }
            else -> {
                titolo_textview.text = getString(R.string.operazione_in_corso)
                progress_textview.visibility = View.GONE
            }
        }
    }


    /**
     * Schermata gestione password attivata
     **/

    fun open_password(valore: Int = -1, flag: Boolean = false)
    {
        stato_app_caricamento = false
        stato_app = STATE_PASSWORD
        titolo_textview.text = getString(R.string.gestione_password)
        // The !! requires setup_password to have run, which happens in inizializzazione.
        ListaAdapter!!.notifyDataSetChanged()
    }


    /**
     * Schermata password master attivata: inserimento (flag falso) o cambio (flag vero) della password master
     **/
    fun open_master(valore: Int = -1, flag: Boolean = false) {
        stato_app_caricamento = false
        numeric_password_edittext.setText("")
        titolo_textview.text = getString(R.string.password_master)
        val imm= getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A true flag means changing the master password, and false means entering it to connect.
        // The button listener is replaced on each call.
        if (flag) {
            stato_app=STATE_CAMBIO_MASTER
            descrizione_master_textview.text = getString(R.string.nuova_password_master)
            master_btn_textview.text = getString(R.string.cambia_password)

            master_button.setOnClickListener{s: View? ->

                if (numeric_password_edittext.text.length>3)
                {
                    imm.hideSoftInputFromWindow(numeric_password_edittext.windowToken,0)
                    // The change request is sent and the app returns home without waiting for a
                    // reply.
                    GestioneBLe.cambia_master(numeric_password_edittext.text.toString())


                    transizione(
                        master_layout,
                        home_layout,
                        ::open_home,
                        -1,
                        false,
                        false
                    )
                }
                else {
                    Toast.makeText(this@HomeActivity,getString(R.string.password_corta),Toast.LENGTH_SHORT).show()
                }

            }
        } else {
            stato_app=STATE_MASTER
            descrizione_master_textview.text = getString(R.string.inserire_password_master)
            master_btn_textview.text = getString(R.string.conferma)

            master_button.setOnClickListener{
                if (numeric_password_edittext.text.length>3)
                {
                    imm.hideSoftInputFromWindow(numeric_password_edittext.windowToken,0)
                    // The master password is stored before connetti is called, so it is already
                    // set when the connection proceeds.
                    Preferenze.passwordMaster = numeric_password_edittext.text.toString()
                    // Una connessione interrotta in precedenza (indietro o "err") non deve fermare questa.
                    interrompi_operazione = false
                    GestioneBLe.connetti(Preferenze.device)

                    transizione(
                        master_layout,
                        caricamento_layout,
                        ::open_caricamento,
                        0,
                        false,
                        false
                    )
                }
                else {
                    Toast.makeText(this@HomeActivity,getString(R.string.password_corta),Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Metodo utilizzato per controllare che la password sia valida:
     * più lunga di 3 caratteri e non contenuta in (né contenente) un'altra password non vuota.
     **/

    private fun controllo_password(contenuto: String, posizione: Int): Boolean {
        // Length is checked before trimming, so spaces count toward the minimum of 4 characters.
        if (contenuto.length > 3)
        {
            for (p: PasswordObject in Liste.vettorePassword)
            {
                if (p.posizione != posizione)
                {
                    // The password is rejected if it contains, or is contained in, any other
                    // non-blank entry, including an identical one. For example, "1234" is refused
                    // when another slot holds "12345". Entries are compared by posizione, so the
                    // slot being edited is skipped.
                    if ((p.password.contains(contenuto.trim()) || contenuto.contains(p.password.trim())) && p.password.trim()!="") return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Metodo utilizzato per gestire il pulsante "indietro"
     **/
    private fun setup_back_button() {
        back_button.setOnClickListener()
        {
            handle_back()
        }

    }

    /**
     * Inizializiamo la RecyclerView contenente la lista dei canali
     * e il pulsante per inviarli al dispositivo
     *
     * @see AdapterCanali
     */
    private fun setup_memorizzazione() {
        ListaCanaliAdapter = AdapterCanali()
        lista_canali.adapter = ListaCanaliAdapter

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        lista_canali.layoutManager = layoutManager

        invia_canali_button.setOnClickListener(){
            transizione(memorizzazione_layout,caricamento_layout,::open_caricamento,2,false,false)
            // The flag is cleared before sending. Otherwise a true left by an earlier back press
            // during loading would still be set.
            interrompi_operazione=false
            GestioneBLe.InviaCanali()
        }
    }

    /**
     * Inizializiamo la RecyclerView contenente la lista delle password con i rispettivi canali
     * e i pulsanti per inviarle al dispositivo o ricaricarle
     *
     * @see ListaAdapter
     * @see RecyclerViewAdapter
     */
    private fun setup_password() {
        ListaAdapter = RecyclerViewAdapter()
        lista_password_recyclerview.adapter = ListaAdapter

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        lista_password_recyclerview.layoutManager = layoutManager

        invia_password_button.setOnClickListener(){
            transizione(password_layout,caricamento_layout,::open_caricamento,1,false,false)
            // Progress restarts at 0. The first password goes out here, and each "h"
            // acknowledgement requests the next.
            indice_progresso = 0
            interrompi_operazione = false
            GestioneBLe.inviaPassword(1)    //Manda la prima password al dispositivo
        }


        ricarica_password_button.setOnClickListener { ricarica_password(password_layout) }
    }

    /**
     * Metodo richiamato dal listener relativo alla pressione del tasto "ricarica"
     *
     * @param panel il layout attuale da cui il parametro è stato richiamato (necessario per eseguire la transizione)
     * @see CallbackBLE.comandoPassword
     */
    private fun ricarica_password(panel: View)
    {
        interrompi_operazione = false
        transizione(panel,caricamento_layout,::open_caricamento,1,false,false)
        indice_progresso = 0
        // The "H" handler only appends, so the list is emptied before reloading from row 1.
        Liste.vettorePassword.clear()
        GestioneBLe.comandoPassword(1)
    }

    /**
     * Registra i listener dei pulsanti della schermata home
     */
    private fun setup_home() {

        gestione_password_button.setOnClickListener()
        {
            // The stored passwords are reused only when the list holds exactly numeroPassword - 1
            // entries. Any other size reloads them from the device.
            if (Liste.vettorePassword.size != Preferenze.numeroPassword-1)
            {
                ricarica_password(home_layout)
            }
            else transizione(home_layout,password_layout,::open_password,-1,false,false)
        }

        canali_button.setOnClickListener()
        {
            transizione(home_layout,trasmissione_layout,::open_trasmissione,-1,false,false)
        }

        impostazioni_button.setOnClickListener()
        {
            transizione(home_layout,master_layout,::open_master,-1,true,false)
        }

        gestione_canali_button.setOnClickListener()
        {
            transizione(home_layout, caricamento_layout,::open_caricamento,2,false,false)
            GestioneBLe.LeggiCanali()
        }


    }

    /**
     * Necessario per inizializzare la lista utilizzata dalla ListView contenente i dispositivi Bluetooth
     * Ha un listener per la gestione del click sull'item della listview
     *
     * @see ListView
     */
    private fun setup_scansione() {
        AdapterLista = ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, Liste.deviceEsposizione)
        dispositivi_listview.adapter = AdapterLista
        dispositivi_listview.setOnItemClickListener { parent, _, pos, _ ->

            GestioneBLe.stopscan()

            // Index 0 is the name and index 1 is the address, following the format built in
            // onDeviceDiscovered.
            val devices = Liste.deviceEsposizione[pos].split("\n")

            Preferenze.device = devices[1]
            Preferenze.nomeDevice = devices[0]

            transizione(scansione_layout, master_layout, ::open_master, 0, false, false)
        }
        AdapterLista!!.notifyDataSetChanged()
    }

    /**
     * Richiamato durante l'inizializzazione, registra i listener dei pulsanti di trasmissione:
     * ogni pulsante invia il comando relativo al proprio canale.
     */
    private fun setup_trasmissione() {
        uno_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000000010")
            v.startAnimation(shake)
        }

        due_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000000100")
            v.startAnimation(shake)
        }

        tre_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000001000")
            v.startAnimation(shake)
        }

        quattro_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000010000")
            v.startAnimation(shake)
        }

        cinque_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000100000")
            v.startAnimation(shake)
        }

        sei_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000001000000")
            v.startAnimation(shake)
        }

        sette_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000010000000")
            v.startAnimation(shake)
        }

        otto_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000100000000")
            v.startAnimation(shake)
        }

        nove_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"001000000000")
            v.startAnimation(shake)
        }

        aste_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"010000000000")
            v.startAnimation(shake)
        }

        zero_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"000000000001")
            v.startAnimation(shake)
        }

        canc_tras_fab.setOnClickListener { v: View ->
            GestioneBLe.inviaComando("T","        ",0,Preferenze.passwordMaster,"100000000000")
            v.startAnimation(shake)
        }
    }

    private fun setup_attesa_memorizzazione() {

    }

    private fun setup_caricamento() {

    }

    private fun setup_master() {

    }

    /**
     * Gestione tasto back su schermo
     * Gestione interruzione in caricamento
     * Gestione interruzione in caricamento passwords
     * Gestione interruzione in caricamento canali
     * Gestione interruzione in connessione
     * Gestione interruzione in operazione di cambio master
     */
    fun handle_back()
    {
        if (!stato_app_caricamento)
        {
            //Se è aperta la ScansioneActivity, chiude
            if (stato_app==STATE_SCANSIONE)
            {
                finish()
            }

            //Se è aperta la schermata home, disconnette
            else if (stato_app==STATE_HOME)
            {
                // Back on the home screen only disconnects. The return to scanning is left to the
                // disconnect handling.
                GestioneBLe.disconnetti()
            }

            //Se è aperta la schermata passwords manager, torna alla home
            else if (stato_app==STATE_PASSWORD)
            {
                transizione(password_layout,home_layout,::open_home,-1,false,true)
            }

            //Se è aperta la schermata master, torna alla ScansioneActivity
            else if (stato_app==STATE_MASTER)
            {
                transizione(master_layout,scansione_layout,::open_scansione,-1,false,true)
            }

            //Se è aperta la schermata trasmissione canalizzatore, torna alla home
            else if (stato_app==STATE_TRASMISSIONE)
            {
                transizione(trasmissione_layout,home_layout,::open_home,-1,false,true)
            }

            //Se è aperta la schermata dei dettagli delle password, torna alla schermata passwords manager
            else if (stato_app==STATE_DETTAGLI)
            {
                transizione(dettagli_layout,password_layout,::open_password,-1,false,true)
            }

            //Se è aperta la schermata gestione chiave, torna alla home
            else if (stato_app==STATE_CAMBIO_MASTER)
            {
                transizione(master_layout,home_layout,::open_home,-1,false,true)
            }

            //Se è aperta la schermata canali manager, torna alla home
            else if (stato_app==STATE_MEMORIZZAZIONE)
            {
                transizione(memorizzazione_layout,home_layout,::open_home,-1,false,true)
            }
            //Se la schermata è disconnessa, torna alla ScansioneActivity
            else if (stato_app==STATE_ATTESA_MEMORIZZAZIONE) {
                Toast.makeText(this@HomeActivity, Preferenze.nomeDevice + getString(R.string.disconnesso), Toast.LENGTH_LONG).show()
                DispostivoDisconnessoApriScansione()
            }
        }
        //Se è in caso di caricamento, gestisce il ritorno indietro
        else
        {
            // The reply handlers check this flag, clear it, and stop requesting further rows.
            interrompi_operazione = true;
            //Se è in caso di caricamento, gestisce il ritorno indietro dalla ScansioneActivity principale
            if (stato_app==STATE_SCANSIONE)
            {
                // A back press while scanning or connecting drops the link and returns to the scan
                // list.
                GestioneBLe.disconnetti()
                transizione(caricamento_layout,scansione_layout,::open_scansione,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da master, gestisce il ritorno indietro dalla schermata home
            else if (stato_app==STATE_HOME)
            {
                transizione(caricamento_layout,home_layout,::open_home,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da scansione, gestisce il ritorno indietro dalla schermata master
            else if (stato_app==STATE_MASTER)
            {
                GestioneBLe.disconnetti()
                transizione(caricamento_layout,scansione_layout,::open_scansione,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da home, gestisce il ritorno indietro dalla schermata passwords manager
            else if (stato_app==STATE_PASSWORD)
            {
                transizione(caricamento_layout,password_layout,::open_password,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da home, gestisce il ritorno indietro dalla schermata trasmissione canalizzatore
            else if (stato_app==STATE_TRASMISSIONE)
            {
                transizione(caricamento_layout,trasmissione_layout,::open_trasmissione,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da password, gestisce il ritorno indietro dalla schermata dei dettagli passwords
            else if (stato_app==STATE_DETTAGLI)
            {
                transizione(caricamento_layout,password_layout,::open_password,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da home, gestisce il ritorno indietro dalla schermata gestione chiave
            else if (stato_app==STATE_CAMBIO_MASTER)
            {
                transizione(caricamento_layout,home_layout,::open_home,-1,false,true)
            }

            //Se è in caso di caricamento,  quindi da home, gestisce il ritorno indietro dalla schermata canali manager
            else if (stato_app==STATE_MEMORIZZAZIONE)
            {
                transizione(memorizzazione_layout,home_layout,::open_home,-1,false,true)
            }
            //Se la schermata è disconnessa, torna alla ScansioneActivity
            else if (stato_app==STATE_ATTESA_MEMORIZZAZIONE) {
                Toast.makeText(this@HomeActivity, Preferenze.nomeDevice + getString(R.string.disconnesso), Toast.LENGTH_LONG).show()
                DispostivoDisconnessoApriScansione()
            }
        }
    }

    /**
     * Inizializzazione della classe che gestisce il bluetooth
     */
    private fun init_bluetooth(){

        GestioneBLe=object: CallbackBLE(this@HomeActivity){

            /**
             * Metodo richiamato quando il dispositivo si disconnette
             *
             * @param ctx contesto
             * @param device device
             */
            override fun onDeviceDisconnected(ctx: Context, device: BluetoothDevice){
                super.onDeviceDisconnected(ctx, device)
                // This only sets a flag; the screen change is not made in this callback.
                appena_disconnesso=true
            }

            /**
             * Quando trova un dispositivo, lo aggiunge nella lista dei dispositivi trovati ([deviceEsposizione])
             *
             * @param ctx contesto
             * @param device dispositivo trovato
             */
            override fun onDeviceDiscovered(ctx: Context, device: BluetoothDevice) {
                super.onDeviceDiscovered(ctx, device)
                if (device.name!=null){
                    // Each entry is "name\naddress", with "N/A" when the device has no name.
                    // setup_scansione splits on "\n" to read these back.
                    Liste.deviceEsposizione.add(device.name+"\n"+device.address)
                }else{
                    Liste.deviceEsposizione.add("N/A"+"\n"+device.address)
                }
                //Aggiorna la lista dei dispositivi
                AdapterLista!!.notifyDataSetChanged()

            }

            /**
             * Metodo richiamato quando la connessione bluetooth con il dispositivo è stata stabilita
             *
             * @param ctx contesto
             * @param device device
             */
            override fun onDeviceConnected(ctx: Context, device: BluetoothDevice) {
                super.onDeviceConnected(ctx, device)
                // A connection only marks the device as pending validation. appena_connesso is set
                // later, in onDeviceValidated.
                da_validare=true
            }

            override fun onDeviceValidated(ctx: Context, device: BluetoothDevice) {
                super.onDeviceValidated(ctx, device)
                appena_connesso=true
            }

            override fun onDataRecived(ctx: Context, data: String) {
                super.onDataRecived(ctx, data)
                when {

                    data.startsWith("H") -> {
                        var riga = 0
                        val password = data.split("H")
                        for (s: String in password) {
                            // Each reply is split on "H", so the first piece is the empty text
                            // before the leading H. Only 13-character pieces are read: 2 hex
                            // digits for the row, 8 password characters, and 3 hex digits for the
                            // channel mask. For example, "0A" gives row 10. Pieces of any other
                            // length are skipped.
                            if (s.length == 13) {
                                riga = s.substring(0, 2).toInt(16)
                                // A row above numeroPassword stops parsing and is not added. It
                                // leaves riga too high for the next check, so the read ends as
                                // complete.
                                if (riga > Preferenze.numeroPassword) break
                                Liste.vettorePassword.add(PasswordObject(riga, s.substring(2, 10), GestioneHexBin.HexToBinary(s.substring(10, 13))))
                            }
                        }
                        // If no 13-character piece was found, riga is still 0, so row 1 is
                        // requested again and indice_progresso becomes -1.
                        if (riga < Preferenze.numeroPassword && !interrompi_operazione)
                        {
                            //Se non tutte le password sono acquisite aggiorna l'indice dello stato
                            indice_progresso = riga-1

                            //Chiedo la prossima password
                            GestioneBLe.comandoPassword(riga+1)
                        }
                        else if (interrompi_operazione)
                        {
                            //Operazione interrotta dall'utente
                            interrompi_operazione=false
                            // On interruption the flag is cleared and no further row is requested.
                            // password_caricate stays false.
                            return
                        }
                        else{
                            //Se tutte le password sono acquisite aggiorna l'indice dello stato e lo stato di accquisizione password
                            indice_progresso = riga-1
                            password_caricate=true
                        }
                    }

                    data.startsWith("h") -> {
                        //Stringa ripulita dalla "h"
                        val password = data.split("h")[1]

                        // The row number is the first two characters after the "h", read as hex.
                        // For example, "1F" gives 31.
                        val riga = password.substring(0, 2).toInt(16)

                        // Writing ends when the acknowledged row reaches numeroPassword - 1, while
                        // reading continues up to numeroPassword. Each "h" reply triggers the next
                        // inviaPassword, so the whole write runs as a chain of acknowledgements.
                        if (riga < Preferenze.numeroPassword - 1 && !interrompi_operazione)
                        {
                            //Se non tutte le password sono scritte aggiorna l'indice dello stato
                            indice_progresso = riga-1

                            //Invio la prossima password
                            GestioneBLe.inviaPassword(riga + 1)
                        }
                        else if (interrompi_operazione)
                        {
                            interrompi_operazione=false
                            // The same interruption rule applies to writing: the flag is cleared
                            // and password_scritte stays false.
                            return
                        }


                        else {
                            //Se tutte le password sono scritte aggiorna l'indice dello stato e lo stato di scrittura password
                            password_scritte = true //We're done here
                            indice_progresso = riga-1
                        }
                    }

                    data.startsWith("w") -> {
                        canali_inviati = true //We're done here
                    }

                    data.startsWith("W") -> {
                        // Everything after "W" is split on "-", and the result replaces
                        // Liste.vettoreCanali as a whole.
                        val vettoreCanali = data.substring(1, data.length)
                        val stringhe_canali = vettoreCanali.split("-")

                        Liste.vettoreCanali = stringhe_canali.toTypedArray()

                        canali_caricati = true
                    }

                    data.startsWith("err") -> {
                        //I codici a due cifre vanno controllati prima, perché contengono anche "-1"
                        if (data.contains("-10")) {descrizione_errore = -10}
                        else if (data.contains("-11")) {descrizione_errore = -11}
                        else if (data.contains("-12")) {descrizione_errore = -12}
                        else if (data.contains("-13")) {descrizione_errore = -13}
                        else if (data.contains("-14")) {descrizione_errore = -14}
                        else if (data.contains("-15")) {descrizione_errore = -15}
                        else if (data.contains("-1")) {descrizione_errore = -1}
                        else if (data.contains("-2")) {descrizione_errore = -2}
                        else if (data.contains("-3")) {descrizione_errore = -3}
                        else if (data.contains("-4")) {descrizione_errore = -4}
                        else if (data.contains("-5")) {descrizione_errore = -5}
                        else if (data.contains("-6")) {descrizione_errore = -6}
                        else if (data.contains("-7")) {descrizione_errore = -7}
                        else if (data.contains("-8")) {descrizione_errore = -8}
                        else if (data.contains("-9")) {descrizione_errore = -9}
                        else {descrizione_errore = -16}

                        // errore is set for every "err" reply. Text with no known code gives -16.
                        errore = true

                    }

                }


            }
        }

        // init is called once the overrides are in place on the object assigned to GestioneBLe.
        GestioneBLe.init()
    }
}
