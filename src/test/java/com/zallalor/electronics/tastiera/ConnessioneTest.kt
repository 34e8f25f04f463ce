/*
 * Covers the link between the app and TastieraSimulata: which scan results are listed, login with
 * the master code, the info dialog, back presses at each stage, loss of the link and the error
 * replies. Each test starts from the search screen with the default keyboard listed. The tests
 * wait on titles, layouts and toasts because the keyboard's replies arrive from other threads.
 */
package com.zallalor.electronics.tastiera

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import java.time.Duration
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnessioneTest {
    /** Solo gli indirizzi "16:05:" con un nome "Why-PAD", una volta sola. */
    @Test
    fun elencaSoloLeTastiereWhyPad() {
        val (activity, tastiera) = avviaConTastiera()
        // The default keyboard announces again and must not be listed twice. Of the other two, one
        // has the right address prefix but another name, and the other has the name but another
        // prefix.
        tastiera.annuncia()
        TastieraSimulata("16:05:00:00:00:02", "Altro").annuncia()
        TastieraSimulata("AA:05:00:00:00:03", "Why-PAD 03").annuncia()
        // Each entry is the name and the address, on two lines.
        assertEquals(listOf("Why-PAD 01\n16:05:00:00:00:01"), Liste.deviceEsposizione)
        assertEquals(1, activity.dispositivi_listview.count)
    }

    /** Codice corto rifiutato; quello giusto connette, manda "v" e salva i dati del prodotto. */
    @Test
    fun entraConLaPasswordMaster() {
        val (activity, tastiera) = avviaConTastiera()
        activity.scegli("123")
        assertEquals(activity.getString(R.string.password_corta), ultimoToast())
        assertEquals(View.VISIBLE, activity.master_layout.visibility)

        activity.master_button.performClick()
        activity.numeric_password_edittext.setText("1234")
        activity.master_button.performClick()
        // The title changes at once, before the connection completes.
        assertEquals(activity.getString(R.string.connessione_in_corso), activity.titolo_textview.text)
        activity.aspetta(R.string.home, activity.home_layout)
        // The login command has 25 characters: v, then 16, then the code padded to 8, position 00,
        // eight spaces and channel 0000.
        assertEquals("v161234    00        0000", tastiera.comandi.last())
        // SN0001 is the fifth field of the simulated 'v' reply.
        assertEquals("SN0001", Preferenze.snRadio)
        assertEquals("16:05:00:00:00:01", Preferenze.device)
        assertEquals(View.VISIBLE, activity.fab_master.visibility)
    }

    /** La pressione lunga sul titolo mostra versione e dispositivo. */
    @Test
    fun mostraLeInformazioni() {
        val (activity, _) = avviaConTastiera()
        activity.titolo_textview.performLongClick()
        val scansione = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        // Before any connection the dialog reports no device; after entering, it carries the name
        // and the radio version taken from the 'v' reply.
        assertTrue(scansione.contains("versione: 1.28") && scansione.contains("dispositivo disconnesso"))

        activity.entra().titolo_textview.performLongClick()
        val connessa = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        assertTrue(connessa.contains("nome: Why-PAD 01") && connessa.contains("versione radio: 1.0"))
    }

    /** Master torna alla ricerca, con la lista svuotata; dalla home si disconnette; dalla ricerca chiude. */
    @Test
    fun tornaIndietro() {
        val (activity, tastiera) = avviaConTastiera()
        // Opens the master screen without typing a code.
        shadowOf(activity.dispositivi_listview).performItemClick(0)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.scansione_layout.visibility)
        assertEquals(View.GONE, activity.master_layout.visibility)
        // The list is emptied on leaving, which ritrova then relies on to know that the next scan
        // has started.
        assertEquals(0, activity.dispositivi_listview.count)

        activity.ritrova(tastiera).entra()
        activity.onBackPressed()
        activity.aspetta(R.string.ricerca_tastiera, activity.scansione_layout)
        assertEquals("Why-PAD 01 disconnesso", ultimoToast())

        activity.back_button.performClick()
        assertTrue(activity.isFinishing)
    }

    /** Indietro durante la connessione la interrompe e torna alla ricerca. */
    @Test
    fun indietroDuranteLaConnessione() {
        val (activity, tastiera) = avviaConTastiera()
        activity.scegli("1234")
        activity.onBackPressed()
        // The flag is set as soon as back is pressed, before the connection has finished.
        assertTrue(HomeActivity.interrompi_operazione)
        activity.aspetta(R.string.ricerca_tastiera, activity.scansione_layout)
        // Two more seconds give a late connection time to show up; home must stay hidden and the
        // keyboard must have received no command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, activity.home_layout.visibility)
        assertTrue(tastiera.comandi.isEmpty())
    }

    /** La tastiera chiude il collegamento. */
    @Test
    fun tastieraPersa() {
        val (activity, tastiera) = avviaConTastiera()
        activity.entra()
        // The simulated keyboard reports the disconnection itself, without the app asking.
        tastiera.cadeCollegamento()
        activity.aspetta(R.string.ricerca_tastiera, activity.scansione_layout)
        assertEquals("Why-PAD 01 disconnesso", ultimoToast())
    }

    /** Ogni codice "err" dà il suo messaggio; fuori dal caricamento la schermata resta. */
    @Test
    fun erroriDellaTastiera() {
        val (activity, tastiera) = avviaConTastiera()
        activity.entra()
        // mapOf keeps insertion order, so the replies go out in this order, each only after the
        // previous toast was seen. Only -3, -9 and -10 get the code appended, and an unknown reply
        // gives a generic write error.
        val attesi = mapOf(
            "err-13" to activity.getString(R.string.errore_memorizzazione),
            "err-15" to activity.getString(R.string.errore_trasmissione),
            "err-3" to activity.getString(R.string.deti_errati) + "-3",
            "err-8" to activity.getString(R.string.password_master_errata),
            "err-9" to activity.getString(R.string.errore) + "-9",
            "err-10" to activity.getString(R.string.errore) + "-10",
            "err?" to "Error writing to Why-PAD"
        )
        for ((risposta, messaggio) in attesi) {
            tastiera.rispondi(risposta)
            Ospite.attendi { ultimoToast() == messaggio }
        }
        assertEquals(View.VISIBLE, activity.home_layout.visibility)
    }

    /** Codice master errato: "err-7" durante la connessione torna indietro e disconnette; poi si rientra. */
    @Test
    fun passwordMasterErrata() {
        val (activity, tastiera) = avviaConTastiera()
        activity.scegli("9999")
        // With 9999, the simulated keyboard answers the 'v' login with err-7.
        Ospite.attendi { ShadowToast.showedToast(activity.getString(R.string.password_master_errata)) }
        activity.aspetta(R.string.ricerca_tastiera, activity.scansione_layout)
        // After the failed login, the same keyboard can be found again and entered with 1234.
        activity.ritrova(tastiera).entra()
        assertEquals("Why-PAD", Preferenze.nomeProdotto)
    }
}
