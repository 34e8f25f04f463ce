/*
 * Ospite resets the app's shared objects, grants the permissions itself, and idles the main looper
 * in 10 ms steps for up to 10 seconds until the search screen is scanning. Avvio then draws the
 * listed keyboard to target/avvio.png.
 */
package com.zallalor.electronics.tastiera

/*
 * STAND-IN dell'ospite: Robolectric fa da Android. Avvio concede i permessi come l'utente, crea
 * HomeActivity, fa girare il main looper fino alla schermata di ricerca con la tastiera simulata
 * (TastieraSimulata) in portata, salva una schermata in target/avvio.png e stampa il titolo.
 * Si lancia con: mvn -q test -Dtest=Avvio -Dsurefire.failIfNoSpecifiedTests=false
 */

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

object Ospite {
    /** Fa girare il main looper (e aspetta i thread dell'app) finché la condizione è vera. */
    fun attendi(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (!condizione()) {
            assertTrue("condizione non raggiunta", System.currentTimeMillis() < fine)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Concede i permessi, crea HomeActivity e arriva alla schermata di ricerca con la scansione avviata. */
    fun avvia(): HomeActivity {
        // ogni avvio è un processo nuovo: gli oggetti condivisi dell'app ripartono vuoti
        Liste.vettorePassword = ArrayList()
        HomeActivity.apri_dettagli = false
        HomeActivity.avvia_memorizzazione = false
        HomeActivity.interrompi_operazione = false
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH
        )
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        attendi {
            activity.init_layout.visibility == View.GONE &&
                activity.GestioneBLe.btScanner?.let { shadowOf(it).scanCallbacks.isNotEmpty() } == true
        }
        return activity
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvio {
    @Test
    fun avvia() {
        val tastiera = TastieraSimulata()
        val activity = Ospite.avvia()
        tastiera.annuncia()
        Ospite.attendi { activity.dispositivi_listview.count > 0 }
        val radice = activity.window.decorView
        val immagine = Bitmap.createBitmap(radice.width, radice.height, Bitmap.Config.ARGB_8888)
        // le animazioni mai disegnate finiscono qui: la schermata mostra lo stato a cui portano
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (i in 0 until activity.root.childCount) activity.root.getChildAt(i).clearAnimation()
        radice.draw(Canvas(immagine))
        File("target").mkdirs()
        File("target/avvio.png").outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Titolo: " + activity.titolo_textview.text)
        println("Tastiere trovate: " + Liste.deviceEsposizione)
        println("Schermata: target/avvio.png")
    }
}
