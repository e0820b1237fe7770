/*
 * Lists the groups from the Dash activity and lets the user create or delete them. Creating opens
 * a dialog with one checkbox per stored page. Each box carries its page as JSON in its tag, and on
 * confirm the ids of the checked pages are joined into one "|"-separated string and saved with the
 * group name through the activity's helper. Deleting runs a DELETE query by name. Both paths end
 * in refreshLists, which rereads home.allGroups and switches between the list and an empty-state
 * card.
 */
package org.brinerio.pagesmanager.ui.notifications

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import org.brinerio.pagesmanager.BaseActivity.Groups
import org.brinerio.pagesmanager.Dash
import org.brinerio.pagesmanager.GroupAdapter
import org.brinerio.pagesmanager.R

class GroupsFragment : Fragment() {
    lateinit var root: View;
    lateinit var home: Dash;
    lateinit var lists: ArrayList<Groups>;
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_groups, container, false)
        (activity as Dash).findViewById<TextView>(R.id._title).text = "Groups";
        (activity as Dash).findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE;
        home = activity as Dash;
        this.refreshLists()
        root.findViewById<FloatingActionButton>(R.id.add_group).bringToFront();

        root.findViewById<TextView>(R.id.create_group).setOnClickListener {
            createGroup();
        }
        root.findViewById<FloatingActionButton>(R.id.add_group).setOnClickListener {
            createGroup()
        };
        return root
    }

    fun createGroup() {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.create_group);
        val pages = home.helper.getAll(Dash.Data())
        val boxes = ArrayList<CheckBox>()
        for (page in pages) {
            val box = CheckBox(activity)
            // The label shows the decrypted page name with its platform, for example "Shop
            // (Twitter)" for category "T".
            box.text = home.decrypt(page.name) +
                    " (${this.getCategory(page.category)})"
            // The page is stored as JSON in the tag so that a checked box can be turned back into
            // a Dash.Data when Create is pressed.
            box.tag = Gson().toJson(page)
            boxes.add(box)
            dialog.findViewById<LinearLayout>(R.id.linearlayout).addView(box)
        }
        dialog.findViewById<Button>(R.id.create).setOnClickListener {
            val g_name = dialog.findViewById<EditText>(R.id.g_name)
            // A name that is empty or only whitespace is refused: the field shows an error and the
            // dialog stays open.
            if (g_name.text.trim().length > 0) {
                val selectedPages = ArrayList<Dash.Data>();
                for (i in boxes) {
                    if (i.isChecked) {
                        val data = Gson().fromJson(i.tag.toString(), Dash.Data::class.java)
                        selectedPages.add(data)
                    }
                }
                // A group with no pages checked is still saved, with an empty id string.
                val newGroup = Groups(dialog.findViewById<EditText>(R.id.g_name).text.toString(), fetchIds(selectedPages));
                home.helper.updateTable(newGroup)
                dialog.dismiss()
                refreshLists()
            } else {
                dialog.findViewById<EditText>(R.id.g_name).error = "Required*"
            }
        };
        dialog.show();
    }

    // Joins the page ids with "|" as separator
    private fun fetchIds(selectedPages: ArrayList<Dash.Data>): String {
        var builder = "";
        selectedPages.forEach {
            // For ids "4" and "9" this builds "4|9|", and the substring below trims it to "4|9".
            builder += it.id + "|"
        }
        // With no pages the builder is empty and is returned as is, since the trim would otherwise
        // take a substring ending at -1.
        if (builder.isEmpty()) return builder
        return builder.substring(0, builder.length - 1);
    }

    private fun refreshLists() {
        // lists is assigned before any adapter is built.
        this.lists = home.allGroups;
        if (!this.lists.isEmpty()) {
            root.findViewById<CardView>(R.id.no_notifications).visibility = View.GONE
            root.findViewById<RecyclerView>(R.id.recyclerview).adapter = GroupAdapter(this)
            root.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(activity)
        } else {
            root.findViewById<CardView>(R.id.no_notifications).visibility = View.VISIBLE
            // When there are no groups, an existing adapter is only notified; none is created.
            root.findViewById<RecyclerView>(R.id.recyclerview).adapter?.notifyDataSetChanged()
        }
    }

    private fun getCategory(category: String): String {
        // Any code other than "I" or "T", including an empty one, is shown as Facebook.
        return when (category) {
            "I" -> "Instagram"
            "T" -> "Twitter"
            else -> "Facebook"
        }
    }

    fun itemClick(item: Groups) {
        // The table name is the item's simple class name. Single quotes in the name are doubled so
        // that it stays inside the SQL string literal. Every row with that name is removed.
        home.helper.Query("DELETE from ${item.javaClass.simpleName} where name='${item.name?.replace("'", "''")}'")
        refreshLists()
    }
}
