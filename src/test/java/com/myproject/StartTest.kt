/*
 * Opens the app the way the launcher does. It resolves the MAIN and LAUNCHER intent for this
 * package through the package manager and runs the resulting activity through setup. It then
 * checks two views and renders the window to a PNG. The mask server runs for the whole test and is
 * destroyed in the finally block, even when an assertion fails.
 */
package com.myproject

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.commonlib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Job 1, and the README's start command: starts the mask server stand-in, opens the manifest's
 * launcher activity and writes its first screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensIntroScreen() {
        val server = startMaskServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
            assertEquals("com.myproject.activity.FirstActivity", launcher)
            // setup() runs create, start, post-create and resume, then makes the window visible,
            // so the views exist before the checks.
            val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<android.app.Activity>, launch).setup().get()

            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgcreate).visibility)
            // A child in the adView container shows that a banner view was added, as loadBannerAd
            // does.
            assertTrue(activity.findViewById<ViewGroup>(R.id.adView).childCount > 0)

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is relative to the working directory, so a target folder must already exist
            // there or opening the stream throws.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.destroy()
        }
    }
}
