/*
 * Screen that loads the stored error records through the inherited SQLite helper and lists them,
 * one row each, in a vertical RecyclerView.
 */
package org.brinerio.pagesmanager

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ErrorLogs : BaseActivity() {
    lateinit var lists: ArrayList<ServiceHandler.Errors>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_logs)

        lists = helper.getAll(ServiceHandler.Errors("ad", 1L))

        findViewById<RecyclerView>(R.id.recycle).adapter = ErrorAdapter(this)
        findViewById<RecyclerView>(R.id.recycle).layoutManager = LinearLayoutManager(this)
    }
}
