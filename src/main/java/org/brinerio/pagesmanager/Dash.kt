/*
 * Runs the main dashboard screen: it starts the ad and Twitter SDKs, builds the bottom navigation,
 * and lets the user connect page accounts from a dialog opened by the floating button. A Facebook
 * login hands its token to handleFacebookAccessToken, which fetches the pages; a Twitter
 * authorization builds one entry directly. Both paths show the entries in the reused `dialog`,
 * refill updatabledata with hex-encoded encrypted copies, replace rows in the local helper store,
 * broadcast "REFRESH", and write the list under the user's document in the "pages" collection.
 * onActivityResult passes login results to both SDK clients, so onCreate must have assigned them
 * first.
 */
package org.brinerio.pagesmanager

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.bumptech.glide.Glide
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.brinerio.Encryption
import com.brinerio.sqliteclosedhelper.SqliteAnnotations
import kotlinx.android.synthetic.main.activity_dash.*
import kotlinx.android.synthetic.main.add_page.*
import kotlinx.android.synthetic.main.connected_lists.*

class Dash : BaseActivity() {

    // Turns encrypted bytes into a hex string through Encryption.bytesToHex, so the encrypted
    // fields can be stored as plain strings.
    private fun ByteArray.toHex(): String {
        return Encryption.bytesToHex(this)
    }


    // The no-argument constructor makes empty instances possible; this code uses them as templates
    // for helper.getAll and helper.delete. Reading a lateinit field that was never set throws
    // UninitializedPropertyAccessException.
    class Data() {
        constructor(
            access_token: String,
            id: String,
            name: String,
            category: String
        ) : this() {
            this.access_token = access_token
            this.id = id
            this.name = name
            this.category = category
        }


        /**
         * In stored rows this primary field holds hex ciphertext rather than the raw token; for
         * Twitter, the raw value is "token:secret".
         */
        @SqliteAnnotations.Primary
        lateinit var access_token: String
        lateinit var id: String
        lateinit var name: String
        /**
         * Twitter entries get "T". Facebook entries keep the category from the response. Local
         * deletes treat "T" and "I" as non-Facebook rows.
         */
        lateinit var category: String

    }

    lateinit var receiver: BroadcastReceiver
    lateinit var adManager: AdManager
    // Both connect flows clear and refill this list. The success callbacks below read the field
    // when they run.
    var updatabledata = arrayListOf<Data>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built from string resources and passed to TwitterConfig after setContentView.
        val authConfig = TwitterAuthConfig(
            getString(R.string.twitter_consumer_key),
            getString(R.string.twitter_consumer_secret)
        )


        adManager = AdManager(this)


        // The completion block uses adView, a view from activity_dash, which exists only once
        // setContentView below has run.
        MoPub.initializeSdk(
            this,
            SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build()
        ) {
            adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID")
            adView.loadAd()
        }

        // The interstitial is loaded only after initAd reports back.
        adManager.initAd {
            adManager.loadIntAd()
        }




        // Must come before the synthetic view references below (adView, user_pic, fab) and before
        // findNavController.
        setContentView(R.layout.activity_dash)
        val config = TwitterConfig.Builder(this)
            .twitterAuthConfig(authConfig)
            .build()
        // Must run before TwitterAuthClient is constructed on the next line, because that client
        // relies on the initialized Twitter instance.
        Twitter.initialize(config)

        twitterAuthClient = TwitterAuthClient()
        startService(Intent(this, Service::class.java))
        // The `!!` throws if no user is signed in, so this screen needs an authenticated user.
        Glide
            .with(this)
            .load(auth.currentUser!!.photoUrl)
            .circleCrop()
            .into(user_pic)


