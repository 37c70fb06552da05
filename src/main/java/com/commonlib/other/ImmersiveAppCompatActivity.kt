/*
 * A base activity that turns on sticky immersive full screen each time its window regains focus,
 * and can put a new banner AdView into any container.
 */
package com.commonlib.other

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView

/**
 * Base of the app's screens: full screen, with the system bars hidden until the user swipes them in.
 */
open class ImmersiveAppCompatActivity : AppCompatActivity() {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // This runs again on every gain of focus, so the bars hide again after another window
            // has held focus. loadBannerAd adds one more AdView child on each call.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    fun loadBannerAd(adView: ViewGroup) {
        adView.addView(AdView(this))
    }
}
