/*
 * Stand-in for the image cropper library, which is not served: the members the app calls. Its
 * activity crops at once to the initial crop window (the image less the padding ratio on each side),
 * without a screen to move the window.
 */
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(uri: Uri? = null) = ActivityBuilder(uri)

    /**
     * The library reads its result from a parcelable extra and gives null for a null intent; this
     * stub reads the intent's data and gives Uri.EMPTY.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data?.data ?: Uri.EMPTY)

    class ActivityResult(val uri: Uri)

    class ActivityBuilder(private val uri: Uri?) {
        private var paddingRatio = 0f

        fun setInitialCropWindowPaddingRatio(ratio: Float) = apply { paddingRatio = ratio }

        // The colour, flipping and guideline setters ignore their argument here, so they change
        // nothing.
        fun setActivityMenuIconColor(color: Int) = this

        fun setAllowFlipping(allow: Boolean) = this

        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java).setData(uri)
            activity.startActivityForResult(intent.putExtra("paddingRatio", paddingRatio), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}

class CropImageView {
    enum class Guidelines { ON }
}

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri != null) crop(uri)
        else startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) crop(uri) else finish()
    }

    private fun crop(uri: Uri) {
        val image = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val ratio = intent.getFloatExtra("paddingRatio", 0f)
        val dx = (image.width * ratio).toInt()
        val dy = (image.height * ratio).toInt()
        val cropped = Bitmap.createBitmap(image, dx, dy, image.width - 2 * dx, image.height - 2 * dy)
        val file = File.createTempFile("cropped", ".jpg", cacheDir)
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }
}
