/*
 * Shows the pages returned by the Dash activity's helper as a list, with an empty-state card when
 * there are none. On creation it retitles the activity, shows the activity's floating button and
 * makes the link_pages text press that button, then loads the list once. Later reloads come from a
 * listener, registered through the activity's wisdom object, that reacts to the text "REFRESH".
 * refresh reads root and home, so it can run only after onCreateView has set them.
 */
package org.brinerio.pagesmanager.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brinerio.Interfaces.BroadCast
import org.brinerio.pagesmanager.Dash
import org.brinerio.pagesmanager.PagesAdapter
import org.brinerio.pagesmanager.R

class HomeFragment : Fragment() {
    lateinit var home: Dash;
    lateinit var root: View;
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_home, container, false)
        home = activity as Dash
        home.findViewById<TextView>(R.id._title).text = "Connected Pages"
        val fab = home.findViewById<FloatingActionButton>(R.id.fab)
        // The Groups screen hides this button, so it must be made visible again each time this
        // screen is created.
        fab.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.link_pages).setOnClickListener {
            home.findViewById<FloatingActionButton>(R.id.fab).callOnClick()
        }
        try {
            refresh()
        } catch (e: Exception) {

        }
        // Reload the page list whenever a "REFRESH" broadcast arrives
        val receiveBroadcast = home.wisdom.receiveBroadcast(object : BroadCast {
            override fun thingtoBroadCast(string: String?) {
                // A null message compares as false, so only the exact text "REFRESH" reloads the
                // list.
                if (string?.equals("REFRESH") ?: false) {
                    try {
                        refresh()
                    } catch (e: Exception) {

                    }

                }
            }

        })
        // The listener is kept on the activity as its receiver.
        home.receiver = receiveBroadcast
        return root
    }


    fun refresh() {
        val pages = home.helper.getAll(Dash.Data())
        // The no_pages card is shown only when the page list is empty, and hidden otherwise.
        if (pages.isNotEmpty()) {
            root.findViewById<CardView>(R.id.no_pages).visibility = View.GONE
        } else {
            root.findViewById<CardView>(R.id.no_pages).visibility = View.VISIBLE
        }
        // Each refresh builds a new adapter and layout manager instead of updating the existing
        // ones.
        root.findViewById<RecyclerView>(R.id.recycle).adapter =
                PagesAdapter(pages, this)
        root.findViewById<RecyclerView>(R.id.recycle).layoutManager = LinearLayoutManager(activity)
    }
}
