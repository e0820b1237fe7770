/*
 * Signs the user in with Google through Firebase Auth, then opens Dash. onCreate prepares the
 * local tables and the Google client and signs out of Google; tapping l_google then starts the
 * Google sign-in flow. Its result comes back through onActivityResult into firebaseAuthWithGoogle.
 * That path and onStart both end in updateUI, which reads the user's pages document from the
 * server and fills the local Dash.Data table from it. If the user has no saved pages, updateUI
 * registers the user instead, and either way it then starts Dash and finishes this activity.
 */
package org.brinerio.pagesmanager

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.facebook.CallbackManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.Source

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    lateinit var callbackManager: CallbackManager

    // Only results with this request code are treated as Google sign-in; every result is still
    // forwarded to callbackManager.
    private val RC_SIGN_IN = 123
    lateinit var mGoogleSignInClient : GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        callbackManager = CallbackManager.Factory.create()
        helper.createTable(Groups("" , ""))
        helper.createTable(ServiceHandler.Errors("",23L))
        // Requesting the ID token with the web client id is needed because firebaseAuthWithGoogle
        // builds its credential from acct.idToken.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // The sign-out result is ignored; the callback is empty.
        Auth.GoogleSignInApi.signOut(mGoogleSignInClient.asGoogleApiClient()).setResultCallback {

        }
        l_google.setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    override fun onStart() {
        super.onStart()
        showProgress()
        // With no signed-in Firebase user, updateUI only dismisses the progress dialog and leaves
        // this screen showing.
        updateUI(auth.currentUser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; the catch
                // below only logs it, so no progress is shown.
                val account = task.getResult(ApiException::class.java)!!
                firebaseAuthWithGoogle(account)
                // This runs right after the Firebase sign-in is started, since that call completes
                // asynchronously.
                showProgress()
            } catch (e: ApiException) {
                Log.w("SIGN_FAILED", "Google sign in failed", e)
            }

        }

    }


    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("LOL", "firebaseAuthWithGoogle:" + acct.id!!)
        // Only the Google ID token is used; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d("LOL", "signInWithCredential:success")
                    val user = auth.currentUser
                    updateUI(user)
                } else {
                    Log.w("LOL", "signInWithCredential:failure", task.exception)
                    // Passing null makes updateUI dismiss the dialog and do nothing else.
                    updateUI(null)
                }
            }
    }

    // This is the shape of the pages document. Giving every field a default lets Kotlin generate
    // the no-argument constructor that Firestore's toObject needs.
    class Pages(var facebook: ArrayList<Dash.Data> = ArrayList() , var twitter : ArrayList<Dash.Data> = ArrayList())
    // The empty constructor lets Firestore build a User. The second constructor fills all three
    // lateinit fields before set serializes them.
    class User{
        lateinit var name : String
        lateinit var email : String
        lateinit var id : String
        constructor()
        constructor(name: String, email: String, id: String) {
            this.name = name
            this.email = email
            this.id = id
        }
    }
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            // The !! on displayName and email throws if the Firebase user lacks either one.
            val puser = User(user.displayName!! , user.email!! , user.uid)
            // Source.SERVER skips the local cache, so when offline the read fails and the toast
            // below is shown.
            db.collection("pages").document(user.uid).get(Source.SERVER)
                .addOnSuccessListener {
                    if (it.exists()) {
                        // Saved pages exist: restore them locally
                        helper.createTable(Dash.Data())
                        // The table is cleared before inserting, so it holds exactly the saved
                        // lists: first the facebook entries, then the twitter ones.
                        helper.removeAll(Dash.Data())
                        val data = it.toObject(Pages::class.java)
                        helper.insertAll(data!!.facebook)
                        helper.insertAll(data.twitter)
                        startActivity(Intent(this, Dash::class.java))
                        // finish removes this activity, so Back from Dash does not return to the
                        // sign-in screen.
                        finish()
                    } else {
                        // Nothing saved yet: register the user
                        db.collection("users").document(user.uid).set(puser)
                            .addOnSuccessListener {
                                dialog.dismiss()

                                helper.createTable(Dash.Data())
                                // A new user starts with an empty local pages table.
                                helper.removeAll(Dash.Data())

                                startActivity(Intent(this, Dash::class.java))
                                finish()
                            }.addOnFailureListener {
                                dialog.dismiss()
                                wisdom.toast(it.message)
                            }
                    }
                }.addOnFailureListener {
                    dialog.dismiss()

                    wisdom.toast("Check your internet connection !")

                }

        } else {
            dialog.dismiss()
        }

    }
}
