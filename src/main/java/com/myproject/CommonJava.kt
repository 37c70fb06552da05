/*
 * Bitmap helpers: a filtered rescale, and a clip that keeps an image only where a mask has alpha.
 */
package com.myproject

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

object CommonJava {

    fun getResizedBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * The image's pixels where the mask is opaque, transparent elsewhere, at the image's size.
     */
    fun clipMask(image: Bitmap, mask: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(image, 0f, 0f, null)
        val paint = Paint()
        // DST_IN keeps the image already on the canvas and multiplies its alpha by the mask's. The
        // mask is drawn unscaled from the top-left, so a mask pixel of alpha 128 over an opaque
        // image pixel leaves alpha near 128.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        return result
    }
}
