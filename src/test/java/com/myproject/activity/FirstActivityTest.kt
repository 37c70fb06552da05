/*
 * Robolectric tests that press FirstActivity's create button and check what follows. pickAndCrop
 * is the shared start: it grants the permissions, answers the chooser with a photo from makePhoto,
 * runs the crop stub on the crop intent and hands its result back. The server is the address in
 * the "mask.server" system property, which the CipherClient stub reads; fakeServer points that
 * property at a JDK HttpServer with a canned reply. The last test grants nothing and refuses every
 * permission through Dexter's activity.
 */
package com.myproject.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import com.commonlib.R
import com.commonlib.other.MyPreference
import com.myproject.makePhoto
import com.myproject.startMaskServer
import com.myproject.waitFor
import com.sun.net.httpserver.HttpServer
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import net.idik.lib.cipher.so.CipherClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FirstActivityTest {
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Taps create, picks the test's photo in the chooser and lets the crop screen crop it.
     */
    private fun pickAndCrop(): FirstActivity {
        // Granting these first lets the click start the chooser at once; the permission test
        // grants none and gets Dexter's activity instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.imgcreate).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1245, chooser.requestCode)
        val photo = makePhoto(File(activity.cacheDir, "photo.png"))
        // Answers the chooser as if the photo file had been picked, and the activity then starts
        // the crop request read next.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        // Emptied so that peekNextStartedActivity in the first test only sees what starts after
        // the crop, such as the preview.
        shadowOf(activity).clearNextStartedActivities()
        // The stub crops in onCreate and finishes, so its result code and intent are set once
        // setup returns.
        val cropScreen = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        shadowOf(activity).receiveResult(crop.intent, cropScreen.resultCode, cropScreen.resultIntent)
        return activity
    }

    /**
     * HttpURLConnection gives the 404 as a status rather than throwing; the stub server answers
     * 404 once removeMask has dropped the id.
     */
    private fun maskStatus(): Int {
        val url = CipherClient.getImagePath() + MyPreference.getAppPrefString("KEY_IMAGE_ID") + "/mask.png"
        return (URL(url).openConnection() as HttpURLConnection).responseCode
    }

    @Test
    fun createCutsThePersonOutAndOpensThePreview() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val server = startMaskServer()
        try {
            val activity = pickAndCrop()
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals(EmojiPreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

            val path = MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH")
            assertTrue(path, path.contains("/.AutoEmoji/") && path.endsWith(".png"))
            val cutout = BitmapFactory.decodeFile(path)
            val photo = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
            // Only widths are compared here; a cut-out shorter than 91 pixels fails through
            // getPixel at y 90 below.
            assertEquals(photo.width, cutout.width)
            // x and y take 25, 30, 35, 40, 45 and 50, so 36 points must match the photo exactly.
            for (x in 25 until 55 step 5) for (y in 25 until 55 step 5) {
                assertEquals(photo.getPixel(x, y), cutout.getPixel(x, y))
            }
            for (point in listOf(5 to 5, 70 to 50, 40 to 90)) {
                assertEquals(0, Color.alpha(cutout.getPixel(point.first, point.second)))
            }
            // removeMask made the server forget the photo and its mask
            waitFor { maskStatus() == 404 }
        } finally {
            server.destroy()
        }
    }

    /**
     * A server that answers every request with the reply, or, with none, a closed port.
     */
    private fun fakeServer(reply: String?): HttpServer {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            // Only reached with a reply set, since a null reply stops the server before any
            // request.
            it.sendResponseHeaders(200, reply!!.length.toLong())
            it.responseBody.write(reply.toByteArray())
            it.close()
        }
        server.start()
        // The CipherClient stub reads this property on every call, so the next request comes here.
        System.setProperty("mask.server", "http://localhost:${server.address.port}/")
        // Stopped at once, the port refuses connections, which is the failed-connection case.
        if (reply == null) server.stop(0)
        return server
    }

    @Test
    fun serverErrorsShowToastsAndTakeTheProgressDown() {
        // Maps the server reply to the expected latest toast. The null key is the closed port, and
        // a null value means no toast. The "no face" case expects the reply echoed with an empty
        // contentType.
        val replies = mapOf(
            null to "Something went wrong ! Try Again !",
            "{\"success\":false,\"errorMessage\":\"no face\"}" to
                "{\"success\":false,\"contentType\":\"\",\"errorMessage\":\"no face\"}",
            "null" to null,
            // upload and createMask succeed, but the mask is no image
            "{\"success\":true,\"userId\":\"7\"}" to "onLoadFailed"
        )
        for ((reply, toast) in replies) {
            val server = fakeServer(reply)
            try {
                pickAndCrop()
                waitFor { !ShadowDialog.getLatestDialog().isShowing }
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
            } finally {
                server.stop(0)
                // Reset so each case's check sees only its own toast, or none.
                ShadowToast.reset()
            }
        }
    }

    @Test
    fun permanentlyDeniedPermissionOpensTheAppSettings() {
        // Nothing is granted here, so the click leads to Dexter's permission activity rather than
        // the chooser.
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.imgcreate).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val dexter = Robolectric.buildActivity(
            Class.forName("com.karumi.dexter.DexterActivity") as Class<Activity>,
            shadowOf(activity).nextStartedActivity
        ).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission comes back
        // refused.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals("Please allow permission to continue app", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
    }
}
