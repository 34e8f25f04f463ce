/*
 * Tests the 99-row password table kept on the keyboard: reading it through repeated 'p' requests,
 * editing and deleting rows, the duplicate check and writing it back in 'h' blocks. It also covers
 * interrupting both operations and parsing 'H' replies. connettiConPassword fills rows 1 and 5 on
 * TastieraSimulata before logging in, so reads have known data to return.
 */
package com.zallalor.electronics.tastiera

import android.view.View
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    /** Connette una tastiera che ha la riga 1 (canale 1) e la riga 5 (canc e 0). */
    private fun connettiConPassword(): Pair<HomeActivity, TastieraSimulata> {
        val (activity, tastiera) = avviaConTastiera()
        // Passwords are 8 characters padded with spaces; masks are 3 hex digits, where 002 is key
        // 1 and 801 is canc plus 0.
        tastiera.password[0] = "1111    "
        tastiera.maschere[0] = "002"
        tastiera.password[4] = "55555   "
        tastiera.maschere[4] = "801"
        return activity.entra() to tastiera
    }

    private fun HomeActivity.apriLista() = apri(gestione_password_button, R.string.gestione_password, password_layout)

    private fun HomeActivity.riga(indice: Int) =
        lista_password_recyclerview.scheda<RecyclerViewAdapter.MyViewHolder>(indice)

    private fun HomeActivity.apriDettagli(indice: Int) {
        // Toggle on a row opens the details screen for that row.
        apri(riga(indice).Toggle, R.string.modifica_password, dettagli_layout)
    }

    private fun HomeActivity.salva(password: String) {
        password_utente.setText(password)
        salva_fab.performClick()
    }

    /** La lettura scorre tutte le righe; la lista completa si riapre senza rileggere. */
    @Test
    fun leggeLePassword() {
        val (activity, tastiera) = connettiConPassword()
        activity.gestione_password_button.performClick()
        // The progress text is shown while the rows are being read.
        assertEquals(View.VISIBLE, activity.progress_textview.visibility)
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        // The simulated keyboard sends at most 10 rows per reply, so the reading needs several 'p'
        // requests; the last reply ends with a row numbered past the table.
        assertEquals((1..99).toList(), Liste.vettorePassword.map { it.posizione })
        assertTrue(activity.progress_textview.text.endsWith("/99"))
        val riga = activity.riga(4)
        assertEquals("55555   ", riga.Password.text.toString())
        // Row 5's mask 801 sets the canc and 0 toggles and leaves 1 off; row 1's mask 002 sets 1.
        assertTrue(riga.Tcanc.isChecked && riga.T0.isChecked && !riga.T1.isChecked)
        assertTrue(activity.riga(0).T1.isChecked)

        activity.onBackPressed()
        val letti = tastiera.comandi.size
        activity.apriLista()
        // Reopening after back sends nothing to the keyboard, because the list was already
        // complete.
        assertEquals(letti, tastiera.comandi.size)
    }

    /** I dettagli mostrano la riga scelta; salva la modifica, elimina svuota la riga. */
    @Test
    fun modificaEdEliminaUnaPassword() {
        val (activity, _) = connettiConPassword()
        activity.apriLista().apriDettagli(4)
        // The details field shows the password without its padding spaces.
        assertEquals("55555", activity.password_utente.text.toString())
        assertTrue(activity.canc_toggle.isChecked && activity.zero_toggle.isChecked && !activity.uno_toggle.isChecked)
        activity.uno_toggle.isChecked = true
        activity.salva("4321")
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        // 801 was 100000000001; turning 1 on sets bit 1, giving 100000000011, with the leftmost
        // character for canc and the rightmost for 0.
        assertEquals("100000000011", Liste.vettorePassword[4].canale)
        assertEquals("4321", activity.riga(4).Password.text.toString())

        activity.apriDettagli(0)
        activity.elimina_fab.performClick()
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        // Deleting leaves eight spaces and no channel, rather than removing the row.
        assertEquals("        ", Liste.vettorePassword[0].password)
        assertEquals("000000000000", Liste.vettorePassword[0].canale)
    }

    /** controllo_password: troppo corta, contenuta in o contenente un'altra; le vuote e la propria no. */
    @Test
    fun controlloPassword() {
        val (activity, _) = connettiConPassword()
        activity.apriLista().apriDettagli(1)
        // Row 2 is edited while rows 1 (1111) and 5 (55555) are filled. 123 is too short, 1111
        // equals row 1, 11115 contains it and 5555 is inside 55555. Each must add exactly one
        // toast and keep the details open.
        for (rifiutata in listOf("123", "1111", "11115", "5555")) {
            val mostrati = ShadowToast.shownToastCount()
            activity.salva(rifiutata)
            assertEquals(rifiutata, mostrati + 1, ShadowToast.shownToastCount())
            assertEquals(activity.getString(R.string.password_non_valida), ultimoToast())
            assertEquals(View.VISIBLE, activity.dettagli_layout.visibility)
        }
        activity.salva("2222")
        activity.aspetta(R.string.gestione_password, activity.password_layout)

        activity.apriDettagli(0)
        activity.salva("1111")
        activity.aspetta(R.string.gestione_password, activity.password_layout)
    }

    /** I blocchi "h" partono uno dopo l'altro; la tastiera tiene le righe modificate, che si rileggono uguali. */
    @Test
    fun scriveLePassword() {
        val (activity, tastiera) = connettiConPassword()
        activity.apriLista().apriDettagli(1)
        activity.uno_toggle.isChecked = true
        activity.zero_toggle.isChecked = true
        activity.canc_toggle.isChecked = true
        // Row 2 now gets mask 803 (canc, 1 and 0), which is why the toggles after reloading read 1
        // on, 2 off, 0 on, canc on.
        activity.salva("2468")
        activity.aspetta(R.string.gestione_password, activity.password_layout)

        activity.invia_password_button.performClick()
        Ospite.attendi { ShadowToast.showedToast(activity.getString(R.string.salvataggio_completato)) }
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        assertEquals(6, tastiera.comandi.count { it.startsWith("h") })
        // Only row 2 changed; row 3 is still empty.
        assertEquals(listOf("1111    ", "2468    ", "        "), tastiera.password.take(3))
        assertEquals(listOf("002", "803", "000", "000", "801"), tastiera.maschere.take(5))

        // Reloading reads the rows back from the keyboard, so the details checked below come from
        // the mask it stored.
        activity.ricarica_password_button.performClick()
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        activity.apriDettagli(1)
        assertEquals("2468", activity.password_utente.text.toString())
        assertEquals(
            listOf(true, false, true, true),
            listOf(activity.uno_toggle, activity.due_toggle, activity.zero_toggle, activity.canc_toggle).map { it.isChecked }
        )
    }

    /** Indietro durante la lettura o la scrittura: l'operazione si ferma alla risposta successiva. */
    @Test
    fun indietroInterrompeLetturaEScrittura() {
        val (activity, tastiera) = connettiConPassword()
        activity.gestione_password_button.performClick()
        activity.onBackPressed()
        activity.aspetta(R.string.home, activity.home_layout)
        // The flag is cleared only when the next reply arrives, so this wait covers that reply;
        // the reading stopped short of 99 rows.
        Ospite.attendi { !HomeActivity.interrompi_operazione }
        assertTrue(Liste.vettorePassword.size < 99)
        assertFalse(activity.password_caricate)

        activity.apriLista()
        val inviati = tastiera.comandi.size
        activity.invia_password_button.performClick()
        activity.onBackPressed()
        activity.aspetta(R.string.gestione_password, activity.password_layout)
        Ospite.attendi { !HomeActivity.interrompi_operazione }
        // Exactly one more command went out before the stop.
        assertEquals(inviati + 1, tastiera.comandi.size)
        assertFalse(activity.password_scritte)
    }

    /** Risposte "H": solo pezzi di 13 caratteri, una riga oltre numeroPassword chiude, vuota richiede da capo. */
    @Test
    fun letturaDelleRisposteH() {
        val activity = Ospite.avvia()
        val ble = activity.GestioneBLe
        // Split on H, the string gives 01abcdefgh002 and 0312345678fff, which have 13 characters
        // and are kept, and corto and 02ABCDEFGH80 (12 characters), which are dropped. Mask fff
        // turns all twelve channels on.
        ble.onDataRecived(activity, "H01abcdefgh002HcortoH02ABCDEFGH80H0312345678fff")
        assertEquals(listOf(1, 3), Liste.vettorePassword.map { it.posizione })
        assertEquals("111111111111", Liste.vettorePassword[1].canale)
        assertEquals(2, activity.indice_progresso)
        assertFalse(activity.password_caricate)

        // Row 65 hex is 101, past numeroPassword, which is 100 here (the keyboard holds
        // numeroPassword - 1 = 99 rows). That row ends the reading, and the row 05 after it is
        // ignored.
        ble.onDataRecived(activity, "H0411111111000H6500000000000H0522222222000")
        assertEquals(listOf(1, 3, 4), Liste.vettorePassword.map { it.posizione })
        assertTrue(activity.password_caricate)

        // Cleared by hand, so the effect of a lone 'H' can be seen.
        activity.password_caricate = false
        ble.onDataRecived(activity, "H")
        assertEquals(-1, activity.indice_progresso)
        assertFalse(activity.password_caricate)
    }
}
