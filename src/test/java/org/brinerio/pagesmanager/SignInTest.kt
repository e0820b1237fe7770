package org.brinerio.pagesmanager

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import org.brinerio.pagesmanager.App.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun newUserIsRegisteredAndReachesTheDashboard() {
        val main = App.signIn("u-new", "Ada")
        val next = shadowOf(main).nextStartedActivity
        assertEquals(Dash::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val user = FirebaseFirestore.getInstance().collection("users").document("u-new").get().result
        assertEquals("Ada", user.getString("name"))
        assertEquals("u-new@example.com", user.getString("email"))
        assertEquals("u-new", user.getString("id"))
        assertTrue(main.helper.getAll(Dash.Data()).isEmpty())

        val dash = Robolectric.buildActivity(Dash::class.java, next).setup().get()
        assertEquals(Service::class.java.name, shadowOf(dash).nextStartedService.component!!.className)
        val nav = dash.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(4, nav.menu.size())
        val titles = mapOf(
            R.id.navigation_home to "Connected Pages", R.id.navigation_dashboard to "Dashboard",
            R.id.navigation_notifications to "Groups", R.id.navigation_others to "Others"
        )
        for ((tab, title) in titles) {
            nav.selectedItemId = tab
            idle()
            assertEquals(title, dash.findViewById<TextView>(R.id._title).text.toString())
        }
    }
}
