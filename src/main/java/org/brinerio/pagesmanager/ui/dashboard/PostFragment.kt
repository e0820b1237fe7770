/*
 * Lets the user compose a post with text, an optional image, or both, and send it to one or more
 * chosen groups. Picking a photo opens a content chooser. The chosen image is compressed to JPEG
 * and uploaded to storage under the user's uid, and its download URL is kept in pictureLink. A
 * dialog builds checkboxes from the activity's group list, and the checked ones are kept in
 * groupsChosen. Posting turns the text, link and the checked boxes' tags into a Post, stores it as
 * JSON in preferences, and writes it to the pendingPost collection.
 */
package org.brinerio.pagesmanager.ui.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import java.io.ByteArrayOutputStream

import org.brinerio.pagesmanager.Dash
import org.brinerio.pagesmanager.R

class PostFragment : Fragment() {
    lateinit var root: View
    /**
     * Used by onActivityResult to tell the image-picker result apart from other results.
     */
    private val REQUEST_CODE = 1234
    lateinit var home: Dash
    /**
     * Rebuilt each time the group dialog is confirmed. Each box's tag holds its group's data,
     * which becomes the post's tokens.
     */
    var groupsChosen = arrayListOf<CheckBox>()
    /**
     * Empty until an upload succeeds and its download URL resolves. It is reset to empty once a
     * post is sent.
     */
    var pictureLink = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_posts, container, false)
        home = activity as Dash
        home.findViewById<TextView>(R.id._title).setText("Dashboard")
        // Only hides the preview and restores the label. pictureLink is left as it is.
        root.findViewById<ImageView>(R.id.close_preview).setOnClickListener {
            root.findViewById<RelativeLayout>(R.id.preview_layout).visibility = View.GONE
            root.findViewById<TextView>(R.id.photo_pic).setText("Add Photo")
        }
        val fab = home.findViewById<FloatingActionButton>(R.id.fab)
        fab.visibility = View.VISIBLE
        root.findViewById<LinearLayout>(R.id.add_photo).setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select a Picture"), REQUEST_CODE)
            // The progress shown here is ended in onActivityResult, either after the upload
            // finishes or at once if the picker is cancelled.
            home.showProgress()
        }
        root.findViewById<LinearLayout>(R.id.choose_group).setOnClickListener {
            // Reuses the group-creation layout: the title is retitled, the name field is hidden
            // and the button is relabelled "Choose".
            val dialog = Dialog(requireActivity())
            dialog.setContentView(R.layout.create_group)
            dialog.run {
                findViewById<TextView>(R.id.title).setText("Choose Group")
                findViewById<EditText>(R.id.g_name).visibility = View.GONE
                val allGroups = home.allGroups
                val boxes = arrayListOf<CheckBox>()
                // Boxes are made fresh on each opening, so earlier choices are not shown as
                // checked.
                allGroups.forEach {
                    val box = CheckBox(home)
                    box.text = it.name
                    box.tag = it.data
                    boxes.add(box)
                    findViewById<LinearLayout>(R.id.linearlayout).addView(box)
                }
                findViewById<Button>(R.id.create).setOnClickListener {
                    try {
                        groupsChosen.clear()
                        var s = ""
                        boxes.forEach {
                            if (it.isChecked) {
                                // Each checked name is added with a trailing comma. For example,
                                // checking A and B gives "A,B,", and the substring below cuts it
                                // to "A,B".
                                s = "$s${it.text},"
                                groupsChosen.add(it)
                            }
                        }
                        // Throws when nothing is checked, which falls back to the default label
                        root.findViewById<TextView>(R.id.choose_text)
                            .setText(Html.fromHtml("<font color='#008577'>Choosen Groups : ${s.substring(0,s.length-1)}"))
                    } catch (err: Exception) {
                        groupsChosen.clear()
                        root.findViewById<TextView>(R.id.choose_text).setText("Choose a group")
                    }
                    dialog.dismiss()
                }
                findViewById<Button>(R.id.create).setText("Choose")
                show()
            }
        }
        root.findViewById<Button>(R.id.post).setOnClickListener {
            // A post needs at least non-blank text or an uploaded picture.
            if (pictureLink.trim().isEmpty() && root.findViewById<EditText>(R.id.post_txt).text.trim()
                    .isEmpty()
            ) {
                home.wisdom.toast("Either post something or post a picture !")
                return@setOnClickListener
            }
            if (groupsChosen.isEmpty()) {
                home.wisdom.toast("You need to choose a group first !")
            } else {
                // The text and link are copied before the fields are cleared. The inputs are
                // emptied before the write's result is known.
                val text = root.findViewById<EditText>(R.id.post_txt).text.toString()
                val link = pictureLink
                root.findViewById<EditText>(R.id.post_txt).setText("")
                pictureLink = ""
                val tokens = arrayListOf<String>()
                groupsChosen.forEach {
                    // Each token is the string form of a chosen box's tag, which is its group's
                    // data.
                    tokens.add(it.tag.toString())
                }
                home.showProgress()
                val post=Post(text,link,tokens)
                // The same JSON is saved under "remainingPost" before the database write starts.
                home.preferences.putString("remainingPost",Gson().toJson(post)).apply()
                val data=hashMapOf("data" to Gson().toJson(post))
                // The document id is the user's uid, so set replaces any earlier pending post by
                // that user.
                home.db
                    .collection("pendingPost")
                    .document(home.auth.currentUser!!.uid)
                    .set(data)
                    .addOnSuccessListener {
                        home.wisdom.toast("Updating post !")
                        home.navController.navigate(R.id.navigation_others)
                        home.dialog.dismiss()
                        home.adManager.showAd()
                        // The next ad is loaded 7000 ms after the current one is shown.
                        Handler().postDelayed({
                            home.adManager.loadIntAd()
                        },7000)
                    }
                    .addOnFailureListener {
                        home.dialog.dismiss()
                        home.wisdom.toast(it.message)
                    }

            }
        }
        return root
    }


    /**
     * Handles only REQUEST_CODE. It decodes the picked image, uploads it as a full-quality JPEG,
     * then resolves the download URL before showing the preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val selectedImageBitmap =
                    MediaStore.Images.Media.getBitmap(home.contentResolver, data.data)

                val baos = ByteArrayOutputStream()
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val imageData = baos.toByteArray()
                // The storage path is just the uid, so each upload replaces that user's previous
                // image.
                val storageRef = home.storage.reference.child(home.auth.currentUser!!.uid)
                val uploadTask = storageRef.putBytes(imageData)
                uploadTask.addOnCompleteListener {
                    home.dialog.dismiss()
                    if (it.isSuccessful) {
                        // Getting the URL is a second async step. pictureLink and the preview
                        // change only when it succeeds.
                        val url = it.result!!.metadata!!.reference!!.downloadUrl
                        url.addOnSuccessListener {
                            pictureLink = it.toString()
                            root.findViewById<ImageView>(R.id.preview)
                                .setImageBitmap(selectedImageBitmap)
                            root.findViewById<RelativeLayout>(R.id.preview_layout).visibility =
                                View.VISIBLE
                            root.findViewById<TextView>(R.id.photo_pic).setText(
                                Html.fromHtml(
                                    "<font color='#008577'>Image Selected</font>"
                                )
                            )
                        }
                    } else {
                        home.wisdom.toast(it.exception!!.message)
                    }
                }
            } else {
                // A cancelled pick, or one with no data, only ends the progress.
                home.dialog.dismiss()
            }
        }
    }

    /**
     * Serialized with Gson, so these property names become the JSON keys stored in preferences and
     * in the "data" field.
     */
    class Post(var text: String, var pic: String, var tokens: ArrayList<String>)
    class Token(var name: String, var from: String, var token: String, var id: String)

    class PAGES(var data: ArrayList<Dash.Data>)
}
