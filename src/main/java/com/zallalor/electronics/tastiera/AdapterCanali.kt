/*
 * Shows each entry of the shared list Liste.vettoreCanali as a card with a read-only name, a key
 * label, an edit button and a memo button. Edit opens a dialog whose OK writes the new name into
 * both the shared list and the card. Memo only sets HomeActivity.posizione_memorizzazione and
 * raises HomeActivity.avvia_memorizzazione; the storing happens wherever those fields are read.
 */
package com.zallalor.electronics.tastiera

import android.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class AdapterCanali : RecyclerView.Adapter<AdapterCanali.CanaliViewHolder>() {

    /**
     * Looks up the card's views once, when the card is inflated, so binds do not search the layout
     * again.
     */
    class CanaliViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val Nome:EditText        = itemView.findViewById(R.id.testo_canale)
        internal val Numero:TextView      = itemView.findViewById(R.id.indice_label)
        internal val Edit:ImageButton     = itemView.findViewById(R.id.edit)
        internal val Memo:ImageButton     = itemView.findViewById(R.id.memo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType : Int): CanaliViewHolder {

        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.canale_cardview,parent,false)
        return CanaliViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The adapter keeps no copy of its own, so the row count is always the current size of the
        // shared list.
        return Liste.vettoreCanali.size
    }

    override fun onBindViewHolder(holder: CanaliViewHolder, position: Int) {

        // Listeners are set again on every bind, so the captured position always matches the row shown.
        setupDati(holder,position)
        holder.Edit.setImageResource(R.drawable.ic_edit_blue_24dp)
        holder.Memo.setImageResource(R.drawable.ic_group_8)

        //gestione dell'imagebutton edit inserito in ogni singola cardview
        holder.Edit.setOnClickListener {

            val builder = AlertDialog.Builder(holder.itemView.context)
            builder.setTitle(builder.context.getString(R.string.title_builder))
            builder.setMessage("""
${builder.context.getString(R.string.msg_builder)}
""")

            val input = EditText(holder.itemView.context)
            input.setText(holder.Nome.text)
            input.gravity = Gravity.CENTER
            // Limits the new name to 12 characters, made only of letters, digits and spaces.
            input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12), FiltroAlfanumerico()) //restringe caratteri
            input.inputType = InputType.TYPE_CLASS_TEXT
            builder.setIcon(R.drawable.ic_edit_blue_24dp)
            builder.setView(input)
            builder.setPositiveButton("OK") { _, _ ->
                Liste.vettoreCanali[position] = input.text.toString()
                holder.Nome.setText(input.text)
            }
            builder.setNegativeButton(builder.context.getString(R.string.annulla_builder)){dialog, _ -> dialog.cancel()}
            val dialog = builder.create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(builder.context,R.color.colorPrimary))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(builder.context,R.color.colorPrimary))
            }
            dialog.show()
        }

        holder.Memo.setOnClickListener {

            // Maps the row to a storage slot: row 0 gives 1, row 9 gives 10, row 10 gives 0 and
            // row 11 stays 11.
            when (position) {
                10 -> HomeActivity.posizione_memorizzazione = 0
                11 -> HomeActivity.posizione_memorizzazione = 11
                else -> HomeActivity.posizione_memorizzazione = position + 1
            }
            // The flag is raised after the slot is set, so whoever reads it finds the slot already
            // chosen.
            HomeActivity.avvia_memorizzazione = true
        }//fine setOnClickListener
    }//onBindViewHolder

    fun setupDati(holder: CanaliViewHolder, pos:Int){

        holder.Nome.setText(Liste.vettoreCanali[pos])
        // A disabled field cannot be typed into, so the name changes only through the edit dialog.
        holder.Nome.isEnabled = false//rende immutabile il testo del channel !!!
        // Rows 0 to 8 show their number plus one, so row 8 shows 9; rows 9 to 11 take their labels
        // from string resources.
        holder.Numero.text = when(pos){
            9    -> holder.itemView.context.getString(R.string.asterisco)
            10   -> holder.itemView.context.getString(R.string._0)
            11   -> holder.itemView.context.getString(R.string.canc)
            else -> (pos+1).toString()
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every position is its own view type, so a recycled card is only reused for the same row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

} //fine classe
