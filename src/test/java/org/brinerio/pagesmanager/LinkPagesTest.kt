/*
 * Tests linking Facebook pages and a Twitter account from Dash's add-page dialog against a
 * MockWebServer. The "androidnetworking.host" property sends the app's requests to that server.
 * The first queued response lists two pages and the second is an OAuth error. A successful link
 * replaces the stored rows of that network while keeping the other network's rows, mirrors the
 * pages into the user's Firestore "pages" document, and refreshes the home list with per-network
 * icons.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.firestore.FirebaseFirestore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.brinerio.pagesmanager.App.idle
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkPagesTest {
    private val server = MockWebServer()

    @Before
    fun startFacebook() { // Android starts the manifest's providers at launch; Robolectric does not
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "org.brinerio.pagesmanager.FacebookInitProvider")
    }

    @After
    fun tearDown() {
        System.clearProperty("androidnetworking.host")
        server.shutdown()
    }

    /**
     * Decrypts every column except category, which is stored in plain text.
     */
    private fun Dash.rows() = helper.getAll(Dash.Data()).map {
        listOf(decrypt(it.access_token), decrypt(it.id), decrypt(it.name), it.category)
    }

    private fun Dialog.texts() = findViewById<RecyclerView>(R.id.recycle).let { r ->
        (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.group_name).text.toString() }
    }

    /**
     * Pairs each home row's name with the drawable resource of its network icon.
     */
    private fun Dash.home() = findViewById<RecyclerView>(R.id.recycle).let { r ->
        (0 until r.childCount).map { r.getChildAt(it).run {
            findViewById<TextView>(R.id.group_name).text.toString() to
                shadowOf(findViewById<ImageView>(R.id.from).drawable).createdFromResId
        } }
    }

    /**
     * Clicking the fab shows the add-page dialog, which is the newest dialog.
     */
    private fun Dash.addPage(): Dialog = findViewById<View>(R.id.fab).performClick().let { ShadowDialog.getLatestDialog() }

    /**
     * Task.result is read directly, so the document must already be loaded when this runs.
     */
    private fun Dash.pages() = FirebaseFirestore.getInstance().collection("pages").document(auth.uid!!)
        .get().result!!.toObject(MainActivity.Pages::class.java)!!

    /**
     * Only the token string varies between calls; the application id "app" and the user "u" are
     * fixed.
     */
    private fun token(t: String) = AccessToken(t, "app", "u", null, null, null, null, null, null, null)

    @Test
    fun facebookPagesAreLinked() {
        // A fresh user has no pages yet, so the empty-state view is visible.
        val dash = App.dash("u-fb").get()
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.no_pages).visibility)
        dash.storePage("old", "9", "Old Page", "Blog")
        dash.storePage("tw", "7", "tweeter", "T")

        dash.findViewById<View>(R.id.link_pages).performClick()
        val add = ShadowDialog.getLatestDialog()
        assertTrue(add.isShowing)
        // The insta button only shows a toast.
        add.findViewById<View>(R.id.insta).performClick()
        assertEquals("Coming soon .", ShadowToast.getTextOfLatestToast())

        server.enqueue(MockResponse().setBody(
            """{"data":[{"access_token":"t1","id":"1","name":"Page One","category":"Shop"},""" +
                """{"access_token":"t2","id":"2","name":"Page Two","category":"News"}]}"""))
        server.enqueue(MockResponse().setResponseCode(400).setBody(
            """{"error":{"message":"Invalid OAuth access token.","type":"OAuthException","code":190}}"""))
        // Set before the login click so the request for this token reaches the mock server, and
        // cleared in tearDown so other tests do not inherit it.
        System.setProperty("androidnetworking.host", server.url("/").toString())
        add.findViewById<View>(R.id.login_button).performClick()
        // Takes the login activity that the click started; the token is then handed straight to
        // handleFacebookAccessToken instead of going through that screen.
        shadowOf(dash).nextStartedActivityForResult
        dash.handleFacebookAccessToken(token("fbtoken"))
        // Polled with real time because the accounts request completes outside the main looper.
        App.until { dash.dialog.findViewById<RecyclerView>(R.id.recycle) != null }
        idle()

        val request = server.takeRequest()
        assertTrue(request.path, request.path.startsWith("/me/accounts"))
        assertTrue(request.path, request.path.contains("access_token=fbtoken"))
        assertEquals(listOf("Page One", "Page Two"), dash.dialog.texts())
        // Old Page (id 9) is gone while the Twitter row is untouched: the Facebook rows are
        // replaced by the two returned pages.
        assertEquals(setOf(
            listOf("tw", "7", "tweeter", "T"),
            listOf("t1", "1", "Page One", "Shop"), listOf("t2", "2", "Page Two", "News")
        ), dash.rows().toSet())
        assertEquals(listOf("Page One", "Page Two"), dash.pages().facebook.map { dash.decrypt(it.name) })
        assertEquals(View.GONE, dash.findViewById<View>(R.id.no_pages).visibility)
        assertEquals(setOf("tweeter" to R.drawable.twitter, "Page One" to R.drawable.facebook, "Page Two" to R.drawable.facebook),
            dash.home().toSet())

        dash.addPage().findViewById<View>(R.id.login_button).performClick()
        shadowOf(dash).nextStartedActivityForResult
        assertTrue(dash.dialog.isShowing)
        // This request gets the queued 400 OAuth error: the dialog closes and the stored rows stay
        // at three.
        dash.handleFacebookAccessToken(token("bad"))
        App.until { !dash.dialog.isShowing }
        assertEquals(3, dash.rows().size)

        dash.addPage().findViewById<View>(R.id.login_button).performClick()
        val login = shadowOf(dash).nextStartedActivityForResult
        shadowOf(dash).receiveResult(login.intent, Activity.RESULT_CANCELED, null) // the user backed out
        idle()
        // A canceled result with no data shows the cancel toast and stores nothing.
        assertEquals("Login Cancelled !", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twitterAccountIsLinked() {
        val dash = App.dash("u-tw").get()
        dash.storePage("fb", "5", "Shop Page", "Shop")
        dash.storePage("old:s", "1", "old", "T")

        dash.addPage().findViewById<View>(R.id.twitter).performClick()
        val auth = shadowOf(dash).nextStartedActivityForResult
        assertEquals("com.twitter.sdk.android.AUTHORIZE", auth.intent.action)
        // The result carries token "tok" and secret "sec"; the row stores them joined as
        // "tok:sec", together with user id 42 and the screen name.
        shadowOf(dash).receiveResult(auth.intent, Activity.RESULT_OK, Intent().putExtra("tk", "tok")
            .putExtra("ts", "sec").putExtra("user_id", 42L).putExtra("screen_name", "jack"))
        idle()

        assertEquals(listOf("jack"), ShadowDialog.getLatestDialog().texts())
        // The earlier Twitter row "old:s" is replaced and the Facebook row is kept.
        assertEquals(setOf(listOf("fb", "5", "Shop Page", "Shop"), listOf("tok:sec", "42", "jack", "T")), dash.rows().toSet())
        assertEquals(2, dash.rows().size)
        assertEquals(listOf("jack"), dash.pages().twitter.map { dash.decrypt(it.name) })
        assertEquals(setOf("Shop Page" to R.drawable.facebook, "jack" to R.drawable.twitter), dash.home().toSet())

        dash.addPage().findViewById<View>(R.id.twitter).performClick()
        shadowOf(dash).receiveResult(shadowOf(dash).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        idle()
        // A canceled authorization only shows a toast, so the stored rows stay at two.
        assertEquals("Authorization failed, request was canceled.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, dash.rows().size)
    }
}
