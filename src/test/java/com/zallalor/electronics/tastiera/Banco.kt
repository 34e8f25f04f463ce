/*
 * Shared steps for the tests: start the app with a TastieraSimulata in range, pick it, type a
 * master code and move between screens. Each step waits through Ospite.attendi until the screen
 * the next step needs is showing.
 */
package com.zallalor.electronics.tastiera

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_home.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Avvia l'app con la tastiera simulata in portata e già elencata. */
internal fun avviaConTastiera(): Pair<HomeActivity, TastieraSimulata> {
    val tastiera = TastieraSimulata()
    return Ospite.avvia().ritrova(tastiera) to tastiera
}

/** Aspetta una nuova scansione e la lista vuota, poi la tastiera si fa trovare. */
internal fun HomeActivity.ritrova(tastiera: TastieraSimulata): HomeActivity {
    Ospite.attendi {
        // annuncia only reaches the scan callbacks registered at that moment, so this waits for a
        // scan in progress and an empty list before announcing. After a back press the list is
        // cleared, and a new scan has to start first.
        dispositivi_listview.count == 0 && GestioneBLe.btScanner?.let { shadowOf(it).scanCallbacks.isNotEmpty() } == true
    }
    tastiera.annuncia()
    Ospite.attendi { dispositivi_listview.count == 1 }
    return this
}

/** Sceglie la tastiera nella lista, scrive il codice e preme il pulsante della schermata master. */
internal fun HomeActivity.scegli(codice: String) {
    shadowOf(dispositivi_listview).performItemClick(0)
    numeric_password_edittext.setText(codice)
    master_button.performClick()
}

/** Entra con il codice giusto e aspetta la home. */
internal fun HomeActivity.entra(): HomeActivity {
    // 1234 is the master code that TastieraSimulata starts with.
    scegli("1234")
    aspetta(R.string.home, home_layout)
    return this
}

/** Aspetta la schermata col titolo e il layout dati. */
internal fun HomeActivity.aspetta(titolo: Int, layout: View) =
    Ospite.attendi { titolo_textview.text == getString(titolo) && layout.visibility == View.VISIBLE }

/** Preme il pulsante e aspetta la schermata col titolo e il layout dati. */
internal fun HomeActivity.apri(pulsante: View, titolo: Int, layout: View): HomeActivity {
    pulsante.performClick()
    aspetta(titolo, layout)
    return this
}

/** La scheda della lista alla posizione data, dopo averla fatta comparire. */
@Suppress("UNCHECKED_CAST")
internal fun <T : RecyclerView.ViewHolder> RecyclerView.scheda(indice: Int): T {
    scrollToPosition(indice)
    // A RecyclerView binds holders only for laid-out positions, so the scroll must be run by the
    // looper before the holder exists. The cast is unchecked: a wrong T fails only where the
    // caller uses the result.
    Ospite.attendi { findViewHolderForAdapterPosition(indice) != null }
    return findViewHolderForAdapterPosition(indice) as T
}

/**
 * Null when no toast has been shown yet.
 */
internal fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
