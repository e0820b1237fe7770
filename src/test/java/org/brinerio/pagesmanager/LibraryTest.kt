/*
 * Exercises the com.brinerio helpers directly, without the screens. It covers the reflective
 * SQLite mapper on Dash.Data and ServiceHandler.Errors rows, Encryption's round trip and key
 * binding, and delivery of the in-app broadcast until its receiver is unregistered.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import com.brinerio.BrineRio
import com.brinerio.Encryption
import com.brinerio.Interfaces.BroadCast
import com.brinerio.sqliteclosedhelper.SqliteClosedHelper
import org.brinerio.pagesmanager.App.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sqliteHelperDeletesFindsReplacesAndReadsRows() {
        val h = SqliteClosedHelper(app, "lib-sqlite")
        fun rows() = h.getAll(Dash.Data()).map { "${it.access_token} ${it.id} ${it.name} ${it.category}" }.sorted()
        h.createTable(Dash.Data())
        h.insertAll(listOf(Dash.Data("t1", "1", "a", "T"), Dash.Data("t2", "2", "b", "Shop"), Dash.Data("t3", "3", "c", "T")))
        // Only category is non-null, so the condition is category=? and it removes t1 and t3.
        h.delete(Dash.Data().apply { category = "T" })
        assertEquals(listOf("t2 2 b Shop"), rows())

        h.insertAll(listOf(Dash.Data("t4", "4", "d", "T"), Dash.Data("t5", "5", "e", "I")))
        // The set fields become access_token=? OR id=? OR name=? OR category=?; t4 matches by
        // token and the t2 row matches by id "2".
        val found = h.whereOR(Dash.Data("t4", "2", "none", "none")).map { (it as Dash.Data).access_token }
        assertEquals(listOf("t2", "t4"), found.sorted())

        // The token t4 is already stored, so CONFLICT_REPLACE swaps that row instead of adding a
        // second one.
        h.updateTable(Dash.Data("t4", "44", "dd", "T"))
        assertEquals(listOf("t2 2 b Shop", "t4 44 dd T", "t5 5 e I"), rows())

        h.createTable(ServiceHandler.Errors("", 0))
        h.insertTable(ServiceHandler.Errors("it's down", 7))
        val errors = h.getAll(ServiceHandler.Errors("", 0)).map { it.message to it.time }
        // The Long field round-trips through an INTEGER column as 7L.
        assertEquals(listOf("it's down" to 7L), errors)
    }

    @Test
    fun encryptionIsDeterministicAndBoundToTheAccount() {
        val mine = Encryption("_*WISDu-1OM**", "Ada")
        val hex = Encryption.bytesToHex(mine.encrypt("page token"))
        assertEquals("page token", String(mine.decrypt(hex)))
        assertEquals(hex, Encryption.bytesToHex(mine.encrypt("page token")))
        // Changing the text changes its HMAC, and so the nonce and every following byte.
        assertNotEquals(hex, Encryption.bytesToHex(mine.encrypt("page token2")))
        // Decrypting with a different key fails the GCM tag check.
        assertThrows(Exception::class.java) { Encryption("_*WISDu-2OM**", "Ada").decrypt(hex) }
    }

    @Test
    fun broadcastReachesReceiverUntilUnregistered() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val got = mutableListOf<String?>()
        val r = BrineRio(activity).receiveBroadcast(object : BroadCast {
            override fun thingtoBroadCast(data: String?) { got.add(data) }
        })
        // Sent from the Application and received in the Activity; both use the same
        // package-derived action.
        BrineRio(app).sendBroadcast("REFRESH")
        idle()
        assertEquals(listOf<String?>("REFRESH"), got)
        // After unregistering, the second broadcast is not delivered, so the list keeps one item.
        activity.unregisterReceiver(r)
        BrineRio(app).sendBroadcast("AGAIN")
        idle()
        assertEquals(listOf<String?>("REFRESH"), got)
    }
}
