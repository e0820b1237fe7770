/*
 * Watches the signed-in user's pending-post document in Firestore and posts each new post to every
 * selected Facebook page or Twitter account, one account at a time. A snapshot listener set up in
 * main parses the post, turns its page groups into decrypted tokens through fetchTokens and starts
 * startPosting. That method sends one request per token and calls itself from the response
 * callback, so the requests run one after another. The "last_post" preference is shared between
 * main and startPosting and lets a newer post stop an older run. Each account gets its own
 * notification, made by showNotification and updated when its request finishes.
 */
package org.brinerio.pagesmanager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.gson.Gson
import com.brinerio.Encryption
import com.brinerio.Utils.Preferences
import com.brinerio.BrineRio
import com.brinerio.sqliteclosedhelper.SqliteClosedHelper

import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

import org.json.JSONObject
import org.brinerio.pagesmanager.ui.OthersFragment
import org.brinerio.pagesmanager.ui.dashboard.PostFragment

class ServiceHandler(internal var service: Service) {
    lateinit var preferences: Preferences
    lateinit var auth: FirebaseAuth
    lateinit var wisdom: BrineRio
    lateinit var helper: SqliteClosedHelper
    lateinit var db: FirebaseFirestore
    lateinit var mNotifyManager: NotificationManager
    // 121 marks a fresh posting run; the first startPosting call then records the total token count
    var total = 121
    lateinit var ref: DocumentReference
    /**
     * Does nothing when no user is signed in, because the document path needs the user's uid.
     */
    fun main() {
        auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) return
        preferences = Preferences(service, service.getString(R.string.app_name), Context.MODE_PRIVATE)
        wisdom = BrineRio(service)
        helper = SqliteClosedHelper(service, service.getString(R.string.app_name))
        db = FirebaseFirestore.getInstance()
        db.collection("pendingPost").document(auth.currentUser!!.uid).addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (snapshot==null)
                    return
                if (snapshot.exists()) {
                    // Clearing "data" further down fires this listener again, and this check skips
                    // that empty snapshot.
                    if( snapshot.getString("data")!=""){
                        val post = Gson().fromJson(snapshot.getString("data"),PostFragment.Post::class.java)

                        val tokens = fetchTokens(post.tokens)

                        ref=snapshot.reference
                        val lastPost = preferences.getString("last_post", "")!!
                        // A post equal to the stored one is not posted again, so a repeated
                        // snapshot of the same data starts no second run.
                        if (lastPost!=Gson().toJson(post)) {
                            total=121
                            preferences.putString("last_post", Gson().toJson(post)).apply()
                            startPosting(post, tokens)
                        }

                        // The pending data is cleared even when the post matched last_post and
                        // nothing was started.
                        snapshot.reference.update("data","").addOnSuccessListener {

                        }
                    }

                }
            }

        })
    }

    /**
     * Takes the first token, sends its request and, in the callback, removes that token and calls
     * itself with the rest, so tokens are handled in list order until the list is empty.
     */
    private fun startPosting(data: PostFragment.Post, tokens: ArrayList<PostFragment.Token>) {
        if(total==121)
            total=tokens.size
        val lastPost = preferences.getString("last_post", "")!!
        // If a newer post has replaced last_post, this run stops before its next request.
        if (lastPost!=Gson().toJson(data)) {
            return
        }
       // Shows how many accounts are done out of the total; with total 5 and 3 tokens left the
       // text is "2/5".
       preferences.putString("hang_on_txt","${total-tokens.size}/$total").apply()
        wisdom.sendBroadcast("UPDATE_HANG_ON")
        var url: String
        if (tokens.size == 0) {
            preferences.putString("remainingPost","").apply()
            return
        }
        val token = tokens[0]
        // This call also sets mNotifyManager, which both callbacks below use, so it must come
        // before the request is sent.
        val info = showNotification(token.name + " (" + parseFrom(token.from) + ")", "Posting...")

        val params = HashMap<String, String>()
        if (token.from != "T") {
            // A post with a picture goes to the photos edge as body parameters. Text-only posts
            // put the URL-encoded message in the query string instead.
            if (data.pic != "") {
                url = "https://graph.facebook.com/" + token.id + "/photos?access_token=" + token.token
                params["message"] = data.text
                params["url"] = data.pic
            } else {
                url = "https://graph.facebook.com/" + token.id + "/feed/?message=" + URLEncoder.encode(data.text, "UTF-8") + "&access_token=" + token.token

            }
        } else {
            // For Twitter the stored token holds key and secret joined by ':', and both are sent
            // to the relay.
            val pairs = token.token.split(":")
            params["key"] = pairs[0]
            params["secret"] = pairs[1]
            params["text"] = data.text
            if (data.pic != "")
                params["pic"] = data.pic
            url = "https://tweet-relay.example/tweet"
        }

        val request = AndroidNetworking.post(url).addBodyParameter(params).build()

        request.getAsObject(OthersFragment.Response::class.java, object : ParsedRequestListener<OthersFragment.Response> {
            override fun onResponse(response: OthersFragment.Response?) {


                if (token.from == "T") {
                    // An empty error string from the relay means the tweet was posted.
                    if (response!!.error == "") {
                        info.builder.setContentText("Posted on twitter.").setProgress(0, 0, false)
                    } else {
                        // Single quotes become double quotes before the message is stored in the
                        // errors table.
                        val error = response.error!!.replace("'", "\"")
                        helper.insertTable(Errors(error, System.currentTimeMillis()))
                        info.builder.setContentText(response.error).setProgress(0, 0, false)
                    }
                    mNotifyManager.notify(info.id, info.builder.build())
                    tokens.remove(token)
                    startPosting(data, tokens)
                } else {
                    info.builder.setContentText("It's live on facebook.Click to see.").setProgress(0, 0, false)
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (response!!.id != null)
                        intent.data = Uri.parse("https://facebook.com/" + response.id!!.replace(token.id + "_", ""))
                    if (response.post_id!=null)
                        intent.data = Uri.parse("https://facebook.com/" + response.post_id!!.replace(token.id + "_", ""))

                    info.builder.setContentIntent(PendingIntent.getActivity(service, 0, intent, 0))

                    mNotifyManager.notify(info.id, info.builder.build())
                    tokens.remove(token)
                    startPosting(data, tokens)
                }


            }

            override fun onError(anError: ANError?) {

                var error: String
                try {
                    // Error code 0 has no server body, so the library's message is used. Otherwise
                    // the message is read from the JSON "error" object, and if that parsing fails
                    // the exception's message is used.
                    error = if (anError!!.errorCode == 0) {
                        anError.message.toString()
                    } else {
                        val response = JSONObject(anError.errorBody)
                        response.getJSONObject("error").getString("message")
                    }
                } catch (ex: Exception) {
                    error = ex.message!!
                }
                info.builder.setContentText(error).setProgress(0, 0, false)
                mNotifyManager.notify(info.id, info.builder.build())

                helper.insertTable(Errors(error, System.currentTimeMillis()))
                // A failed account does not stop the run; posting continues with the next token.
                tokens.remove(token)
                startPosting(data, tokens)
            }
        })
    }

    private fun parseFrom(from: String): String {
        return if (from == "T") "Twitter" else "Facebook"
    }

    /**
     * Each group is a '|'-separated list of page ids. Each id is looked up in the local database
     * and its name, token and id are decrypted with a key built from the user's uid and display
     * name. An id listed in more than one group yields one token per listing.
     */
    private fun fetchTokens(groups: ArrayList<String>): ArrayList<PostFragment.Token> {

        val encryption = Encryption("_*WISD" + auth.currentUser!!.uid + "OM**", auth.currentUser!!.displayName)
        val tokens = ArrayList<PostFragment.Token>()
        for (group in groups) {

            for (pageId in group.split("|")) {
                // The first matching row is used; an id whose page is no longer stored is skipped.
                val data = helper.whereOR(Dash.Data("a231dsassa213", pageId, "asd76", "asd56")).firstOrNull() as Dash.Data? ?: continue
                val name = encryption.decrypt(data.name).string()
                // The category is not encrypted and is used as-is as the "from" marker, where "T"
                // means Twitter.
                val from = data.category
                val token = encryption.decrypt(data.access_token).string()
                val id = encryption.decrypt(data.id).string()

                tokens.add(PostFragment.Token(name, from, token, id))

            }

        }
        return tokens
    }

    private fun ByteArray.string(): String {
        // Decodes the bytes with the platform's default charset.
        return String(this)
    }

    /**
     * Shows an ongoing notification with an indeterminate progress bar and returns its builder and
     * id, so the callbacks can update the same notification later.
     */
    fun showNotification(title: String, message: String): Info {
        mNotifyManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(service, "backgroundChannel")
        builder.setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
        builder.setProgress(100, 0, true)
        // A random id keeps each account's notification separate from the others.
        val id = Random().nextInt()
        mNotifyManager.notify(id, builder.build())
        return Info(builder, id)
    }

     /**
      * Pairs a notification builder with the id it was posted under.
      */
     class Info(var builder: NotificationCompat.Builder, var id: Int)
    /**
     * One error row for the local errors table, stamped with the time it was recorded.
     */
    class Errors(var message: String, var time: Long = System.currentTimeMillis())
}
