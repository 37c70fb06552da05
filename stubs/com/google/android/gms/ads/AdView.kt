/*
 * Stand-in for the banner ad: no ad network is contacted; it shows a plain "Ad" placeholder.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * A TextView with no (Context, AttributeSet) constructor, unlike the real AdView, which is a
 * ViewGroup.
 */
class AdView(context: Context) : TextView(context) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setPadding(0, 24, 0, 24)
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }
}