        navView = findViewById(R.id.nav_view)
        navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home,
                R.id.navigation_dashboard,
                R.id.navigation_notifications, R.id.navigation_others
            )
        )

        // The action bar is wired to the nav controller and then hidden, so destination titles go
        // nowhere visible.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        supportActionBar?.hide()
        // Created before any login button registers with it; onActivityResult forwards results to
        // this same instance.
        callbackManager = CallbackManager.Factory.create()
        fab.setOnClickListener {
            // Logging out first makes each press start a fresh Facebook login, so the page
            // permissions below are requested again.
            LoginManager.getInstance().logOut()
            // Inside this apply, `this` is the picker dialog built from add_page, while `dialog`
            // is the separate dialog that later shows progress and results.
            Dialog(this).apply {
                setContentView(R.layout.add_page)

                login_button.registerCallback(callbackManager, object :
                    FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        handleFacebookAccessToken(loginResult.accessToken)
                    }

                    // Cancel and error both close the progress dialog, and the user is told why.
                    override fun onCancel() {
                        dialog.dismiss()
                        wisdom.toast("Login Cancelled !")
                    }

                    override fun onError(error: FacebookException) {
                        dialog.dismiss()
                        wisdom.toast(error.message)
                    }


                })

                // The picker closes and progress shows before the Facebook login screen opens.
                login_button.setOnClickListener {
                    this.dismiss()
                    showProgress()
                }

                // Page-management permissions are needed for the pages request that
                // handleFacebookAccessToken makes with this token.
                login_button.setReadPermissions("manage_pages", "publish_pages")


                insta.setOnClickListener { wisdom.toast("Coming soon .") }

                blog.setOnClickListener { wisdom.toast("Coming soon .") }

                twitter.setOnClickListener {

                    // Cancels any earlier authorization left pending, so it does not block this
                    // new request.
                    twitterAuthClient.cancelAuthorize()

                    showProgress()
                    twitterAuthClient.authorize(this@Dash, object : Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>?) {
                            this@apply.dismiss()
                            dialog.dismiss()

                            // A single entry is built. For example, token "abc" and secret "xyz"
                            // give access_token "abc:xyz", with the numeric user id turned into a
                            // string.
                            result!!.data.apply {
                                val p = ArrayList<Data>().apply {
                                    add(
                                        Data(
                                            authToken.token + ":" + authToken.secret, userId.toString(), userName, "T"
                                        )
                                    )
                                }

                                // The shared dialog is dismissed and then reshown with the
                                // connected_lists layout, which swaps the progress view for the
                                // result list and its okay button.
                                dialog.dismiss()
                                dialog.setContentView(R.layout.connected_lists)
                                dialog.recycle.layoutManager = LinearLayoutManager(this@Dash)
                                val pageAdapter = PagesAdapter(p)
                                dialog.setCanceledOnTouchOutside(true)
                                dialog.recycle.adapter = pageAdapter
                                dialog.show()
                                dialog.okay.setOnClickListener { dialog.dismiss() }
                                // Token, id and name are each encrypted and hex-encoded. The
                                // category stays readable so local filtering by category still
                                // works.
                                updatabledata.clear()
                                p.forEach {
                                    updatabledata.add(
                                        Data(
                                            encryption.encrypt(it.access_token).toHex(),
                                            encryption.encrypt(it.id).toHex(),
                                            encryption.encrypt(it.name).toHex(),
                                            it.category
                                        )
                                    )
                                }
                                // Used only when the user's document does not exist yet; then the
                                // document is created with just the "twitter" key.
                                val hashMap = HashMap<String, ArrayList<Data>>()
                                    .apply { this["twitter"] = updatabledata }
                                db.collection("pages").document(auth.uid!!)
                                    .get().addOnSuccessListener {
                                        // A template whose only set field is category "T" goes to
                                        // helper.delete before the new Twitter rows are inserted.
                                        val d = Data().apply {
                                            category = "T"
                                        }
                                        helper.delete(d)
                                        helper.insertAll(updatabledata)
                                        // Listeners reload after the local store changes, before
                                        // the remote write finishes.
                                        wisdom.sendBroadcast("REFRESH")
                                        // An existing document gets only its "twitter" field
                                        // updated, so a stored "facebook" list is left alone.
                                        if (it.exists())
                                            it.reference.update("twitter", updatabledata)
                                                .addOnSuccessListener {

                                                }
                                        else it.reference.set(hashMap)
                                            .addOnSuccessListener {
                                                //uploaded new data
                                            }
                                    }
                            }
                        }

                        // The `!!` throws if the SDK passes a null exception.
                        override fun failure(exception: TwitterException?) {
                            dialog.dismiss()
                            wisdom.toast(exception!!.message)
                        }
                    })


                }
                show()
            }
        }


    }


    // Field names must match the response keys ("data", and in each item access_token, id, name,
    // category) so the parser can fill them.
    class PagesResponse(var data: ArrayList<Data>)

    // Requests the pages the user manages, using the user token; each returned page carries its
    // own access token.
    fun handleFacebookAccessToken(token: AccessToken) {
        AndroidNetworking.get("https://graph.facebook.com/me/accounts?type=pages&access_token=${token.token}")
            .build()
            .getAsObject(PagesResponse::class.java, object :
                ParsedRequestListener<PagesResponse> {
                override fun onResponse(response: PagesResponse?) {

                    dialog.dismiss()
                    dialog.setContentView(R.layout.connected_lists)
                    dialog.recycle.layoutManager = LinearLayoutManager(this@Dash)
                    // The `!!` throws if the parsed response is null.
                    val pageAdapter = PagesAdapter(response!!.data)
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.recycle.adapter = pageAdapter
                    dialog.show()
                    dialog.okay.setOnClickListener { dialog.dismiss() }
                    updatabledata.clear()
                    response.data.forEach {
                        updatabledata.add(
                            Data(
                                encryption.encrypt(it.access_token).toHex(),
                                encryption.encrypt(it.id).toHex(),
                                encryption.encrypt(it.name).toHex(),
                                it.category
                            )
                        )
                    }
                    val hashMap = HashMap<String, ArrayList<Data>>()
                        .apply { this["facebook"] = updatabledata }
                    db.collection("pages").document(auth.uid!!).get()
                        .addOnSuccessListener {
                            // Deletes every local row whose category is neither "T" nor "I". For
                            // example, rows with categories "T", "I" and "Community" leave only
                            // "Community" deleted. The new Facebook rows are inserted afterwards.
                            helper.getAll(Data())
                                .forEach {
                                    if (!(it.category.equals("T") || it.category.equals("I")))
                                        helper.delete(it)
                                }
                            helper.insertAll(updatabledata)
                            wisdom.sendBroadcast("REFRESH")
                            // Mirrors the Twitter path: an existing document gets only its
                            // "facebook" field updated; otherwise hashMap creates it.
                            if (it.exists())
                                it.reference.update("facebook", updatabledata)
                                    .addOnSuccessListener {

                                    }
                            else it.reference.set(hashMap)
                                .addOnSuccessListener {
                                    //uploaded new data
                                }
                        }


                }

                // Network or parse failures close the progress dialog and show the error message.
                override fun onError(anError: ANError) {
                    dialog.dismiss()
                    wisdom.toast(anError.message)
                }


            })
    }

    lateinit var callbackManager: CallbackManager
    private lateinit var twitterAuthClient: TwitterAuthClient
    lateinit var navController: NavController
    lateinit var navView: BottomNavigationView

    // Passes each result to both SDK clients so that whichever login started it can finish its
    // callback.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // twitterAuthClient must already be assigned in onCreate, or this throws.
        twitterAuthClient.onActivityResult(requestCode, resultCode, data)


    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy so it stops getting broadcasts
        // before teardown finishes. HomeFragment sets it, and only when its view was created.
        if (::receiver.isInitialized) unregisterReceiver(receiver)
        super.onDestroy()
    }


}
