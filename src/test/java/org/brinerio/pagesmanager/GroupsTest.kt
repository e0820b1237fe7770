/*
 * Takes a group through its life on the notifications tab. The empty card shows at first, and the
 * create dialog lists every stored page with its network. A blank name is refused, and a saved
 * group holds the ids of the ticked pages joined by "|". Saving under an existing name replaces
 * its pages, and the row's delete button removes the group and brings the card back.
 */
package org.brinerio.pagesmanager

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.brinerio.pagesmanager.App.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupsTest {

    @Test
    fun groupIsCreatedListedReplacedAndDeleted() {
        val dash = App.dash("u-groups").get()
        // Category "T" marks a Twitter page, shown as "jack (Twitter)"; the other page is labelled
        // Facebook.
        val pages = listOf(dash.storePage("tf", "11", "Shop", "Store"), dash.storePage("a:b", "42", "jack", "T"))
        dash.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idle()
        val card = dash.findViewById<View>(R.id.no_notifications)
        val list = dash.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(View.VISIBLE, card.visibility)

        // Clicks a dialog-opening button and returns the newest dialog together with its page
        // checkboxes in list order.
        fun open(button: Int): Pair<Dialog, List<CheckBox>> {
            dash.findViewById<View>(button).performClick()
            val d = ShadowDialog.getLatestDialog()
            val box = d.findViewById<LinearLayout>(R.id.linearlayout)
            return d to (0 until box.childCount).map { box.getChildAt(it) as CheckBox }
        }
        fun save(d: Dialog, name: String) {
            d.findViewById<EditText>(R.id.g_name).setText(name)
            d.findViewById<View>(R.id.create).performClick()
            idle()
        }
        fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.group_name).text.toString() }
        fun groups() = dash.allGroups.map { it.name to it.data }

        val (d, boxes) = open(R.id.create_group)
        assertTrue(d.isShowing)
        assertEquals(listOf("Shop (Facebook)", "jack (Twitter)"), boxes.map { it.text.toString() })
        // A name of only spaces counts as empty: the field shows an error and nothing is saved.
        save(d, "   ")
        assertEquals("Required*", d.findViewById<EditText>(R.id.g_name).error)
        assertEquals(listOf<Any>(), groups())
        boxes.forEach { it.isChecked = true }
        save(d, "Bob's")
        assertFalse(d.isShowing)
        // The ids are the encrypted hex stored for each page, in checkbox order.
        assertEquals(listOf("Bob's" to "${pages[0].id}|${pages[1].id}"), groups())
        assertEquals(View.GONE, card.visibility)
        assertEquals(listOf("Bob's"), rows())

        // Saving under the existing name overwrites instead of adding, so only the second page
        // remains.
        open(R.id.add_group).also { (d2, b2) -> b2[1].isChecked = true; save(d2, "Bob's") }
        assertEquals(listOf("Bob's" to pages[1].id), groups())
        assertEquals(listOf("Bob's"), rows())

        // R.id.from in a group row acts as its delete button.
        list.getChildAt(0).findViewById<View>(R.id.from).performClick()
        idle()
        assertEquals(listOf<Any>(), groups())
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(listOf<String>(), rows())
    }
}
