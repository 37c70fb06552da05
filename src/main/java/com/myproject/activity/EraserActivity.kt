/*
 * Lets the user erase and restore parts of a picture, loading the picture and its mask from paths
 * saved in app preferences and handing the result back to the caller. Both bitmaps are loaded one
 * after the other, scaled to one size that fits between the top and bottom bars, and passed to a
 * new HoverView, which is then added to the main layout. Until then mHoverView is null, so the
 * tool buttons and seek bars do nothing to the image. Each tool click switches the HoverView mode,
 * highlights one tool, shows or hides its option panel and refreshes the undo and redo buttons.
 * The next button returns the saved image path as the activity result.
 */
package com.myproject.activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.commonlib.R
import com.commonlib.other.ImmersiveAppCompatActivity
import com.commonlib.other.MyPreference
import com.myproject.eraser.selffie.view.HoverView

class EraserActivity : ImmersiveAppCompatActivity(), View.OnClickListener {

    /**
     * Layout sizes in pixels, set only once both bitmaps have loaded; they are zero until then.
     */
    var viewWidth: Int = 0
    var viewHeight: Int = 0
    var actionBarHeight: Int = 0
    var bmWidth: Int = 0
    var bmHeight: Int = 0
    /**
     * Screen density as a multiplier, used to turn the fixed bar heights in dp into pixels.
     */
    var mDensity: Double = 0.0
    /**
     * Height divided by width for the bitmap and for the free area; comparing them decides which
     * side fills the area.
     */
    var bmRatio: Double = 0.0
    var viewRatio: Double = 0.0
    /**
     * Null until both images have loaded, so every use below goes through a safe call.
     */
    var mHoverView: HoverView? = null
    /**
     * Background step from 0 to 2, moved on by the color button and wrapping through modulo 3.
     */
    var currentColor = 0
    var bottombarHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eraser)

        // Asks for storage write permission on API 23 and later; the request does not block, and
        // loading carries on whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }

        findViewById<ImageView>(R.id.imgclose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        findViewById<LinearLayout>(R.id.unerase_sub_button).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.eraseButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.magicButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.mirrorButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.positionButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.magic_restore_button).setOnClickListener(this)
        findViewById<ImageView>(R.id.nextButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.colorButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.undoButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.redoButton).setOnClickListener(this)

        // Eraser size is sent on every progress change, including changes made in code; before the
        // view exists, the safe call ignores it.
        findViewById<SeekBar>(R.id.seekerasesize).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mHoverView?.setEraseOffset(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        // The magic threshold is applied only when the user lets go of the thumb, not while
        // dragging.
        findViewById<SeekBar>(R.id.magic_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mHoverView?.setMagicThreshold(seekBar.progress)
                // Runs the magic erase or magic restore for the current mode; in any other mode
                // only the threshold is stored.
                if (mHoverView?.mode == HoverView.MAGIC_MODE) {
                    mHoverView!!.magicEraseBitmap()
                } else if (mHoverView?.mode == HoverView.MAGIC_MODE_RESTORE) {
                    mHoverView!!.magicRestoreBitmap()
                }

                // Redraws the view so the result of the magic step shows at once.
                mHoverView?.invalidateView()
            }
        })

        // The mask is requested only inside the main image callback, so both bitmaps are ready
        // before the view is built.
        Glide.with(this)
                .asBitmap()
                .load(MyPreference.getAppPrefString("KEY_IMAGE_PATH", ""))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(mainImage: Bitmap, transition: Transition<in Bitmap>?) {
                        Glide.with(this@EraserActivity)
                                .asBitmap()
                                .load(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH", ""))
                                .into(object : CustomTarget<Bitmap>() {
                                    override fun onResourceReady(maskImage: Bitmap, transition: Transition<in Bitmap>?) {

                                        // Fit the image into the area left between the top and bottom bars
                                        mDensity = resources.displayMetrics.density.toDouble()
                                        // The bars are 110dp and 60dp. On a 1080x2340 screen at
                                        // density 3, that is 330 and 180 pixels, which leaves a
                                        // 1080x1830 free area.
                                        actionBarHeight = (110 * mDensity).toInt()
                                        bottombarHeight = (60 * mDensity).toInt()
                                        viewWidth = resources.displayMetrics.widthPixels
                                        viewHeight = resources.displayMetrics.heightPixels - actionBarHeight - bottombarHeight
                                        // Same example: viewRatio is 1830 / 1080 = 1.69. A
                                        // 1000x1500 image has a bmRatio of 1.5, which is smaller,
                                        // so its width fills the area: 1080 wide by 1080 * 1.5 =
                                        // 1620 high.
                                        viewRatio = viewHeight / viewWidth.toDouble()
                                        bmRatio = mainImage.height / mainImage.width.toDouble()
                                        // When the image is relatively wider than the area, its
                                        // width fills the area; otherwise its height fills the
                                        // area and its width is scaled to keep the aspect ratio.
                                        if (bmRatio < viewRatio) {
                                            bmWidth = viewWidth
                                            bmHeight = (viewWidth * (mainImage.height / mainImage.width.toDouble())).toInt()
                                        } else {
                                            bmHeight = viewHeight
                                            bmWidth = (viewHeight * (mainImage.width / mainImage.height.toDouble())).toInt()
                                        }
                                        val bitmap = Bitmap.createScaledBitmap(mainImage, bmWidth, bmHeight, false)
                                        // The mask is scaled to exactly the same size as the
                                        // image, whatever its own aspect ratio, so that each mask
                                        // pixel lines up with an image pixel.
                                        val bitmapMask = Bitmap.createScaledBitmap(maskImage, bmWidth, bmHeight, false)
                                        // The view gets both the bitmap size and the larger area
                                        // size, so the bitmap can sit inside a view that covers
                                        // the whole free area.
                                        mHoverView = HoverView(this@EraserActivity,bitmap,bmWidth,bmHeight,viewWidth,viewHeight,bitmapMask)
                                        // Starts the eraser offset at 30 directly; this value does
                                        // not come from the seek bar.
                                        mHoverView?.setEraseOffset(30)
                                        mHoverView?.layoutParams = ViewGroup.LayoutParams(viewWidth, viewHeight)
                                        findViewById<RelativeLayout>(R.id.mainLayout).addView(mHoverView)
                                        resetToolColors()
                                        // This must come after mHoverView is assigned and added,
                                        // so that the click's updateUndoButton sees its undo
                                        // state. The click also starts the editor in moving mode
                                        // with the position tab highlighted.
                                        findViewById<LinearLayout>(R.id.positionButton).performClick()
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {
                                    }

                                })
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                })

    }

    /**
     * Puts the magic threshold back to 0 on the bar and on the view. Setting progress in code does
     * not fire onStopTrackingTouch, so no magic step runs here.
     */
    fun resetSeekBar() {
        findViewById<SeekBar>(R.id.magic_seekbar).progress = 0
        mHoverView?.setMagicThreshold(0)
    }

    /**
     * 0 shows the bg drawable, 1 white and 2 black, and each step also gives the color button its
     * own drawable. Any other value is still stored in currentColor but leaves both views
     * unchanged.
     */
    fun setBackGroundColor(color: Int) {
        when (color) {
            0 -> {
                findViewById<RelativeLayout>(R.id.mainLayout).setBackgroundResource(R.drawable.bg)
                findViewById<ImageView>(R.id.colorButton).setBackgroundResource(R.drawable.white_drawable)
            }
            1 -> {
                findViewById<RelativeLayout>(R.id.mainLayout).setBackgroundColor(Color.WHITE)
                findViewById<ImageView>(R.id.colorButton).setBackgroundResource(R.drawable.black_drawable)
            }
            2 -> {
                findViewById<RelativeLayout>(R.id.mainLayout).setBackgroundColor(Color.BLACK)
                findViewById<ImageView>(R.id.colorButton).setBackgroundResource(R.drawable.transparent_drawable)
            }
        }
        currentColor = color
    }

    /**
     * Enables the undo button at full opacity when the view reports undo is possible. Otherwise,
     * and while the view is null, the button is disabled and dimmed to 0.3.
     */
    fun updateUndoButton() {
        if (mHoverView?.checkUndoEnable() == true) {
            findViewById<ImageView>(R.id.undoButton).setEnabled(true)
            findViewById<ImageView>(R.id.undoButton).setAlpha(1.0f)
        } else {
            findViewById<ImageView>(R.id.undoButton).setEnabled(false)
            findViewById<ImageView>(R.id.undoButton).setAlpha(0.3f)
        }

    }

    /**
     * Same rule as updateUndoButton, for the redo button and checkRedoEnable.
     */
    fun updateRedoButton() {
        if (mHoverView?.checkRedoEnable() == true) {
            findViewById<ImageView>(R.id.redoButton).setEnabled(true)
            findViewById<ImageView>(R.id.redoButton).setAlpha(1.0f)
        } else {
            findViewById<ImageView>(R.id.redoButton).setEnabled(false)
            findViewById<ImageView>(R.id.redoButton).setAlpha(0.3f)
        }
    }

    /**
     * Handles every tool button except close. Undo and redo are refreshed first, from the state
     * before this click's action, so for tools like mirror the buttons show that earlier state.
     */
    override fun onClick(v: View) {
        updateUndoButton()
        updateRedoButton()
        when (v.id) {

            R.id.undoButton -> {

                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE

                // Undo and redo both close the two option panels, then re-check both buttons after
                // the step, since one step can change either state.
                mHoverView?.undo()
                if (mHoverView?.checkUndoEnable() == true) {
                    findViewById<ImageView>(R.id.undoButton).isEnabled = true
                    findViewById<ImageView>(R.id.undoButton).alpha = 1.0f
                } else {
                    findViewById<ImageView>(R.id.undoButton).isEnabled = false
                    findViewById<ImageView>(R.id.undoButton).alpha = 0.3f
                }
                updateRedoButton()
            }

            R.id.redoButton -> {
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                mHoverView?.redo()
                updateUndoButton()
                updateRedoButton()
            }


            R.id.mirrorButton-> {
                setSelectedItem(R.id.imgflip, R.id.txtflip)
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                mHoverView?.mirrorImage()
            }

            // Moving mode closes both option panels and has no panel of its own.
            R.id.positionButton-> {
                setSelectedItem(R.id.imgposition, R.id.txtposition)
                mHoverView?.switchMode(HoverView.MOVING_MODE)
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
            }

            R.id.magicButton-> {
                setSelectedItem(R.id.imgmagic, R.id.txtmagic)
                mHoverView?.switchMode(HoverView.MAGIC_MODE)

                // The magic panel opens or closes on each tap, whatever the mode was. The
                // threshold is then reset, so a new magic session starts from 0.
                if (findViewById<RelativeLayout>(R.id.magicWand_layout).visibility == View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.magicWand_layout).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.magicWand_layout).visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.eraser_layout).visibility = View.GONE
                resetSeekBar()
            }

            // Switches to magic restore without changing the highlighted tool or either panel, and
            // resets the threshold like the magic button does.
            R.id.magic_restore_button-> {
                mHoverView?.switchMode(HoverView.MAGIC_MODE_RESTORE)
                resetSeekBar()
            }

            R.id.eraseButton-> {
                // The eraser panel is hidden only when it is showing and erase mode is already
                // active. A tap that comes from another mode keeps it open or opens it, so the
                // shared panel stays up when moving between erase and unerase.
                if (findViewById<LinearLayout>(R.id.eraser_layout).visibility == View.VISIBLE && mHoverView?.mode == HoverView.ERASE_MODE) {
                    findViewById<LinearLayout>(R.id.eraser_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.eraser_layout).visibility = View.VISIBLE
                }

                findViewById<RelativeLayout>(R.id.magicWand_layout).visibility = View.GONE

                setSelectedItem(R.id.imgerase, R.id.txterase)
                mHoverView?.switchMode(HoverView.ERASE_MODE)
            }

            R.id.unerase_sub_button-> {
                if (findViewById<LinearLayout>(R.id.eraser_layout).visibility == View.VISIBLE && mHoverView?.mode == HoverView.UNERASE_MODE) {
                    findViewById<LinearLayout>(R.id.eraser_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.eraser_layout).visibility = View.VISIBLE
                }

                findViewById<RelativeLayout>(R.id.magicWand_layout).visibility = View.GONE
                setSelectedItem(R.id.imgunerase, R.id.txtunerase)
                mHoverView?.switchMode(HoverView.UNERASE_MODE)

            }

            // Returns RESULT_OK with the saved path under "imagePath"; if the view was never
            // built, the extra is null.
            R.id.nextButton-> {
                val intent = Intent()
                intent.putExtra("imagePath", mHoverView?.save())
                setResult(RESULT_OK, intent)
                finish()
            }

            R.id.colorButton -> {
                // Cycles the background through 0, 1, 2: from 0 the next step is 1, and from 2 it
                // wraps to 0.
                setBackGroundColor((currentColor + 1) % 3)
            }

            else -> {
            }

        }
    }

    /**
     * Back asks for confirmation instead of closing the screen right away.
     */
    override fun onBackPressed() {
        backdialog()
    }

    fun backdialog() {
        // Ok dismisses the dialog and closes the activity without a result; Cancel only dismisses
        // it.
        val dialogClickListener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    di.dismiss()
                    finish()
                }
                DialogInterface.BUTTON_NEUTRAL -> di.dismiss()
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Discard editing?").setPositiveButton("Ok", dialogClickListener).setTitle("").setNeutralButton("Cancel", dialogClickListener).show()
    }

    /**
     * Greys all five tool icons and labels; setSelectedItem relies on this so that only one tool
     * stays highlighted.
     */
    internal fun resetToolColors() {
        findViewById<ImageView>(R.id.imgposition).setColorFilter(ResourcesCompat.getColor(resources, R.color.text_grey, null))
        findViewById<ImageView>(R.id.imgmagic).setColorFilter(ResourcesCompat.getColor(resources, R.color.text_grey, null))
        findViewById<ImageView>(R.id.imgerase).setColorFilter(ResourcesCompat.getColor(resources, R.color.text_grey, null))
        findViewById<ImageView>(R.id.imgunerase).setColorFilter(ResourcesCompat.getColor(resources, R.color.text_grey, null))
        findViewById<ImageView>(R.id.imgflip).setColorFilter(ResourcesCompat.getColor(resources, R.color.text_grey, null))
        findViewById<TextView>(R.id.txtposition).setTextColor(ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtmagic).setTextColor(ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txterase).setTextColor(ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtunerase).setTextColor(ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtflip).setTextColor(ContextCompat.getColor(this, R.color.text_grey))
    }

    /**
     * Highlights one icon and label pair in the accent color after greying the rest; the two ids
     * must point to an ImageView and a TextView.
     */
    fun setSelectedItem(imageId: Int, textId: Int) {
        resetToolColors()
        val imageView = findViewById<ImageView>(imageId)
        val textView = findViewById<TextView>(textId)
        imageView.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
    }

}
