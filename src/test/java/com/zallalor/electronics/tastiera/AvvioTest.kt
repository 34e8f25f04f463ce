/*
 * Checks HomeActivity startup under Robolectric. The first test builds the activity without
 * granted permissions and expects a location permission request while init_layout stays up. It
 * then starts a fresh activity through Ospite.avvia, which grants the permissions, and expects the
 * search screen and an enabled adapter. The second test installs AccensioneRifiutata so the
 * adapter refuses to turn on, and passes only if the app asks at least once and no thread is then
 * left running toggleBLE.
 */
package com.zallalor.electronics.tastiera

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import java.time.Duration
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    /** I permessi sono chiesti finché non sono concessi, poi la ricerca parte. */
    @Test
    fun chiedeIPermessiPoiApreLaRicerca() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Three seconds of main-looper time let startup reach the permission request; nothing is
        // granted, so the activity must stay on init_layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions[0]
        )
        assertEquals(View.VISIBLE, activity.init_layout.visibility)
        assertEquals(View.GONE, activity.scansione_layout.visibility)

        // The asserts below check this second activity, built by Ospite.avvia after the
        // permissions are granted, not the first one.
        val activityConcessa = Ospite.avvia()
        assertEquals(View.VISIBLE, activityConcessa.scansione_layout.visibility)
        assertEquals(View.VISIBLE, activityConcessa.titolo_textview.visibility)
        assertEquals(activityConcessa.getString(R.string.ricerca_tastiera), activityConcessa.titolo_textview.text)
        assertTrue(activityConcessa.back_button.isOrWillBeShown)
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.isEnabled)
    }

    /** Bluetooth spento e accensione rifiutata dal sistema: la ricerca non resta ad aspettarla. */
    @Test
    @Config(shadows = [AccensioneRifiutata::class])
    fun accensioneRifiutata() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH
        )
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        Ospite.attendi { AccensioneRifiutata.richieste > 0 }
        // Scans the stacks of every live thread; if some thread keeps looping in toggleBLE for the
        // 10 seconds attendi allows, the test fails.
        Ospite.attendi { Thread.getAllStackTraces().values.none { pila -> pila.any { it.methodName == "toggleBLE" } } }
    }
}

/** Adattatore che rifiuta di accendersi, come fa Android 13 con le app che lo chiedono. */
@Implements(BluetoothAdapter::class)
class AccensioneRifiutata : ShadowBluetoothAdapter() {
    @Implementation
    override fun enable(): Boolean {
        richieste++
        return false
    }

    companion object {
        /**
         * Robolectric creates the shadow instances itself, so the count is kept in the companion;
         * Volatile makes a write from an app thread visible to the test thread that polls it.
         */
        @Volatile
        var richieste = 0
    }
}
