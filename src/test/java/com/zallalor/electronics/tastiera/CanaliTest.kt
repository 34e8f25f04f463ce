/*
 * Drives the channel screens against TastieraSimulata: the twelve 'T' commands, changing the
 * master code, reading names ('W'), renaming them, writing them back ('w') and storing a key
 * ('M'). Every test starts connected through avviaConTastiera and entra. Each test checks both
 * what the app shows and the state the simulated keyboard recorded from the commands it parsed.
 */
package com.zallalor.electronics.tastiera

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CanaliTest {
    /**
     * Opens the channel-management screen and returns the activity, so calls can chain.
     */
    private fun HomeActivity.apriCanali() = apri(gestione_canali_button, R.string.gestione_canali, memorizzazione_layout)

    private fun HomeActivity.scheda(indice: Int) = lista_canali.scheda<AdapterCanali.CanaliViewHolder>(indice)

    /** Apre la finestra di modifica della scheda, scrive il nome e preme il pulsante dato. */
    private fun HomeActivity.rinomina(indice: Int, nome: String, pulsante: Int): String {
        // Edit opens an AlertDialog whose view is the EditText. The helper returns the field's
        // text as it stands after the button, that is, after its filter has run.
        scheda(indice).Edit.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val input = shadowOf(dialog).view as EditText
        input.setText(nome)
        dialog.getButton(pulsante).performClick()
        // Runs the work posted by the click before the caller reads Liste and the list.
        shadowOf(Looper.getMainLooper()).idle()
        return input.text.toString()
    }

    /** Ognuno dei dodici pulsanti manda "T" con la sua maschera e vibra. */
    @Test
    fun inviaIComandiDeiCanali() {
        val (activity, tastiera) = avviaConTastiera()
        activity.entra().apri(activity.canali_button, R.string.canali, activity.trasmissione_layout)
        val pulsanti = with(activity) {
            listOf(
                uno_tras_fab to 0x002, due_tras_fab to 0x004, tre_tras_fab to 0x008, quattro_tras_fab to 0x010,
                cinque_tras_fab to 0x020, sei_tras_fab to 0x040, sette_tras_fab to 0x080, otto_tras_fab to 0x100,
                nove_tras_fab to 0x200, aste_tras_fab to 0x400, zero_tras_fab to 0x001, canc_tras_fab to 0x800
            )
        }
        for ((pulsante, maschera) in pulsanti) {
            pulsante.performClick()
            // Only the animation set on the button is checked, not any vibration.
            assertNotNull(pulsante.animation)
            // Waits for the keyboard to record this exact mask before the next click, so each
            // command is matched to its own button.
            Ospite.attendi { tastiera.ultimaTrasmissione == maschera }
        }
    }

    /** Codice corto rifiutato; quello nuovo va alla tastiera e vale per i comandi seguenti. */
    @Test
    fun cambiaLaPasswordMaster() {
        val (activity, tastiera) = avviaConTastiera()
        activity.entra().impostazioni_button.performClick()
        assertEquals(activity.getString(R.string.nuova_password_master), activity.descrizione_master_textview.text)
        // Three digits give the too-short toast and the master screen stays; four digits are
        // accepted below.
        activity.numeric_password_edittext.setText("567")
        activity.master_button.performClick()
        assertEquals(activity.getString(R.string.password_corta), ultimoToast())
        assertEquals(View.VISIBLE, activity.master_layout.visibility)

        activity.numeric_password_edittext.setText("5678")
        activity.master_button.performClick()
        activity.aspetta(R.string.home, activity.home_layout)
        // The simulated keyboard changes its code on 'P' and sends no reply, so waiting on its
        // field is the only sign that the command arrived.
        Ospite.attendi { tastiera.master == "5678" }
        assertEquals("5678", Preferenze.passwordMaster)
        activity.canali_button.performClick()
        activity.sei_tras_fab.performClick()
        // TastieraSimulata checks a 'T' against the code in its second password field, so this
        // mask arrives only if the app now sends 5678.
        Ospite.attendi { tastiera.ultimaTrasmissione == 0x040 }
    }

    /** "W" porta i dodici nomi della tastiera, con le etichette 1..9, *, 0, canc. */
    @Test
    fun leggeINomiDeiCanali() {
        val (activity, tastiera) = avviaConTastiera()
        // The name is changed on the keyboard before entering, so it can reach Liste only through
        // the 'W' reply.
        tastiera.canali[9] = "Cancello"
        activity.entra().apriCanali()
        assertEquals(tastiera.canali.toList(), Liste.vettoreCanali.toList())
        assertEquals("Cancello", activity.scheda(9).Nome.text.toString())
        // Rows 0..8 are labelled 1..9; rows 9, 10 and 11 are labelled asterisk, 0 and canc.
        val etichette = (1..9).map { it.toString() } +
            listOf(R.string.asterisco, R.string._0, R.string.canc).map { activity.getString(it) }
        assertEquals(etichette, (0..11).map { activity.scheda(it).Numero.text.toString() })
    }

    /** Solo lettere, cifre e spazi, al massimo 12; OK rinomina, Annulla lascia. */
    @Test
    fun rinominaUnCanale() {
        val (activity, _) = avviaConTastiera()
        activity.entra().apriCanali()
        // The hyphen and both exclamation marks are dropped; è counts as a letter and stays.
        assertEquals("Sala1 è ok", activity.rinomina(2, "Sala-1 è ok!!", DialogInterface.BUTTON_POSITIVE))
        assertEquals("Sala1 è ok", Liste.vettoreCanali[2])
        assertEquals("Sala1 è ok", activity.scheda(2).Nome.text.toString())

        // Sixteen letters are cut to twelve in the field, but Annulla leaves row 3 with its
        // default name, Canale 4.
        assertEquals("ABCDEFGHIJKL", activity.rinomina(3, "ABCDEFGHIJKLMNOP", DialogInterface.BUTTON_NEGATIVE))
        assertEquals("Canale 4", Liste.vettoreCanali[3])
        assertEquals("Canale 4", activity.scheda(3).Nome.text.toString())
    }

    /** "w" porta i nomi alla tastiera; alla risposta torna la schermata dei canali. */
    @Test
    fun inviaINomiDeiCanali() {
        val (activity, tastiera) = avviaConTastiera()
        activity.entra().apriCanali().rinomina(0, "Garage", DialogInterface.BUTTON_POSITIVE)
        activity.invia_canali_button.performClick()
        // The title switches right after the click, before the keyboard's 'w' reply brings the
        // channel screen back.
        assertEquals(activity.getString(R.string.operazione_in_corso), activity.titolo_textview.text)
        activity.aspetta(R.string.gestione_canali, activity.memorizzazione_layout)
        assertEquals("Garage", tastiera.canali[0])
        assertEquals(Liste.vettoreCanali.toList(), tastiera.canali.toList())
    }

    /** "M" col tasto della scheda, poi disconnessione; riconnessione convalida e torna ai canali. */
    @Test
    fun memorizzaUnTasto() {
        val (activity, tastiera) = avviaConTastiera()
        // Row 10 is the key at position 0, as posizioniDeiTasti checks.
        activity.entra().apriCanali().scheda(10).Memo.performClick()
        activity.aspetta(R.string.moemo_corso, activity.attesa_memorizzazione_layout)
        // The simulated keyboard only records the position, so the dropped link is expected to
        // come from the app's side after 'M'.
        Ospite.attendi { tastiera.ultimaMemorizzazione == 0 && !tastiera.collegata }
        assertEquals(View.VISIBLE, activity.attesa_memorizzazione_layout.visibility)

        val inviati = tastiera.comandi.size
        activity.riconnessione_button.performClick()
        activity.aspetta(R.string.gestione_canali, activity.memorizzazione_layout)
        assertTrue(tastiera.collegata)
        // The first command after reconnecting is the 'v' login: v, then 16, then the master code
        // 1234.
        assertTrue(tastiera.comandi[inviati].startsWith("v161234"))
    }

    /** Posizione del tasto per "M": scheda 10 → 0, 11 → 11, le altre indice + 1. */
    @Test
    fun posizioniDeiTasti() {
        val (activity, _) = avviaConTastiera()
        activity.entra().apriCanali()
        for ((scheda, tasto) in listOf(0 to 1, 8 to 9, 9 to 10, 10 to 0, 11 to 11)) {
            activity.scheda(scheda).Memo.performClick()
            // The flag is cleared after each click so that the next click is checked on its own.
            // Only the chosen position is checked; the storing itself is not awaited.
            assertTrue(HomeActivity.avvia_memorizzazione)
            HomeActivity.avvia_memorizzazione = false
            assertEquals(tasto, HomeActivity.posizione_memorizzazione)
        }
    }
}
