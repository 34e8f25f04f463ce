/*
 * Shows each entry of Liste.vettorePassword as a card with a read-only password field, an edit
 * button and twelve toggle buttons. Each toggle reflects one character of the entry's canale
 * string. The item count is read straight from that shared list, and onBindViewHolder fills the
 * card through setupDati. The edit button opens nothing itself: it stores the row position and
 * raises a flag in shared HomeActivity fields, leaving other code to act on them.
 */
package com.zallalor.electronics.tastiera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>(){
    /**
     * Position of the most recently bound row; -1 until the first bind.
     */
    var lastPosition = -1

    // On Create View Holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.password_cardview, parent, false)
        return MyViewHolder(view)
    }

    override fun onViewDetachedFromWindow(holder: MyViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops any running animation on the card when it leaves the window, so a reused card does
        // not come back mid-animation.
        holder.itemView.clearAnimation()
    }

    override fun getItemCount(): Int {
        return Liste.vettorePassword.size
    }

    // On Bind View Holder
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        setupDati(holder, position)

        // per l'apertura della finestra dei dettagli
        holder.Toggle.setOnClickListener {
            // The lambda keeps the position passed to this bind, not one looked up at click time.
            HomeActivity.posizione_dettagli = position
            HomeActivity.apri_dettagli = true
        }
        lastPosition = position
    }

    fun setupDati(holder: MyViewHolder, position: Int){
        holder.Password.setText(Liste.vettorePassword[position].password)

        // These three settings are applied on every bind, so a reused holder never keeps a
        // visible, icon or enabled state changed elsewhere.
        holder.Toggle.visibility = View.VISIBLE
        holder.Toggle.setImageResource(R.drawable.ic_edit_blue_24dp)
        holder.Password.isEnabled = false

        // canale must have at least 12 characters, or indexing throws. Only '1' checks a toggle.
        // For example, "100000000001" checks Tcanc (index 0) and T0 (index 11) and leaves the rest
        // off, since T1 to T9 read indices 10 down to 2.
        holder.T1.setChecked(Liste.vettorePassword[position].canale[10] == '1')
        holder.T2.setChecked(Liste.vettorePassword[position].canale[9] == '1')
        holder.T3.setChecked(Liste.vettorePassword[position].canale[8] == '1')
        holder.T4.setChecked(Liste.vettorePassword[position].canale[7] == '1')
        holder.T5.setChecked(Liste.vettorePassword[position].canale[6] == '1')
        holder.T6.setChecked(Liste.vettorePassword[position].canale[5] == '1')
        holder.T7.setChecked(Liste.vettorePassword[position].canale[4] == '1')
        holder.T8.setChecked(Liste.vettorePassword[position].canale[3] == '1')
        holder.T9.setChecked(Liste.vettorePassword[position].canale[2] == '1')
        holder.Taste.setChecked(Liste.vettorePassword[position].canale[1] == '1')
        holder.T0.setChecked(Liste.vettorePassword[position].canale[11] == '1')
        holder.Tcanc.setChecked(Liste.vettorePassword[position].canale[0] == '1')
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val Password: EditText
        internal val Toggle: ImageButton

        //dichiaro i toggle del canale associato...
        internal val T1: ToggleButton
        internal val T2: ToggleButton
        internal val T3: ToggleButton
        internal val T4: ToggleButton
        internal val T5: ToggleButton
        internal val T6: ToggleButton
        internal val T7: ToggleButton
        internal val T8: ToggleButton
        internal val T9: ToggleButton
        internal val Taste: ToggleButton
        internal val T0: ToggleButton
        internal val Tcanc: ToggleButton

        /**
         * Views are looked up once per holder, so binding does not search the layout again.
         */
        init {
            Password = itemView.findViewById(R.id.password)
            Toggle = itemView.findViewById(R.id.memo)

            //associo i toggle id a quelli dichiarati...
            T1 = itemView.findViewById(R.id.t1)
            T2 = itemView.findViewById(R.id.t2)
            T3 = itemView.findViewById(R.id.t3)
            T4 = itemView.findViewById(R.id.t4)
            T5 = itemView.findViewById(R.id.t5)
            T6 = itemView.findViewById(R.id.t6)
            T7 = itemView.findViewById(R.id.t7)
            T8 = itemView.findViewById(R.id.t8)
            T9 = itemView.findViewById(R.id.t9)
            Taste = itemView.findViewById(R.id.taste)
            T0 = itemView.findViewById(R.id.t0)
            Tcanc = itemView.findViewById(R.id.tcanc)
        }
    }
}
