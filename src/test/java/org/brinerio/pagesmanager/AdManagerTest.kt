package org.brinerio.pagesmanager

import android.content.Context
import android.os.Looper.getMainLooper
import com.mopub.common.MoPub
import com.mopub.mobileads.MoPubView
import org.brinerio.pagesmanager.App.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    @Test
    fun failedLoadsRotateAndRetryAfterTwentySeconds() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("adDB", Context.MODE_PRIVATE)
        // A blank turn means initialisation has not finished; the poll below waits until it
        // changes.
        prefs.edit().putString("ad_turn", "").commit()
        val dash = App.dash("u-ads").get()
        val ads = dash.adManager
        val looper = shadowOf(getMainLooper())
        fun turn() = prefs.getString("ad_turn", null)
        // Advances the paused main looper by ms and sleeps in real time, so that SDK work on other
        // threads can progress.
        fun step(ms: Long, sleep: Long = 1) { looper.idleFor(ms, MILLISECONDS); Thread.sleep(sleep) }

        val end = System.currentTimeMillis() + 60_000
        while (turn() == "") { check(System.currentTimeMillis() < end) { "AdMob init timed out" }; step(1000, 100) }
        assertEquals("V", turn())
        assertTrue(ads.awaiting)

        shadowOf(app).clearNextStartedActivities()
        ads.showAd()
        idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // A retry starting from index 0 still leaves the turn on V with a load in flight once the
        // 20 s have passed.
        ads.waitAndRetry(0)
        step(21_000)
        assertEquals("V", turn())
        assertTrue(ads.awaiting)

        // each check: the load fails, nothing reloads for 20 s, then one reload moves the turn once
        for (next in listOf("T", "I", "V")) {
            val before = turn()
            var n = 0
            while (ads.awaiting) { check(++n < 1500) { "load never failed" }; step(100) }
            // Counted from when awaiting turned false, 19 899 ms is just short of the 20 s delay
            // and the following 101 ms cross it.
            step(19_899)
            assertEquals(before, turn())
            assertFalse(ads.awaiting)
            step(101)
            assertEquals(next, turn())
        }
        assertTrue(ads.awaiting)

        assertTrue(MoPub.isSdkInitialized())
        assertEquals("YOUR_MOPUB_AD_UNIT_ID", dash.findViewById<MoPubView>(R.id.adView).getAdUnitId())
    }
}
