/*
 * Tests posting. The post tab validates input, lets the user pick groups and a photo, and uploads
 * the photo to Firebase Storage. It stores the post JSON both in Firestore "pendingPost/<uid>" and
 * in the "remainingPost" preference. A running Service sends a pending post to every page of its
 * groups, recording failures as ServiceHandler.Errors rows and notifications while the Others tab
 * shows progress. Logging out signs out and returns to MainActivity.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.brinerio.pagesmanager.App.idle
import org.brinerio.pagesmanager.ui.dashboard.PostFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PostTest {
    private val server = MockWebServer()
    private lateinit var dash: Dash

    @After
    fun tearDown() = server.shutdown().also { System.clearProperty("androidnetworking.host") }

    private fun <V : View> v(id: Int) = dash.findViewById<V>(id)
    private fun nav(tab: Int) = v<BottomNavigationView>(R.id.nav_view).setSelectedItemId(tab).also { idle() }
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Every open starts with the boxes unticked, so after confirming, the selection is exactly the
     * clicked indexes; an empty call clears it.
     */
    private fun chooseGroups(vararg tick: Int) {
        click(R.id.choose_group)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<LinearLayout>(R.id.linearlayout)
        assertEquals(listOf("a", "b"), (0 until list.childCount).map { (list.getChildAt(it) as CheckBox).text })
        tick.forEach { list.getChildAt(it).performClick() }
        dialog.findViewById<Button>(R.id.create).performClick()
        idle()
    }

    @Test
    fun postsFromThePostTab() {
        dash = App.dash("post-tab").get()
        val a = dash.storePage("t1", "1", "One", "Shop").id
        val b = dash.storePage("k:s", "2", "two", "T").id
        // Each group's data is a single page id, so group a is page One and group b is page two.
        dash.helper.updateTable(BaseActivity.Groups("a", a))
        dash.helper.updateTable(BaseActivity.Groups("b", b))
        nav(R.id.navigation_dashboard)

        click(R.id.post)
        assertEquals("Either post something or post a picture !", toast())
        val input = v<EditText>(R.id.post_txt)
        input.setText("Hi all")
        click(R.id.post)
        assertEquals("You need to choose a group first !", toast())
        chooseGroups(0, 1)
        assertEquals("Choosen Groups : a,b", text(R.id.choose_text))
        chooseGroups()
        assertEquals("Choose a group", text(R.id.choose_text))
        chooseGroups(0, 1)

        // A real 4×4 PNG, served below as the content behind the picked uri, so the app can decode
        // the image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(dash.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val pick = {
            click(R.id.add_photo)
            val asked = shadowOf(dash).nextStartedActivityForResult.intent
            assertEquals("image/*", asked.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            shadowOf(dash).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
            idle()
            assertEquals(View.VISIBLE, v<View>(R.id.preview_layout).visibility)
            assertEquals("Image Selected", text(R.id.photo_pic))
        }
        pick()
        // Closing the preview drops the selection, so the photo is picked again before posting.
        click(R.id.close_preview)
        assertEquals(View.GONE, v<View>(R.id.preview_layout).visibility)
        assertEquals("Add Photo", text(R.id.photo_pic))
        pick()

        click(R.id.post)
        // The photo is uploaded under the user's uid, and its download URL goes into the post
        // JSON.
        val url = dash.storage.reference.child("post-tab").downloadUrl.result.toString()
        // The post holds the text, the image URL and the chosen groups' data, here the ids a and
        // b.
        val json = Gson().toJson(PostFragment.Post("Hi all", url, arrayListOf(a, b)))
        val doc = FirebaseFirestore.getInstance().collection("pendingPost").document("post-tab").get().result!!
        assertEquals(json, doc.getString("data"))
        assertEquals(json, dash.preferences.getString("remainingPost", ""))
        assertEquals("", input.text.toString())
        assertEquals("Updating post !", toast())
        // After posting, the app switches to the Others tab.
        assertEquals("Others", text(R.id._title))
    }

    @Test
    fun serviceSendsThePendingPostInTheBackground() {
        // Holds back the tweet response until the "1 of 2" step has been checked, so that
        // intermediate state can be seen.
        val relay = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // /tweet requests succeed with an empty error; every other request, here the Facebook
            // feed post, gets a 400 with the message "Bad token".
            override fun dispatch(request: RecordedRequest) =
                if (request.path.startsWith("/tweet")) MockResponse().setBody("""{"error":""}""").also { relay.await() }
                else MockResponse().setResponseCode(400).setBody("""{"error":{"message":"Bad token"}}""")
        }
        server.start()
        System.setProperty("androidnetworking.host", server.url("/").toString())
        dash = App.dash("post-bg").get()
        // This page id no longer has a row; the group still names it, yet the total counts only
        // two pages and two requests.
        val removed = dash.storePage("old", "7", "Gone", "Shop").also { dash.helper.delete(it) }.id
        // The group data is "id1|removedId|id2", pages joined by "|" as the groups screen stores
        // them.
        val group = dash.storePage("fbtok", "111", "My Page", "Shop").id + "|$removed|" + dash.storePage("key:secret", "42", "jack", "T").id
        // The service is created before any post exists; the post appears only when the Firestore
        // document is written below.
        val service = Robolectric.buildService(Service::class.java).create().get()
        idle()

        val text = "Hello world & more"
        val json = Gson().toJson(PostFragment.Post(text, "", arrayListOf(group)))
        dash.preferences.putString("remainingPost", json).apply()
        nav(R.id.navigation_others)
        val pending = FirebaseFirestore.getInstance().collection("pendingPost").document("post-bg")
        val before = System.currentTimeMillis()
        pending.set(hashMapOf("data" to json))
        App.until { text(R.id.hang_on_text) == "1 of 2 Done !" }
        // One of two pages done is 50 percent.
        assertEquals(50, v<ProgressBar>(R.id._progress).progress)
        relay.countDown()
        App.until { text(R.id.hang_on_text) == "2 of 2 Done !" }

        // The Facebook post sends its fields as query parameters with the page token; URLEncoder
        // turns the text into "Hello+world+%26+more".
        assertEquals("/111/feed/?message=${URLEncoder.encode(text, "UTF-8")}&access_token=fbtok", server.takeRequest().path)
        // The Twitter request body is a form whose key and secret are the two halves of the stored
        // "key:secret" token.
        val form = server.takeRequest().body.readUtf8().split("&")
            .associate { it.split("=").let { (k, v) -> k to URLDecoder.decode(v, "UTF-8") } }
        assertEquals(mapOf("key" to "key", "secret" to "secret", "text" to text), form)
        val errors = dash.helper.getAll(ServiceHandler.Errors("", 0))
        assertEquals(listOf("Bad token"), errors.map { it.message })
        // The error time is the epoch milliseconds at which the failure was recorded.
        assertTrue(errors[0].time in before..System.currentTimeMillis())
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
            .associate { it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getString(NotificationCompat.EXTRA_TEXT) }
        // Titles use the page name and network; the failed Facebook post shows the server's
        // message as its text.
        assertEquals(mapOf("My Page (Facebook)" to "Bad token", "jack (Twitter)" to "Posted on twitter."), shown)
        // Once the post is done, the preference and the Firestore field are both set to empty
        // rather than removed.
        assertEquals("", dash.preferences.getString("remainingPost", null))
        assertEquals("", pending.get().result!!.getString("data"))
        // Extra real time passes to show that no further requests follow.
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(2, server.requestCount)
        assertEquals("Operation Completed !", text(R.id.text_hang))
        assertEquals("2 of 2 Done !", text(R.id.hang_on_text))
        assertEquals(100, v<ProgressBar>(R.id._progress).progress)
        click(R.id.err_logs)
        val logs = Robolectric.buildActivity(ErrorLogs::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        idle()
        val row = logs.findViewById<RecyclerView>(R.id.recycle).getChildAt(0)
        assertEquals("Bad token", row.findViewById<TextView>(R.id.text).text.toString())
        // ErrorLogs rows format the time on a 12-hour clock with day before month.
        val time = SimpleDateFormat("hh:mm:ss dd/MM/yyyy").format(Date(errors[0].time))
        assertEquals("Time : $time", row.findViewById<TextView>(R.id.time).text.toString())
    }

    @Test
    fun logoutReturnsToTheSignIn() {
        dash = App.dash("post-out").get()
        nav(R.id.navigation_others)
        // Logging out clears the Firebase user, starts MainActivity and finishes Dash.
        click(R.id.logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(MainActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
        assertTrue(dash.isFinishing)
    }
}
