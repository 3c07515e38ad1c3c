/*
 * Shows a list of e-mail sync entries in a RecyclerView, one row per entry inflated from
 * item_sync_email. onBindViewHolder hands each entry and its position to ViewHolder.bindItem.
 * bindItem fills in the address and turns the entry's error code into a message through
 * setErrorMessage. It also wires the remove icon to the callBack lambda supplied by the owner,
 * which has to handle the removal and refresh the list.
 */
package com.weldelin.jakpat.adapters

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.weldelin.jakpat.R
import com.weldelin.jakpat.entities.EmailEcommerceDiarySync

import org.jetbrains.anko.backgroundDrawable

class EcommerceDiarySyncAdapter(private  val items : List<EmailEcommerceDiarySync>, val callBack:(Int) -> Unit) :
    RecyclerView.Adapter<EcommerceDiarySyncAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EcommerceDiarySyncAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sync_email, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EcommerceDiarySyncAdapter.ViewHolder, position: Int) {
        val item = items[position]

        holder.bindItem(item, position)
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image = view.findViewById<ImageView>(R.id.removeEmail)
        private val name = view.findViewById<TextView>(R.id.addresEmail)
        private val errorMsg =  view.findViewById<TextView>(R.id.errorMessage)
        fun bindItem(item: EmailEcommerceDiarySync, position: Int ) {
            name.text = item.email
            errorMsg.text = setErrorMessage(item.error)
            // callBack receives the position that was captured when this row was bound.
            image.setOnClickListener {
                callBack(position)
            }
            // a red remove icon marks an email that has an error
            image.backgroundDrawable =
                ContextCompat.getDrawable(itemView.context, if (item.error.isNullOrBlank())R.drawable.close_white else R.drawable.close_red)
        }
    }

    /**
     * Maps an error code to the row text. A null or empty code gives no message, and
     * EMAIL_ALREADY_USED gives the already-used notice. Any other value, even whitespace only,
     * gives the generic retry message.
     */
    private  fun setErrorMessage(error: String ?) : String{
        return when(error){
            null -> ""
            "" -> ""
            "EMAIL_ALREADY_USED" -> "Email sudah digunakan, mohon gunakan email lain."
            else -> "Terjadi kesalahan pada email ini. Silakan coba lagi."
        }
    }


}
