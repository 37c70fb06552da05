/*
 * Drives EraserActivity and its HoverView with generated touches on an 80 x 100 photo, and reads
 * results back through save(). The four tests cover brushing with undo, redo and Next, and a magic
 * pass rerun at new thresholds and then restored. They also cover mirroring, pan and zoom before a
 * brush dot with a new step dropping the redo list, and tool clicks before any image loads.
 */
package com.myproject.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.commonlib.R
import com.commonlib.other.MyPreference
import com.myproject.eraser.selffie.view.HoverView
import com.myproject.makePhoto
import com.myproject.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EraserActivityTest {
    /**
     * These are the colours makePhoto draws, so pixels of the saved cut-out can be compared with
     * them exactly.
     */
    private val left = Color.rgb(40, 160, 60)
    private val right = Color.rgb(50, 170, 70)
    private val red = Color.rgb(220, 30, 30)
    private lateinit var activity: EraserActivity
    private lateinit var hover: HoverView

    /**
     * Opens the editor on a photo with two close greens, left and right, and a red square in the
     * middle; the cut-out starts as the whole photo.
     */
    private fun open() {
        val file = makePhoto(File(RuntimeEnvironment.getApplication().cacheDir, "photo.png"), right)
        // Both keys point at one file, so the cut-out starts fully opaque and equal to the photo.
        MyPreference.writeSharedPreferences("KEY_IMAGE_PATH", file.path)
        MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", file.path)
        activity = Robolectric.buildActivity(EraserActivity::class.java).setup().get()
        // The hover view appears only after the images finish loading, so the test drives the
        // looper until it exists.
        waitFor { activity.mHoverView != null }
        hover = activity.mHoverView!!
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Sends a touch event; each pair of coordinates is a pointer, given in the scaled picture's pixels
     * as the picture first lies in the view.
     */
    private fun touch(action: Int, vararg xy: Float) {
        val count = xy.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) {
            MotionEvent.PointerCoords().apply {
                // Adds the centring offset that HoverView's matrix starts with, so (0, 0) is the
                // picture's top-left corner until it is panned or zoomed.
                x = xy[2 * it] + (activity.viewWidth - activity.bmWidth) / 2f
                y = xy[2 * it + 1] + (activity.viewHeight - activity.bmHeight) / 2f
            }
        }
        // dispatchTouchEvent routes the event through the view's normal path, so onTouchEvent
        // receives it as it would a real touch.
        hover.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun stroke(vararg xy: Float) {
        // A single pair gives a down and an up at the same spot, which paints one dot and records
        // one step.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1])
        for (i in 2 until xy.size step 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1])
        touch(MotionEvent.ACTION_UP, xy[xy.size - 2], xy[xy.size - 1])
    }

    /**
     * Each call writes a new PNG through HoverView.save and decodes it, so the result is a
     * snapshot taken at that moment.
     */
    private fun cutout(): Bitmap = BitmapFactory.decodeFile(hover.save())

    /**
     * A button counts as enabled only if it is both enabled and fully opaque.
     */
    private fun enabled(id: Int) = activity.findViewById<View>(id).let { it.isEnabled && it.alpha == 1f }

    private fun threshold(value: Int) {
        val seekBar = activity.findViewById<SeekBar>(R.id.magic_seekbar)
        seekBar.progress = value
        // Setting progress from code does not call onStopTrackingTouch, so the test calls the
        // listener itself, as lifting a finger off the bar would.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    @Test
    fun eraseRestoreUndoRedoAndNext() {
        open()
        // The photo is 80 wide and is shown at bmWidth, so picture column c sits at c * scale. Row
        // 50 crosses the red square.
        val scale = activity.bmWidth / 80f
        val y = 50 * scale
        click(R.id.eraseButton)
        // Erases along row 50 from column 20 to 60, across the red square.
        stroke(20 * scale, y, 60 * scale, y)
        click(R.id.unerase_sub_button)
        assertTrue(enabled(R.id.undoButton))
        assertFalse(enabled(R.id.redoButton))
        // A single restore dot at column 40 brings the red back there, while column 22 stays
        // erased.
        stroke(40 * scale, y)
        val edited = cutout()
        assertEquals(0, Color.alpha(edited.getPixel((22 * scale).toInt(), y.toInt())))
        assertEquals(red, edited.getPixel((40 * scale).toInt(), y.toInt()))

        click(R.id.undoButton)
        // Undo removes the restore dot, so column 40 is transparent again.
        assertEquals(0, Color.alpha(cutout().getPixel((40 * scale).toInt(), y.toInt())))
        assertTrue(enabled(R.id.undoButton))
        assertTrue(enabled(R.id.redoButton))
        click(R.id.redoButton)
        assertFalse(enabled(R.id.redoButton))

        click(R.id.nextButton)
        // Next saves the cut-out and finishes with RESULT_OK and the saved path, which must hold
        // the redone state.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = BitmapFactory.decodeFile(shadowOf(activity).resultIntent.getStringExtra("imagePath"))
        assertEquals(0, Color.alpha(saved.getPixel((22 * scale).toInt(), y.toInt())))
        assertEquals(red, saved.getPixel((40 * scale).toInt(), y.toInt()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun magicPassRerunsAtTheNewThresholdAndRestores() {
        open()
        val width = activity.bmWidth
        click(R.id.magicButton)
        assertEquals(HoverView.MAGIC_MODE, hover.mode)
        // The first pass at (2, 2) clears the left green but not the right, whose channels differ
        // from it by 10.
        touch(MotionEvent.ACTION_DOWN, 2f, 2f)
        val pass = cutout()
        assertEquals(0, Color.alpha(pass.getPixel(2, 2)))
        assertEquals(right, pass.getPixel(width - 2, 2))

        // At 20, differences of 10 pass, so the rerun also clears the right half. The red square,
        // 180 away in red, stays.
        threshold(20)
        val rerun = cutout()
        assertEquals(0, Color.alpha(rerun.getPixel(width - 2, 2)))
        assertEquals(red, rerun.getPixel(width / 2, activity.bmHeight / 2))
        // Back at 0 the right half returns, which shows each rerun starts from the state before
        // the pass.
        threshold(0)
        assertEquals(right, cutout().getPixel(width - 2, 2))
        // A single undo reaches the first step, so the three runs made only one step.
        hover.undo()
        assertEquals(left, cutout().getPixel(2, 2))
        assertFalse(hover.checkUndoEnable())

        hover.redo()
        // A new touch in restore mode starts a fresh pass that paints the photo back, refilling
        // (2, 2).
        click(R.id.magic_restore_button)
        touch(MotionEvent.ACTION_DOWN, 2f, 2f)
        assertEquals(left, cutout().getPixel(2, 2))
    }

    @Test
    fun mirrorZoomedBrushAndNewStepDroppingRedo() {
        open()
        val width = activity.bmWidth
        click(R.id.mirrorButton)
        val mirrored = cutout()
        // Mirroring swaps the halves, so the right-half green is now at the left edge.
        assertEquals(right, mirrored.getPixel(2, 2))
        assertEquals(left, mirrored.getPixel(width - 2, 2))

        // drag right by 10, then spread two fingers around (100, 100) to twice their distance
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 110f, 100f)
        touch(MotionEvent.ACTION_UP, 110f, 100f)
        touch(MotionEvent.ACTION_DOWN, 90f, 100f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90f, 100f, 110f, 100f)
        touch(MotionEvent.ACTION_MOVE, 80f, 100f, 120f, 100f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80f, 100f, 120f, 100f)
        // The gesture pans and zooms but adds no undo step.
        touch(MotionEvent.ACTION_UP, 80f, 100f)
        // picture point (30, 40) now lies at 2 * (30 + 10 - 100) + 100, 2 * (40 - 100) + 100
        click(R.id.eraseButton)
        stroke(-20f, -20f)
        val brushed = cutout()
        // (30, 40) was under the dot, while (30, 60) is 20 picture pixels below it and outside the
        // brush.
        assertEquals(0, Color.alpha(brushed.getPixel(30, 40)))
        assertEquals(255, Color.alpha(brushed.getPixel(30, 60)))

        hover.undo()
        assertTrue(hover.checkRedoEnable())
        stroke(-20f, -20f)
        // The new stroke drops the step that was undone just before it.
        assertFalse(hover.checkRedoEnable())
        hover.undo()
        hover.undo()
        // Two undos pass back over the stroke and the mirror, to the start with the left green at
        // the left edge.
        assertFalse(hover.checkUndoEnable())
        assertEquals(left, cutout().getPixel(2, 2))
    }

    @Test
    fun toolsDoNothingBeforeTheImagesLoad() {
        // No photo paths are written in this test, so every tool is clicked before any image has
        // loaded.
        activity = Robolectric.buildActivity(EraserActivity::class.java).setup().get()
        for (id in listOf(R.id.undoButton, R.id.redoButton, R.id.mirrorButton, R.id.positionButton,
                R.id.magic_restore_button, R.id.eraseButton, R.id.unerase_sub_button, R.id.magicButton)) click(id)
        threshold(10)
        click(R.id.nextButton)
        // The test passes only if no click above throws and Next sets a result without an
        // imagePath extra.
        assertEquals(null, shadowOf(activity).resultIntent.getStringExtra("imagePath"))
    }
}
