/*
 * Shows one row per entry in a list that a GroupsFragment owns. Each row gets a fixed group icon
 * and the entry's name. The adapter keeps no data of its own: it reads the item count and each
 * row's content from the fragment on every call, so the fragment must notify the adapter after it
 * changes the list.
 */
package org.brinerio.pagesmanager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.view_groups.view.*

import org.brinerio.pagesmanager.ui.notifications.GroupsFragment

/**
 * Each row mirrors one entry of fragment.lists, and taps are passed back to the fragment.
 */
class GroupAdapter(var fragment: GroupsFragment) : RecyclerView.Adapter<GroupAdapter.WisdomHolder>(){

    /**
     * This is set only in onCreateViewHolder, so reading it before the first holder is created
     * throws.
     */
    lateinit var context : Context

    class WisdomHolder(var view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WisdomHolder {
        context = parent.context
        /**
         * The row is inflated with no parent, so the layout params on its XML root are not applied
         * by the RecyclerView.
         */
        return WisdomHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_groups, null))
    }

    override fun getItemCount(): Int {
        return fragment.lists.size
    }

    override fun onBindViewHolder(holder: WisdomHolder, position: Int) {
        val data = fragment.lists[position]
        holder.itemView.group_pic.setImageResource(R.drawable.ic_groups)
        holder.itemView.group_name.text = data.name
        // The listener is attached to the from view, not to the whole row, and it captures the
        // entry that was current when the row was bound.
        holder.itemView.from.setOnClickListener {
            fragment.itemClick(data)
        }
    }
}
