/*
 * Builds whichever activity the manifest marks as launcher and drains the main looper. It then
 * walks the view tree depth-first for visible text and draws the decor view into an ARGB bitmap
 * saved as PNG.
 */
package org.brinerio.pagesmanager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Not a test: `mvn test -Dtest=Start` starts the manifest's launcher activity as Android would,
 * prints the texts on its screen and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails when the manifest has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, launch).setup().get().window.decorView
        // Runs posted work so views filled in later are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        printTexts(screen)
        // A zero width or height here makes createBitmap throw.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // PNG ignores the quality 100; the path is relative to the working directory, whose target
        // folder must exist.
        FileOutputStream("target/start.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
