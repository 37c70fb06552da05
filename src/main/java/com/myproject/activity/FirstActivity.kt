/*
 * Runs a pick, crop, upload and mask flow that turns a user photo into a clipped PNG and opens
 * EmojiPreviewActivity. The button leads to a permission check, then a picker or the cropper, and
 * the crop result comes back through onActivityResult. From there the image is compressed,
 * uploaded, a mask is requested, and after a delay the mask is downloaded and applied. Steps pass
 * data through preferences: KEY_IMAGE_PATH holds the compressed local file and KEY_IMAGE_ID the
 * server id. A single progress dialog spans the asynchronous steps and is dismissed on completion
 * or on most failures.
 */
package com.myproject.activity

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.commonlib.R
import com.commonlib.network.WebService
import com.commonlib.other.ImmersiveAppCompatActivity
import com.commonlib.other.MyPreference
import com.google.gson.Gson
import com.fendarel.utils.pojo.CreateMaskRes
import com.fendarel.utils.pojo.UploadRes
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.myproject.CommonJava
import com.myproject.FileUtil
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import id.zelory.compressor.Compressor
import kotlinx.coroutines.launch
import net.idik.lib.cipher.so.CipherClient
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class FirstActivity : ImmersiveAppCompatActivity() {
    /**
     * Built once in initProgress from onCreate and shared by every step, so showProgress and
     * hideProgress must not run before onCreate has finished.
     */
    private var progressDoalog: ProgressDialog? = null

    /**
     * Handles two request codes that chain into each other: the picker result (1245) launches the
     * cropper, and the cropper's own result then returns here to start compression.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // A cancelled crop or a crop error is dropped silently, and no dialog is shown in that
            // case.
            if (resultCode == Activity.RESULT_OK) {
                showProgress()
                // The dialog shown here is dismissed once the clipped image has been saved, or when
                // a step of the flow fails.
                compressImage(File(result.uri.path))
            }
        }

        // 1245 must match the code passed to startActivityForResult in the Android Q and later
        // branch. The picked URI goes to the cropper with the same settings as the pre-Q branch,
        // so both paths crop the same way.
        if (requestCode == 1245){
            if (resultCode == Activity.RESULT_OK && data != null) {
                CropImage.activity(data.data)
                    .setInitialCropWindowPaddingRatio(0.0f)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setAllowFlipping(false)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        loadBannerAd(findViewById(R.id.adView))
        initProgress()

        findViewById<TextView>(R.id.imgcreate).setOnClickListener {
            // Every tap repeats the permission check, so a user who has already granted access
            // goes straight to image selection.
            requestMultiplePermissions()
        }

    }

    private fun requestMultiplePermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues without a custom rationale, so the system permission dialog is
                    // shown again directly.
                    token.continuePermissionRequest()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        // On Q and later, a chooser is built with ACTION_GET_CONTENT plus an
                        // ACTION_PICK gallery intent as an extra option, and cropping starts later
                        // in onActivityResult. Below Q, the cropper is started with no URI, which
                        // leaves source selection to the cropper library.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val gallery = Intent(
                                Intent.ACTION_GET_CONTENT
                            )
                            gallery.type = "image/*"
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            intent.type = "image/*"
                            val chooserIntent =
                                Intent.createChooser(gallery, "Select Image")
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
                            startActivityForResult(chooserIntent, 1245)
                        } else {
                            CropImage.activity()
                                .setInitialCropWindowPaddingRatio(0.0f)
                                .setActivityMenuIconColor(Color.BLACK)
                                .setAllowFlipping(false)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(this@FirstActivity)
                        }
                    }

                    // Checked separately from the granted case. When every permission is granted
                    // none can be permanently denied, so at most one of the two blocks runs.
                    if (report.isAnyPermissionPermanentlyDenied) {

                        Toast.makeText(
                            this@FirstActivity,
                            "Please allow permission to continue app",
                            Toast.LENGTH_SHORT
                        ).show()

                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts(
                                "package",
                                this@FirstActivity.packageName, null
                            )
                        )
                        startActivity(intent)

                    }

                }
            })
            .withErrorListener(object : PermissionRequestErrorListener {
                // Dexter errors are ignored, so the flow just does not start and the user gets no
                // message.
                override fun onError(error: DexterError) {
                }
            })
            .onSameThread()
            .check()
    }

    /**
     * Logs sizes in whole kilobytes through integer division, e.g. 2,500,000 bytes / 1024 = 2441.
     */
    private fun compressImage(actualImage : File) {

        Log.e("Rowan","Original Size = " + actualImage.length()/1024 +"  "+ actualImage.name)
        // lifecycleScope cancels the coroutine if the activity is destroyed, and then the upload
        // never starts and the dialog is never dismissed here.
        lifecycleScope.launch {
            val compressedImageFile = Compressor.compress(this@FirstActivity,actualImage)
            Log.e("Rowan","Compressed Size = " + compressedImageFile.length()/1024 +"   "+ compressedImageFile.name)
            // Saved before the upload because getMaskImageGlide reloads this exact file as the
            // base image for clipping.
            MyPreference.writeSharedPreferences("KEY_IMAGE_PATH", compressedImageFile.absolutePath)
            uploadImage(compressedImageFile)
        }
    }

    private fun uploadImage(compressedImageFile: File) {

        val requestFile: RequestBody =
            RequestBody.create(
                MediaType.parse("image/jpeg"),
                compressedImageFile
            )

        // The server receives the file in the multipart field "userfile", under the compressed
        // file's name.
        val multipart: MultipartBody.Part =
            MultipartBody.Part.createFormData("userfile", compressedImageFile.name, requestFile)

        // The endpoint is the base path returned by CipherClient.getMyPath() with "upload"
        // appended, and the call runs asynchronously.
        val call = WebService.instance.getService().uploadImage(
            CipherClient.getMyPath() + "upload",
            multipart
        )
        call.enqueue(object : Callback<UploadRes> {
            override fun onFailure(call: Call<UploadRes>, t: Throwable?) {
                hideProgress()
                Toast.makeText(this@FirstActivity, "Something went wrong ! Try Again !", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<UploadRes>, response: Response<UploadRes>?) {
                val res = response?.body()
                // The dialog stays open only on a successful body. A null response, a null body or
                // success == false closes it, and a null body gives no message.
                if (res?.success != true) hideProgress()
                if (res != null) {
                    if (res.success) {
                        // The id is stored for the mask download URL and for removeMask, because
                        // both read it back from preferences.
                        MyPreference.writeSharedPreferences("KEY_IMAGE_ID", res.userId.toString())
                        createMask(res.userId.toString())
                    } else {
                        // On failure the whole response object is shown as JSON, for any message
                        // fields it carries.
                        Toast.makeText(this@FirstActivity, "" + Gson().toJson(res), Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Sends the id and two fixed text values as three text/plain parts to the "createMask"
     * endpoint.
     */
    private fun createMask(userId: String) {

        val userIdRq: RequestBody =
            RequestBody.create(
                MediaType.parse("text/plain"),
                userId
            )
        val settings: RequestBody =
            RequestBody.create(
                MediaType.parse("text/plain"),
                "auto_crop_v1"
            )
        val purpose: RequestBody =
            RequestBody.create(
                MediaType.parse("text/plain"),
                "true"
            )

        val call = WebService.instance.getService().createMask(
            CipherClient.getMyPath() + "createMask",
            userIdRq,
            settings,
            purpose
        )
        call.enqueue(object : Callback<CreateMaskRes> {
            override fun onFailure(call: Call<CreateMaskRes>, t: Throwable?) {
                hideProgress()
                Toast.makeText(this@FirstActivity, "Something went wrong ! Try Again !", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<CreateMaskRes>, response: Response<CreateMaskRes>?) {
                val res =  response?.body()
                // Same rule as in uploadImage: only success keeps the dialog open for the next
                // step.
                if (res?.success != true) hideProgress()
                if (res != null){
                    if (res.success){
                        // The mask download starts 2000 ms after the success response, and there
                        // is no retry if the mask is not ready by then.
                        Handler().postDelayed({
                            getMaskImageGlide()
                        }, 2000)

                    }else{
                        Toast.makeText(this@FirstActivity, "" + Gson().toJson(res), Toast.LENGTH_LONG).show();
                    }
                }
            }
        })
    }

    /**
     * Loads both bitmaps in sequence: first the local compressed image, then, inside its callback,
     * the server mask at the image path + id + "/mask.png". Clipping needs both, so the nesting
     * fixes the order.
     */
    fun getMaskImageGlide(){

        Glide.with(this@FirstActivity)
            .asBitmap()
            .load(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
            .into(object : CustomTarget<Bitmap>() {

                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap>?) {

                    Glide.with(this@FirstActivity)
                        .asBitmap()
                        .load(CipherClient.getImagePath() + MyPreference.getAppPrefString("KEY_IMAGE_ID") + "/mask.png")
                        .into(object : CustomTarget<Bitmap>() {

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                hideProgress()
                                Toast.makeText(this@FirstActivity, "onLoadFailed", Toast.LENGTH_SHORT).show()
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}

                            override fun onResourceReady(maskImage: Bitmap, transition: Transition<in Bitmap>?) {

                                // keep only the mask colour, everything else becomes transparent
                                val colorInt = Color.parseColor("#C08080")
                                // Visits every pixel with getPixel and setPixel, so a 1000x1000
                                // mask takes 1,000,000 iterations on the callback thread. The
                                // match is exact, so a pixel whose colour differs even slightly
                                // becomes transparent.
                                for (x in 0 until maskImage.width) {
                                    for (y in 0 until maskImage.height) {
                                        if (maskImage.getPixel(x, y) != colorInt){
                                            maskImage.setPixel(x, y, Color.TRANSPARENT)
                                        }
                                    }
                                }

                                // The mask is scaled 2 px larger than the image in each dimension,
                                // e.g. an 800x600 image gets an 802x602 mask.
                                val resizedMask = CommonJava.getResizedBitmap(maskImage, image.width+2, image.height+2)
                                val outputdoc = CommonJava.clipMask(image, resizedMask)
                                val fileout: File = FileUtil.getNewFilePng(this@FirstActivity,".AutoEmoji")
                                // Writes the clipped PNG to a new file from FileUtil and records
                                // its path under KEY_IMAGE_MASK_PATH.
                                FileUtil.saveImageToGalleryPng(fileout, outputdoc)

                                MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", fileout.absolutePath)
                                hideProgress()
                                // Called only after the result is saved and the dialog is closed.
                                // Its outcome is ignored, so preview opens whether or not removal
                                // succeeds.
                                removeMask()
                                startActivity(Intent(this@FirstActivity, EmojiPreviewActivity::class.java))
                            }

                        })
                }
            })
    }

    /**
     * Sends the stored id to the "removeMask" endpoint. Both callbacks are empty, so a failure
     * leaves no trace in the UI.
     */
    fun removeMask(){
        val userIdRq: RequestBody =
            RequestBody.create(
                MediaType.parse("text/plain"),
                MyPreference.getAppPrefString("KEY_IMAGE_ID")
            )

        val call = WebService.instance.getService().removeMask(
            CipherClient.getMyPath() + "removeMask",
            userIdRq
        )
        call.enqueue(object : Callback<CreateMaskRes> {
            override fun onFailure(call: Call<CreateMaskRes>, t: Throwable?) {

            }

            override fun onResponse(call: Call<CreateMaskRes>, response: Response<CreateMaskRes>?) {

            }
        })
    }

    /**
     * Not cancelable by back or an outside touch, so only hideProgress closes it while a request
     * is running.
     */
    private fun initProgress() {
        progressDoalog = ProgressDialog(this)
        progressDoalog!!.setMessage("Please Wait..")
        progressDoalog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDoalog!!.setCancelable(false)
        progressDoalog!!.setCanceledOnTouchOutside(false)
    }

    fun hideProgress() {
        // The isShowing check makes extra calls after the dialog is closed do nothing, which
        // matters because several failure paths call this.
        if (progressDoalog != null && progressDoalog!!.isShowing()) {
            progressDoalog!!.dismiss()
        }
    }

    fun showProgress(msg: String = "Please Wait..") {
        // If the dialog is already showing, the call does nothing and the message stays as it was,
        // even when a new msg is passed.
        if (progressDoalog != null && !progressDoalog!!.isShowing()) {
            progressDoalog!!.setMessage(msg)
            progressDoalog!!.show()
        }
    }
}
