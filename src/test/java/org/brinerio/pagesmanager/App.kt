/*
 * Fixtures that drive the real sign-in. A made-up Google account result is fed to MainActivity,
 * which signs in and starts Dash. storePage writes pages in the encrypted row format Dash uses.
 * idle runs queued main-looper work, and until repeats it with real sleeps for work finishing on
 * other threads.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.brinerio.Encryption
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Base64

/** Stores a page as Dash stores it: every field encrypted for the signed-in user, the category plain. */
fun Dash.storePage(token: String, id: String, name: String, category: String): Dash.Data {
    // Encryption is deterministic, so the returned Data holds the same hex the app would produce,
    // and tests can compare ids directly, as in group data "id1|id2".
    fun hex(s: String) = Encryption.bytesToHex(encryption.encrypt(s))
    return Dash.Data(hex(token), hex(id), hex(name), category).also { helper.insertTable(it) }
}

/** What the tests share: the app's start as a user goes through it, and waiting on the main thread. */
object App {
    /**
     * Runs every task already queued on the paused main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until [done] holds, for at most [seconds] of real time. */
    fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Real time bounds the wait because the awaited work may finish on other threads,
            // which idling alone does not advance.
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    /** A Google ID token (a JWT) naming the user. */
    fun idToken(uid: String, name: String) = listOf(
        """{"alg":"none"}""",
        """{"sub":"$uid","name":"$name","email":"$uid@example.com","picture":"https://example.com/$uid.png"}"""
    ).joinToString(".", postfix = ".sig") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    /** Google's side of the sign-in: the result its screen hands back for this user. */
    fun googleResult(uid: String, name: String): Intent {
        // The account is built through its non-public 12-parameter constructor, made accessible by
        // reflection.
        val account = GoogleSignInAccount::class.java.declaredConstructors.first { it.parameterCount == 12 }
            .apply { isAccessible = true }
            .newInstance(3, uid, idToken(uid, name), "$uid@example.com", name, null, null, Long.MAX_VALUE / 2000, uid, listOf<Scope>(), null, null)
        return Intent().putExtra("googleSignInAccount", account as GoogleSignInAccount)
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    /** Starts the launcher, signs in with Google as [uid] and returns MainActivity after it acted. */
    fun signIn(uid: String, name: String = "User $uid"): MainActivity {
        // Signing out first makes each call start from the launcher's signed-out state instead of
        // a previous test's user.
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.l_google).performClick()
        // Takes the Google sign-in request that the click started and answers it with RESULT_OK.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, googleResult(uid, name))
        idle()
        return main
    }

    /** Signs in as a new user [uid] and opens the dashboard that MainActivity starts. */
    fun dash(uid: String): ActivityController<Dash> {
        // Robolectric records MainActivity's startActivity instead of launching it; this intent is
        // replayed into a real Dash controller, so any extras MainActivity passes reach Dash.
        val next = shadowOf(signIn(uid)).nextStartedActivity
        return Robolectric.buildActivity(Dash::class.java, next).setup()
    }
}
