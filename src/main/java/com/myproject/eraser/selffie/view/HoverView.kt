/*
 * Keeps two bitmaps in one picture space: the photo, used as the colour source, and a mutable copy
 * of the cut-out that every tool edits. A matrix places that space in the view, and touches are
 * mapped back through its inverse, so brush and fill positions are in picture pixels whatever the
 * pan and zoom. Each edit ends by pushing an immutable copy of the cut-out and the mirror flag
 * onto steps. Undo and redo move current along that list and rebuild the working bitmap from the
 * chosen entry. Callers pick the tool with switchMode and set the brush size and threshold through
 * the setters.
 */
package com.myproject.eraser.selffie.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.myproject.FileUtil
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The eraser editor: draws the cut-out centred in the view, over the activity's background. In
 * MOVING_MODE one finger drags the picture and two zoom it; the brushes erase the cut-out or paint
 * the photo back into it; the magic modes do the same to the connected region around a touched point
 * whose photo colours lie within the threshold of that point's colour. Every finished stroke, magic
 * pass and mirror is one undo step.
 */
@SuppressLint("ViewConstructor")
class HoverView(
    context: Context,
    photo: Bitmap,
    bmWidth: Int,
    bmHeight: Int,
    viewWidth: Int,
    viewHeight: Int,
    cutout: Bitmap
) : View(context) {

    /**
     * The cut-out as it was after a step, and whether the picture was mirrored then.
     */
    private class Step(val bitmap: Bitmap, val mirrored: Boolean)

    var mode = MOVING_MODE
        private set
    private var source = photo
    /**
     * The copy is mutable ARGB_8888, so bitmapCanvas can draw into it while the caller's cut-out
     * is left untouched.
     */
    private var bitmap = cutout.copy(Bitmap.Config.ARGB_8888, true)
    private var bitmapCanvas = Canvas(bitmap)
    private var mirrored = false
    /**
     * Step 0 holds the starting cut-out, so undo stays disabled until the first edit.
     */
    private val steps = mutableListOf(Step(bitmap.copy(Bitmap.Config.ARGB_8888, false), false))
    /**
     * The index into steps of the state now shown. Any entries after it form the redo list.
     */
    private var current = 0
    private val pictureMatrix = Matrix()
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG)
    private var eraseOffset = 0
    private var magicThreshold = 0
    private var magicPoint: FloatArray? = null
    // The step that the last magic pass made, which a rerun replaces; -1 once another step follows.
    private var magicStep = -1
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f

    init {
        // Centres the picture in the view. For example, a 1080-wide view and an 800-wide picture
        // give an x offset of 140.
        pictureMatrix.setTranslate((viewWidth - bmWidth) / 2f, (viewHeight - bmHeight) / 2f)
        brush.style = Paint.Style.STROKE
        brush.strokeCap = Paint.Cap.ROUND
        brush.strokeJoin = Paint.Join.ROUND
    }

    fun switchMode(mode: Int) {
        this.mode = mode
    }

    fun setEraseOffset(offset: Int) {
        eraseOffset = offset
    }

    fun setMagicThreshold(threshold: Int) {
        magicThreshold = threshold
    }

    fun invalidateView() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, pictureMatrix, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (mode) {
            MOVING_MODE -> move(event)
            ERASE_MODE, UNERASE_MODE -> paint(event)
            else -> if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                magicPoint = toPicture(event.x, event.y)
                // A touch starts a new pass, so clearing magicStep makes magic add a step instead
                // of replacing the previous pass.
                magicStep = -1
                magic(mode == MAGIC_MODE_RESTORE)
            }
        }
        // Every event triggers a redraw and is consumed, so the view keeps receiving the rest of
        // the gesture.
        invalidate()
        return true
    }

    /**
     * Drags by the move of the fingers' centre and zooms by the change of their spread around it.
     */
    private fun move(event: MotionEvent) {
        // On ACTION_POINTER_UP the lifting finger is still in the event. Leaving it out gives the
        // centre and spread of the fingers that stay, so the next move does not jump.
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        val pointers = (0 until event.pointerCount).filter { it != lifted }
        val x = pointers.map { event.getX(it) }.average().toFloat()
        val y = pointers.map { event.getY(it) }.average().toFloat()
        val span = pointers.map { hypot(event.getX(it) - x, event.getY(it) - y) }.average().toFloat()
        // Only a move changes the matrix; down, pointer down and pointer up just record the new
        // centre and spread. Fingers at x 90 and 110 have centre 100 and spread 10. Moving them to
        // 80 and 120 keeps the centre and doubles the spread, which scales by 2 around (100, 100).
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            pictureMatrix.postTranslate(x - lastX, y - lastY)
            // With one finger the spread is 0, so only the drag applies.
            if (span > 0 && lastSpan > 0) pictureMatrix.postScale(span / lastSpan, span / lastSpan, x, y)
        }
        lastX = x
        lastY = y
        lastSpan = span
    }

    /**
     * The erase brush clears the cut-out; the restore brush paints the photo back into it.
     */
    private fun paint(event: MotionEvent) {
        val point = toPicture(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The offset is a radius in view pixels, and mapping it through the inverse matrix
                // keeps the on-screen size fixed. At zoom 2, an offset of 10 gives a stroke 10
                // picture pixels wide.
                brush.strokeWidth = 2 * inverse().mapRadius(eraseOffset.toFloat())
                if (mode == ERASE_MODE) {
                    brush.shader = null
                    brush.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                } else {
                    // The unshifted shader reads the photo at the same picture coordinates being
                    // painted. SRC then replaces the cut-out pixel with that photo pixel, alpha
                    // included.
                    brush.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    brush.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                }
                bitmapCanvas.drawPoint(point[0], point[1], brush)
            }
            MotionEvent.ACTION_MOVE -> bitmapCanvas.drawLine(lastX, lastY, point[0], point[1], brush)
            // A step is recorded only when the finger lifts, so undo removes a whole stroke at
            // once.
            MotionEvent.ACTION_UP -> addStep()
        }
        // lastX and lastY hold picture pixels here but view pixels in move. Every gesture sets
        // them on its down event before using them.
        lastX = point[0]
        lastY = point[1]
    }

    fun magicEraseBitmap() {
        magic(false)
    }

    fun magicRestoreBitmap() {
        magic(true)
    }

    /**
     * Clears, or restores from the photo, the connected region around the last magic point whose
     * photo colours differ from that point's by at most the threshold in every channel. A rerun
     * replaces the last pass while it is still the newest step.
     */
    private fun magic(restore: Boolean) {
        val point = magicPoint ?: return
        val width = source.width
        val x = point[0].toInt()
        val y = point[1].toInt()
        if (x !in 0 until width || y !in 0 until source.height) return
        // This is true when the newest step is this pass's own result.
        val replace = magicStep == current
        // current is at least 1 here, because the pass being replaced added a step. Going back to
        // the state before it makes the rerun start from there.
        if (replace) apply(steps[current - 1])
        // Both bitmaps are read using the photo's width, height and row stride.
        val colors = IntArray(width * source.height)
        source.getPixels(colors, 0, width, 0, 0, width, source.height)
        val pixels = IntArray(colors.size)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, source.height)
        val seed = colors[y * width + x]
        val seen = BooleanArray(colors.size)
        // Each pixel is marked seen before it is pushed, so it enters the stack at most once. That
        // means one slot per pixel is always enough.
        val stack = IntArray(colors.size)
        var size = 0
        stack[size++] = y * width + x
        seen[y * width + x] = true
        fun push(next: Int) {
            if (!seen[next] && similar(colors[next], seed)) {
                seen[next] = true
                stack[size++] = next
            }
        }
        while (size > 0) {
            val i = stack[--size]
            // Restore copies the photo pixel; erase writes 0, which is fully transparent.
            pixels[i] = if (restore) colors[i] else 0
            // The column tests keep left and right neighbours on the same row instead of wrapping
            // to the other end of the row.
            if (i % width > 0) push(i - 1)
            if (i % width < width - 1) push(i + 1)
            if (i >= width) push(i - width)
            if (i + width < colors.size) push(i + width)
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, source.height)
        // A rerun overwrites its step in place, so any number of threshold changes stay one undo
        // step.
        if (replace) {
            steps[current] = Step(bitmap.copy(Bitmap.Config.ARGB_8888, false), mirrored)
        } else {
            addStep()
        }
        // This is set after addStep, which clears it, so the next magicEraseBitmap or
        // magicRestoreBitmap call reruns this pass.
        magicStep = current
    }

    private fun similar(color: Int, seed: Int): Boolean {
        // Compares blue, green, red and alpha in turn. Greens (40, 160, 60) and (50, 170, 70)
        // differ by 10 in each channel, so they match at threshold 20 but not at 0. Red (220, 30,
        // 30) differs from them by 180 in red.
        return (0..24 step 8).all { abs((color shr it and 0xFF) - (seed shr it and 0xFF)) <= magicThreshold }
    }

    fun mirrorImage() {
        bitmap = flip(bitmap)
        // The canvas must follow the new bitmap, or brushes would keep drawing into the old one.
        bitmapCanvas = Canvas(bitmap)
        // The photo is flipped as well, so restore and magic still read the colour under each
        // cut-out pixel.
        source = flip(source)
        mirrored = !mirrored
        addStep()
        invalidate()
    }

    private fun flip(image: Bitmap): Bitmap {
        val flipped = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix()
        // Scaling x by -1 around the centre sends column x to width - x, so the left edge lands on
        // the right.
        matrix.setScale(-1f, 1f, image.width / 2f, 0f)
        Canvas(flipped).drawBitmap(image, matrix, null)
        return flipped
    }

    /**
     * A new step drops the steps that could be redone.
     */
    private fun addStep() {
        // For example, with five steps and current at 2 after two undos, steps 3 and 4 are dropped
        // and the new state becomes step 3.
        while (steps.size > current + 1) steps.removeAt(steps.size - 1)
        steps.add(Step(bitmap.copy(Bitmap.Config.ARGB_8888, false), mirrored))
        current++
        magicStep = -1
    }

    private fun apply(step: Step) {
        // Steps hold immutable copies, so a fresh mutable copy keeps the stored state unchanged by
        // later edits.
        bitmap = step.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        bitmapCanvas = Canvas(bitmap)
        // Brings the photo to the step's mirror state, so it stays aligned with the restored
        // cut-out.
        if (step.mirrored != mirrored) {
            source = flip(source)
            mirrored = step.mirrored
        }
    }

    fun checkUndoEnable(): Boolean = current > 0

    fun checkRedoEnable(): Boolean = current < steps.size - 1

    fun undo() {
        if (checkUndoEnable()) apply(steps[--current])
        invalidate()
    }

    fun redo() {
        if (checkRedoEnable()) apply(steps[++current])
        invalidate()
    }

    /**
     * Writes the edited cut-out as a PNG and returns its path.
     */
    fun save(): String {
        // Each call creates a new file, so a save never overwrites an earlier one.
        val file = FileUtil.getNewFilePng(context, ".AutoEmoji")
        FileUtil.saveImageToGalleryPng(file, bitmap)
        return file.absolutePath
    }

    private fun inverse(): Matrix {
        val inverse = Matrix()
        pictureMatrix.invert(inverse)
        return inverse
    }

    /**
     * Maps a view point to picture pixels by undoing the current pan and zoom.
     */
    private fun toPicture(x: Float, y: Float): FloatArray {
        val point = floatArrayOf(x, y)
        inverse().mapPoints(point)
        return point
    }

    companion object {
        const val MOVING_MODE = 0
        const val ERASE_MODE = 1
        const val UNERASE_MODE = 2
        const val MAGIC_MODE = 3
        const val MAGIC_MODE_RESTORE = 4
    }
}
