/*
 * Helpers shared by the Robolectric tests: a server process, a loop that drives the main looper
 * until a condition holds, and a generated photo.
 */
package com.myproject

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts stubs/MaskServer.java on a free loopback port and points CipherClient at it.
 */
fun startMaskServer(): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    // Runs the source file with the same JVM as the tests. Error output is merged into standard
    // output, so its first line is read from one stream.
    val server = ProcessBuilder(java, "stubs/MaskServer.java", "0").redirectErrorStream(true).start()
    // Blocks until the server prints its first line, which is taken as the port.
    System.setProperty("mask.server", "http://localhost:${server.inputStream.bufferedReader().readLine()}/")
    return server
}

/**
 * Runs the main looper until the condition holds: Compressor, Retrofit and Glide answer on it from
 * their own threads, and FirstActivity waits 2 s on it before loading the mask.
 */
fun waitFor(condition: () -> Boolean) {
    // Runs up to 1000 rounds, each advancing looper time by 50 ms and sleeping 20 ms, before
    // timing out. That is about 20 s of real time and 50 s of looper time, and a 2 s delay takes
    // 40 rounds.
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * An 80 x 100 photo of a green background, its right half in the given colour, with a red square from
 * (20, 20) to (60, 60).
 */
fun makePhoto(file: File, rightHalf: Int = Color.rgb(40, 160, 60)): File {
    val photo = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
    photo.eraseColor(Color.rgb(40, 160, 60))
    // The red square is drawn last, so it covers both halves. Pixel (2, 2) is green, (78, 2) has
    // the right-half colour and (40, 40) is red.
    for (x in 40 until 80) for (y in 0 until 100) photo.setPixel(x, y, rightHalf)
    for (x in 20 until 60) for (y in 20 until 60) photo.setPixel(x, y, Color.rgb(220, 30, 30))
    file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
