/*
 * A preview screen that shows the cut-out stored under KEY_IMAGE_MASK_PATH and lets a horizontal
 * list of four overlay drawables set the overlay image. It starts EraserActivity for a result.
 * When the eraser returns RESULT_OK with an imagePath extra, that path replaces the stored one and
 * the cut-out is reloaded from it.
 */
package com.myproject.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.commonlib.R
import com.commonlib.other.ImmersiveAppCompatActivity
import com.commonlib.other.MyPreference
import com.myproject.EmojiAdapter

/**
 * Shows the cut-out over the overlay picked from the list below it, and opens the eraser on it.
 */
class EmojiPreviewActivity : ImmersiveAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_preview)
        // The preference is read first, so the cut-out shows at once. A path that cannot be
        // decoded makes decodeFile return null, which leaves the image view empty.
        showCutout()

        val adapter = EmojiAdapter(this, listOf(R.drawable.overlay_1, R.drawable.overlay_2, R.drawable.overlay_3, R.drawable.overlay_4))
        adapter.myClick = object : EmojiAdapter.MyClick {
            override fun onClick(resource: Int) {
                findViewById<ImageView>(R.id.imgOverlay).setImageResource(resource)
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.rvOverlays)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter

        findViewById<TextView>(R.id.txtEdit).setOnClickListener {
            // Request code 1 is the only one onActivityResult acts on.
            startActivityForResult(Intent(this, EraserActivity::class.java), 1)
        }
    }

    private fun showCutout() {
        val bitmap = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))
        findViewById<ImageView>(R.id.imgCutout).setImageBitmap(bitmap)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra("imagePath")
        // A cancelled eraser, or one that returns no path, leaves the stored path and the shown
        // cut-out as they were.
        if (requestCode == 1 && resultCode == RESULT_OK && path != null) {
            // Stored, so that the next edit starts from this cut-out.
            MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", path)
            showCutout()
        }
    }
}
