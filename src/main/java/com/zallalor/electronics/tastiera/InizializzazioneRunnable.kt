/*
 * Plays the hand-off from the init screen to the scan screen: slides the two images away, shows
 * and fades in the scan layout, back button and title, and opens the scan view. After 800 ms it
 * starts the activity's runnable and hides init_layout.
 */
package com.zallalor.electronics.tastiera

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class InizializzazioneRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.findViewById<ImageView>(R.id.sopra_view).startAnimation(activity.slide_up)
        activity.findViewById<ImageView>(R.id.sotto_view).startAnimation(activity.slide_down)
        activity.findViewById<LinearLayout>(R.id.scansione_layout).visibility = View.VISIBLE
        activity.findViewById<FloatingActionButton>(R.id.back_button).show()
        activity.findViewById<TextView>(R.id.titolo_textview).visibility = View.VISIBLE
        activity.findViewById<LinearLayout>(R.id.scansione_layout)
            .startAnimation(activity.fade_in)
        activity.findViewById<FloatingActionButton>(R.id.back_button).startAnimation(activity.fade_in)
        activity.findViewById<TextView>(R.id.titolo_textview).startAnimation(activity.fade_in)
        activity.open_scansione()
        // attivo_runnable is set true before runnable.run() is called, and init_layout is hidden
        // only after the delay.
        activity.handler.postDelayed({
            activity.attivo_runnable = true
            activity.runnable.run()
            activity.findViewById<LinearLayout>(R.id.init_layout).visibility =
                View.GONE
        }, 800)
    }
}
