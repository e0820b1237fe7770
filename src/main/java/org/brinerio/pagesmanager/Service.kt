/*
 * Creates the notification channel before ServiceHandler runs, so its notifications have a channel
 * to go to; binding returns null, so the service is only used by starting it.
 */
package org.brinerio.pagesmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Background service started by Dash: runs the posting job (ServiceHandler) and owns the
 * "backgroundChannel" notification channel that its notifications are posted to.
 */
class Service : android.app.Service() {

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26; creating an existing id again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("backgroundChannel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        ServiceHandler(this).main()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
