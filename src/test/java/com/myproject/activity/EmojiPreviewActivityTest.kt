/*
 * Checks EmojiPreviewActivity end to end. The stored cut-out must show, tapping an overlay row
 * must mark it and show its image, and only an OK eraser result with a path may change the cut-out
 * and the stored path. The test tells cut-outs apart by width alone.
 */
package com.myproject.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.commonlib.R
import com.commonlib.other.MyPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EmojiPreviewActivityTest {

    private fun save(name: String, width: Int): String {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        // Writes a blank PNG 10 pixels high whose width is the marker the test reads back.
        file.outputStream().use { Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /**
     * Throws ClassCastException if the view's drawable is not a BitmapDrawable.
     */
    private fun bitmap(activity: Activity, id: Int) = (activity.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    @Test
    fun showsCutoutWithTheTappedOverlayAndTheEditedCutout() {
        // This is written before the activity is built, since onCreate reads the path.
        // MyPreference is ready because Robolectric creates the manifest's application first.
        MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", save("cutout.png", 30))
        val activity = Robolectric.buildActivity(EmojiPreviewActivity::class.java).setup().get()
        assertEquals(30, bitmap(activity, R.id.imgCutout).width)

        val overlays = activity.findViewById<RecyclerView>(R.id.rvOverlays)
        fun row(position: Int) = overlays.findViewHolderForAdapterPosition(position)!!.itemView
        row(1).performClick()
        // Idling the main looper runs any work the click posted before the rows are inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(row(0).findViewById<View>(R.id.viewSelected).background)
        assertNotNull(row(1).findViewById<View>(R.id.viewSelected).background)
        // This pixel must come from overlay_2, the drawable at position 1.
        assertEquals(Color.rgb(30, 136, 229), bitmap(activity, R.id.imgOverlay).getPixel(24, 24))

        activity.findViewById<View>(R.id.txtEdit).performClick()
        val eraser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EraserActivity::class.java.name, eraser.intent.component!!.className)
        // A cancelled result must leave the 30-wide cut-out in place.
        shadowOf(activity).receiveResult(eraser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(30, bitmap(activity, R.id.imgCutout).width)
        val edited = save("edited.png", 40)
        shadowOf(activity).receiveResult(eraser.intent, Activity.RESULT_OK, Intent().putExtra("imagePath", edited))
        assertEquals(40, bitmap(activity, R.id.imgCutout).width)
        assertEquals(edited, MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))
    }
}
