/*
 * Shows progress of a background posting job, whose state is kept in the host activity's shared
 * preferences, and offers links to error logs and logout. onCreateView inflates the layout, sets
 * the host's title and floating button, wires both clicks and subscribes to the host's
 * broadcaster. It then calls update once. update reads "remainingPost" to choose the finished or
 * running look, and parses "hang_on_txt" as "done/total" for the bar and label.
 */
package org.brinerio.pagesmanager.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.brinerio.Interfaces.BroadCast

import org.brinerio.pagesmanager.Dash
import org.brinerio.pagesmanager.ErrorLogs
import org.brinerio.pagesmanager.MainActivity
import org.brinerio.pagesmanager.R

class OthersFragment : Fragment() {
    lateinit var root: View
    lateinit var home: Dash
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_others, container, false)
        // The host activity must be Dash, or this cast throws ClassCastException.
        home = activity as Dash
        home.findViewById<TextView>(R.id._title).text = "Others"
        home.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        root.findViewById<LinearLayout>(R.id.err_logs).setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    startActivity(Intent(activity, ErrorLogs::class.java))
                }
            }
        )
        root.findViewById<LinearLayout>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Signing out happens before MainActivity starts, and finishing Dash keeps Back
                // from returning to the signed-in screens.
                FirebaseAuth.getInstance().signOut()
                val i = Intent (activity, MainActivity::class.java)
                startActivity(i)
                home.finish()
            }

        })
        // A listener is added each time the view is created, and only the exact text
        // "UPDATE_HANG_ON" triggers a refresh.
        home.wisdom.receiveBroadcast(object :BroadCast{
            override fun thingtoBroadCast(data: String) {
                if (data.equals("UPDATE_HANG_ON")){
                    update()
                }
            }

        })
        update()
        return root
    }

    private fun update() {

        // A missing key falls back to "", so both a missing and an empty value count as no posts
        // remaining.
        if (home.preferences.getString("remainingPost","") == ""){
            root.findViewById<TextView>(R.id.text_hang).setText("Operation Completed !")
            root.findViewById<ImageView>(R.id.progress).setImageResource(R.drawable.ic_check_circle_black_24dp)
            val rem = fetch(home.preferences.getString("hang_on_txt", "1/1")!!)
            val ls = rem.split("/")
            // Multiplying before dividing keeps integer division exact enough, so "3/4" gives
            // 300/4 = 75, while a total of 0 throws ArithmeticException.
            root.findViewById<ProgressBar>(R.id._progress).progress = ls[0].toInt() * 100 / ls[1].toInt()
            root.findViewById<TextView>(R.id.hang_on_text).setText("${ls[0]} of ${ls[1]} Done !")
        }else{
            // The animated GIF marks work still running, in place of the check icon.
            val glide =     Glide.with(home)
                .asGif()
                .load(R.drawable.progress)

            glide.into (root.findViewById<ImageView>(R.id.progress))
            val rem = fetch(home.preferences.getString("hang_on_txt", "1/1")!!)
            val ls = rem.split("/")
            root.findViewById<ProgressBar>(R.id._progress).setProgress( ls[0].toInt() * 100 / ls[1].toInt() )
            root.findViewById<TextView>(R.id.hang_on_text).setText("${ls[0]} of ${ls[1]} Done !")
        }

    }

    /**
     * A blank stored value becomes "1/1", so it reads as 100% done.
     */
    private fun fetch(hang_on_txt: String): String {
        return if (hang_on_txt == "") "1/1" else hang_on_txt
    }

    class Response(var id: String?, var post_id: String?, var error: String?)


}
