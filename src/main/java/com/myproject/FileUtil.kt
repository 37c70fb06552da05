/*
 * Chooses where PNG files go: on external storage when it is mounted, and in the app's files
 * folder otherwise. It creates uniquely named files there and writes bitmaps into them as PNG.
 */
package com.myproject

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object FileUtil {

    fun isSDAvailable(): Boolean {
        // A read-only mount does not equal MEDIA_MOUNTED, so it counts as unavailable.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * The folder of that name on external storage, made if missing.
     */
    fun getFolderName(name: String): String {
        val folder = File(Environment.getExternalStorageDirectory(), name)
        folder.mkdirs()
        return folder.absolutePath
    }

    /**
     * A new file in the folder, or in that folder under the app's files folder when there is no
     * external storage.
     */
    fun getNewFilePng(context: Context, folder: String): File {
        val dir = if (isSDAvailable()) File(getFolderName(folder)) else File(context.filesDir, folder).apply { mkdirs() }
        // createTempFile puts a random part between IMG_ and .png, so every call gives a new empty
        // file and never reuses a name.
        return File.createTempFile("IMG_", ".png", dir)
    }

    fun saveImageToGalleryPng(file: File, bitmap: Bitmap) {
        // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
