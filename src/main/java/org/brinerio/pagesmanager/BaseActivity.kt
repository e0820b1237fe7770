/*
 * Base screen whose onCreate obtains Firebase auth, Firestore and storage handles, plus a local
 * SQLite helper and preferences both named after the app. It also builds an Encryption object for
 * the signed-in user. Subclasses must call super.onCreate before touching these lateinit fields.
 */
package org.brinerio.pagesmanager

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.brinerio.Encryption
import com.brinerio.Utils.Preferences
import com.brinerio.sqliteclosedhelper.SqliteAnnotations
import com.brinerio.sqliteclosedhelper.SqliteClosedHelper

open class BaseActivity : com.brinerio.Activities.BaseActivity() {

    lateinit var preferences: Preferences
    lateinit var db: FirebaseFirestore
    lateinit var storage: FirebaseStorage
    lateinit var auth: FirebaseAuth
    lateinit var dialog: Dialog
    lateinit var helper: SqliteClosedHelper
    lateinit var encryption: Encryption

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        helper = SqliteClosedHelper(this, getString(R.string.app_name))
        preferences = Preferences(this, getString(R.string.app_name), Context.MODE_PRIVATE)
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()

        // encryption is assigned only when a user is signed in; otherwise decrypt hits an
        // uninitialized lateinit and throws.
        if (auth.currentUser != null)
            encryption = Encryption("_*WISD${auth.currentUser!!.uid}OM**", auth.currentUser!!.displayName)
    }

    /**
     * Each call creates a new spinner dialog that an outside touch cannot cancel, and only the
     * latest one is kept in dialog.
     */
    fun showProgress() {
        dialog = Dialog(this)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(ProgressBar(this))
        dialog.show()


    }

    fun decrypt(text: String): String {
        return String(encryption.decrypt(text))
    }

    /**
     * Default arguments let allGroups pass an empty Groups instance to helper.getAll; name carries
     * the primary-key annotation.
     */
    class Groups(@field:SqliteAnnotations.Primary var name: String? = null, var data: String? = null)

    /**
     * A getter, so each access calls helper.getAll again.
     */
    val allGroups: ArrayList<Groups>
        get() =helper.getAll(Groups())
}
