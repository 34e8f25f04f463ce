/*
 * Polls HomeActivity every 100 ms on its handler and turns flags set elsewhere into UI changes:
 * progress text, error toasts and screen changes through transizione. Each tick handles at most
 * one flag, in a fixed priority order with errore first and da_validare last. Each branch clears
 * its flag before acting, so the same event is not handled twice. Some branches also send commands
 * through GestioneBLe: an "M" command followed by a delayed disconnect, or a "v" command carrying
 * the master password. The loop reschedules itself only while attivo_runnable is true, and the
 * tick that sees it false still runs its whole body.
 */
package com.zallalor.electronics.tastiera

import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_home.*

internal class HomeActivityRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        if (activity.attivo_runnable) {
            // Queued before any work, so the next tick is pending whichever branch runs below;
            // once attivo_runnable is false nothing is queued, but this final run still completes.
            activity.handler.postDelayed(this, 100)
        }
        // Progress is shown against the highest index, numeroPassword - 1: with the default of 100
        // the text reads like "42/99".
        val ultimaPosizione = Preferenze.numeroPassword - 1
        activity.findViewById<TextView>(R.id.progress_textview).text =
            activity.indice_progresso.toString() + "/" + ultimaPosizione
        // Because the chain is else-if, only one event is handled per tick; if several flags are
        // set, the lower ones wait for later ticks, 100 ms apart.
        if (activity.errore) {
            activity.errore = false
            val errore: String
            // Codes -1 to -6 share one message with the code appended, e.g. -3 gives the
            // deti_errati text followed by "-3"; any unlisted code gets the generic errore text
            // plus the code.
            when (activity.descrizione_errore) {
                -1, -5, -4, -3, -2, -6 -> errore = activity.getString(R.string.deti_errati) + activity.descrizione_errore
                -13 -> errore = activity.getString(R.string.errore_memorizzazione)
                -15 -> errore = activity.getString(R.string.errore_trasmissione)
                -16 -> errore = "Error writing to Why-PAD"
                -8 -> errore = activity.getString(R.string.password_master_errata)
                -7 -> {
                    // -7 differs from -8 only in that the BLE connection is dropped before the
                    // same wrong-master-password message is shown.
                    activity.GestioneBLe.disconnetti()
                    errore = activity.getString(R.string.password_master_errata)
                }
                else -> errore = (activity.getString(R.string.errore)
                        + activity.descrizione_errore)
            }
            // If the error arrives while the loading screen is up, handle_back leaves that screen
            // before the toast appears.
            if (activity.stato_app_caricamento) {
                activity.handle_back()
            }
            Toast.makeText(activity, errore, Toast.LENGTH_SHORT).show()
        } else if (activity.appena_connesso) {
            activity.appena_connesso = false
            // A screen change happens only in the master state, or in the waiting-to-store state
            // while loading; in any other state the flag is cleared and nothing else happens.
            if (activity.stato_app ==  activity.STATE_MASTER) {
                activity.transizione(
                    activity.findViewById(R.id.caricamento_layout),
                    activity.findViewById(R.id.home_layout),
                    { valore, flag ->
                        activity.open_home(valore, flag)
                        activity.fab_master.isEnabled = true
                        activity.fab_master.visibility = View.VISIBLE
                    }
                )
            } else if ((activity.stato_app ==  activity.STATE_ATTESA_MEMORIZZAZIONE) && activity.stato_app_caricamento) {
                activity.transizione(
                    activity.findViewById(R.id.caricamento_layout),
                    activity.findViewById(R.id.memorizzazione_layout),
                    { valore, flag ->
                        activity.open_memorizzazione(valore, flag)
                        activity.fab_trasmissione.setEnabled(true)
                        activity.fab_trasmissione.setVisibility(View.VISIBLE)
                    },
                    0,
                    false,
                    true
                )
            }
        } else if (activity.appena_disconnesso) {
            activity.appena_disconnesso = false

            // Outside the waiting-to-store state every disconnect is announced and reopens
            // scanning; inside that state this happens only while the loading screen is up,
            // otherwise the disconnect passes silently.
            if (activity.stato_app !=  activity.STATE_ATTESA_MEMORIZZAZIONE) {
                Toast.makeText(activity, Preferenze.nomeDevice + activity.getString(R.string.disconnesso), Toast.LENGTH_LONG).show()
                activity.DispostivoDisconnessoApriScansione()
            } else if (activity.stato_app_caricamento) {
                Toast.makeText(activity, Preferenze.nomeDevice + activity.getString(R.string.disconnesso), Toast.LENGTH_LONG).show()

                activity.DispostivoDisconnessoApriScansione()
            }
        } else if (activity.password_caricate) {
            activity.password_caricate = false

            // Ordino vettore Password
            if (Liste.vettorePassword.size > 1) {
                // Sorts the shared list in place by ascending posizione.
                Liste.vettorePassword.sortWith(Comparator({ o1: PasswordObject, o2: PasswordObject -> o1.posizione.compareTo(o2.posizione) }))
            }

            activity.transizione(
                activity.findViewById(R.id.caricamento_layout),
                activity.findViewById(R.id.password_layout),
                { valore, flag ->
                    activity.open_password(valore, flag)
                    // After loading, the password screen shows the memorization button and hides
                    // the transmission button.
                    activity.fab_trasmissione.setEnabled(false)
                    activity.fab_trasmissione.setVisibility(View.GONE)

                    activity.fab_memorizzazione.setEnabled(true)
                    activity.fab_memorizzazione.setVisibility(View.VISIBLE)
                }
            )
        } else if (activity.password_scritte) {
            activity.password_scritte = false

            Toast.makeText(activity,activity.getString(R.string.salvataggio_completato),Toast.LENGTH_SHORT).show()

            activity.transizione(
                activity.findViewById(R.id.caricamento_layout),
                activity.findViewById(R.id.password_layout),
                { valore, flag ->
                    activity.open_password(valore, flag)
                    activity.fab_memorizzazione.setEnabled(true)
                    activity.fab_memorizzazione.setVisibility(View.VISIBLE)
                    activity.fab_trasmissione.setEnabled(false)
                    activity.fab_trasmissione.setVisibility(View.GONE)
                },
                0,
                false,
                true
            )
        }
        else if (HomeActivity.apri_dettagli) {
            // apri_dettagli and posizione_dettagli are read through the HomeActivity class rather
            // than the instance; the position goes to transizione as its fourth argument.
            HomeActivity.apri_dettagli = false

            activity.transizione(
                activity.findViewById(R.id.password_layout),
                activity.findViewById(R.id.dettagli_layout),
                { valore, flag -> activity.open_dettagli(valore, flag) },
                HomeActivity.posizione_dettagli
            )

        } else if (activity.canali_caricati) {
            activity.canali_caricati = false

            activity.transizione(
                activity.findViewById(R.id.caricamento_layout),
                activity.findViewById(R.id.memorizzazione_layout),
                { valore, flag ->
                    activity.open_memorizzazione(valore, flag)
                    activity.fab_trasmissione.setEnabled(true)
                    activity.fab_trasmissione.setVisibility(View.VISIBLE)
                }
            )
        }
        else if (activity.canali_inviati) {
            activity.canali_inviati = false

            activity.transizione(
                activity.findViewById(R.id.caricamento_layout),
                activity.findViewById(R.id.memorizzazione_layout),
                { valore, flag -> activity.open_memorizzazione(valore, flag) },
                0,
                false,
                true
            )
        } else if (HomeActivity.avvia_memorizzazione) {
            HomeActivity.avvia_memorizzazione = false

            activity.transizione(
                activity.findViewById(R.id.memorizzazione_layout),
                activity.findViewById(R.id.attesa_memorizzazione_layout),
                { valore, flag -> activity.open_attesa_memorizzazione(valore, flag) }
            )

            // Sends "M" with the master password and the position to store, plus constant fields
            // of eight spaces and twelve '0' characters; the "v" command below uses four '0'
            // characters instead.
            activity.GestioneBLe.inviaComando(
                "M", Preferenze.passwordMaster, HomeActivity.posizione_memorizzazione,
                "        ", "000000000000"
            )

            // The disconnect is posted 500 ms later instead of being run now, so the link is
            // dropped only after inviaComando has been called, on the same handler.
            activity.handler.postDelayed(object : Runnable {
                override fun run() {
                    activity.GestioneBLe.disconnetti()
                }
            }, 500)
        }
        else if (activity.da_validare) {
            activity.da_validare = false

            // padEnd(8, ' ') fills a shorter master password with spaces up to 8 characters, e.g.
            // "1234" becomes "1234    "; a password of 8 or more characters passes unchanged.
            activity.GestioneBLe.inviaComando(
                "v", Preferenze.passwordMaster.padEnd(8, ' '), 0,
                "        ", "0000"
            )
        }
    }
}
