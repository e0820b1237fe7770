/*
 * Binds a list of Dash.Data entries into RecyclerView rows, each showing a name, a source icon and
 * a circle-cropped picture loaded with Glide. onCreateViewHolder inflates the row and stores the
 * parent's context, which onBindViewHolder then passes to Glide. When a HomeFragment is supplied,
 * name and id go through the hosting Dash activity's decrypt before use and the source icon is
 * shown; otherwise the stored values are used as they are.
 */
package org.brinerio.pagesmanager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.ArrayList
import org.brinerio.pagesmanager.ui.home.HomeFragment

class PagesAdapter(
    var data: ArrayList<Dash.Data>,
    var home: HomeFragment? = null
) : RecyclerView.Adapter<PagesAdapter.WisdomHolder>() {
    /**
     * Set in onCreateViewHolder; RecyclerView creates a holder before binding one, so it is
     * assigned before onBindViewHolder reads it.
     */
    lateinit var context: Context

    /**
     * Caches no child views; onBindViewHolder looks each one up with findViewById on every bind.
     */
    class WisdomHolder(var view: View) : RecyclerView.ViewHolder(view) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WisdomHolder {
        context = parent.context
        return WisdomHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_pages, null)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: WisdomHolder, position: Int) {
        // Shadows the list property, so inside this method data is the single row at position.
        val data = data[position]
        // With a home fragment the stored values are encrypted and decoded through Dash
        if (home != null) {
            val dash = home!!.activity as Dash
            holder.itemView.findViewById<ImageView>(R.id.from).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.group_name).text = dash.decrypt(data.name)
            // Only "I" and "T" get their own icons; every other category value falls back to the
            // facebook drawable.
            if (data.category == "I") holder.itemView.findViewById<ImageView>(R.id.from)
                .setImageResource(R.drawable.instagram)
            else if (data.category == "T") holder.itemView.findViewById<ImageView>(R.id.from)
                .setImageResource(R.drawable.twitter)
            else holder.itemView.findViewById<ImageView>(R.id.from)
                .setImageResource(R.drawable.facebook)
            // Any category except "T" loads the picture by the decrypted id; "T" builds the
            // address from the decrypted name instead.
            if (data.category != "T") Glide.with(context)
                .load("https://graph.facebook.com/v4.0/"+ dash.decrypt(data.id)+"/picture")
                .placeholder(R.drawable.progress)
                .circleCrop().into(holder.itemView.findViewById(R.id.group_pic))
            else Glide.with(context)
                .load("https://avatars.io/twitter/${dash.decrypt(data.name)}")
                .placeholder(R.drawable.progress)
                .circleCrop().into(holder.itemView.findViewById(R.id.group_pic))
        } else {
            // Here the from icon is neither made visible nor given an image, so it keeps the
            // visibility the layout defines.
            holder.itemView.findViewById<TextView>(R.id.group_name).text = data.name
            if (data.category != "T") Glide.with(context)
                .load("https://graph.facebook.com/v4.0/" + data.id + "/picture")
                .placeholder(R.drawable.progress)
                .circleCrop().into(holder.itemView.findViewById(R.id.group_pic))
            else Glide.with(context)
                .load("https://avatars.io/twitter/${data.name}")
                .placeholder(R.drawable.progress)
                .circleCrop().into(holder.itemView.findViewById(R.id.group_pic))
        }
    }
}
