/*
 * Robolectric tests drive two sign-in paths against the in-process Firebase stubs. A new uid
 * should get a users document, an empty local page table and a Dash that starts Service and titles
 * each bottom tab. A returning uid should get through a cancelled attempt and an offline attempt,
 * then have its stored pages copied into the local table. The stubs keep their state in static
 * fields, so each step depends on what earlier steps left.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.brinerio.pagesmanager.App.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun newUserIsRegisteredAndReachesTheDashboard() {
        val main = App.signIn("u-new", "Ada")
        val next = shadowOf(main).nextStartedActivity
        assertEquals(Dash::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        // The stub's get() hands back a finished task, so result can be read at once.
        val user = FirebaseFirestore.getInstance().collection("users").document("u-new").get().result!!
        assertEquals("Ada", user.getString("name"))
        assertEquals("u-new@example.com", user.getString("email"))
        assertEquals("u-new", user.getString("id"))
        // A new user has no saved pages, so the table must be empty.
        assertTrue(main.helper.getAll(Dash.Data()).isEmpty())

        val screen = Robolectric.buildActivity(Dash::class.java, next).setup()
        val dash = screen.get()
        assertEquals(Service::class.java.name, shadowOf(dash).nextStartedService.component!!.className)
        val nav = dash.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(4, nav.menu.size())
        val titles = mapOf(
            R.id.navigation_home to "Connected Pages", R.id.navigation_dashboard to "Dashboard",
            R.id.navigation_notifications to "Groups", R.id.navigation_others to "Others"
        )
        for ((tab, title) in titles) {
            nav.selectedItemId = tab
            // Lets posted work finish before the title is read.
            idle()
            assertEquals(title, dash.findViewById<TextView>(R.id._title).text.toString())
        }
        // turned while on Others, Dash comes back without the home tab's view, then closes
        val turned = screen.recreate().get()
        assertEquals("Others", turned.findViewById<TextView>(R.id._title).text.toString())
        screen.destroy()
    }

    @Test
    fun returningUserGetsSavedPagesBack() {
        val facebook = Dash.Data("t1", "1", "Page One", "Shop")
        val twitter = Dash.Data("tok:sec", "42", "jack", "T")
        FirebaseFirestore.getInstance().collection("pages").document("u-back")
            .set(MainActivity.Pages(arrayListOf(facebook), arrayListOf(twitter)))

        // Clears a user left by earlier use of the static stub, so the cancelled attempt below can
        // be seen to leave none.
        FirebaseAuth.getInstance().signOut()
        val failed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        failed.findViewById<View>(R.id.l_google).performClick()
        // Answers the activity that the l_google click started with RESULT_CANCELED and an empty
        // intent.
        shadowOf(failed).receiveResult(shadowOf(failed).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(failed.isFinishing)
        // While offline, the stub fails server reads, so this sign-in is expected to stop at the
        // toast.
        FirebaseFirestore.getInstance().disableNetwork()
        val offline = App.signIn("u-back")
        assertEquals("Check your internet connection !", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(offline.isFinishing)
        FirebaseFirestore.getInstance().enableNetwork()
        failed.helper.createTable(Dash.Data())
        // This row is expected to be replaced, not kept, by the sign-in below.
        failed.helper.insertTable(Dash.Data("stale", "9", "Old", "T"))

        val main = App.signIn("u-back")
        assertEquals(Dash::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        val pages = main.helper.getAll(Dash.Data()).map { listOf(it.access_token, it.id, it.name, it.category) }
        // Rows come back in stored order, first list then second.
        assertEquals(listOf(listOf("t1", "1", "Page One", "Shop"), listOf("tok:sec", "42", "jack", "T")), pages)

        // The user is still signed in through the static stub, so a fresh launch should go
        // straight to Dash.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(Dash::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
