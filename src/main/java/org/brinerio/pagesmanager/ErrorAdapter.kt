/*
 * Binds the error records held by the ErrorLogs screen into RecyclerView rows, each showing the
 * message and its time formatted inside an HTML font tag. The row count and the row contents are
 * both read straight from the activity's lists field.
 */
package org.brinerio.pagesmanager

import android.content.Context
import android.text.Html
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * errorLogs must have lists set before the adapter is attached. ErrorLogs fills it first.
 */
class ErrorAdapter(var errorLogs: ErrorLogs) : RecyclerView.Adapter<ErrorAdapter.WisdomHolder>() {

    class WisdomHolder(var view: View) : RecyclerView.ViewHolder(view)

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WisdomHolder {

        context = parent.context
        return WisdomHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_error, null))
    }

    override fun getItemCount(): Int = errorLogs.lists.size

    /**
     * The string is parsed as epoch milliseconds, so non-numeric text makes toLong throw
     * NumberFormatException. With the pattern used below, hh gives a 12-hour clock with no AM/PM
     * marker.
     */
    fun convertDate(dateInMilliseconds: String, dateFormat: String): String {
        return DateFormat.format(dateFormat, dateInMilliseconds.toLong()).toString()
    }

    override fun onBindViewHolder(holder: WisdomHolder, position: Int) {
        // error.time is turned into a string here only so that convertDate can parse it back to a
        // Long.
        val error = errorLogs.lists[position]
        (holder.itemView.findViewById(R.id.text) as TextView).text = error.message
        (holder.itemView.findViewById(R.id.time) as TextView).text = Html.fromHtml("Time : <font color='purple'>" + convertDate(error.time.toString(), "hh:mm:ss dd/MM/yyyy") + "</font>")
    }
}
