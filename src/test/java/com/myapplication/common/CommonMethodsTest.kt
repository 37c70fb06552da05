/*
 * Robolectric tests for CommonMethods. They cover number formatting, removal of the temporary
 * image folder with and without external storage, and the network check.
 */
package com.myapplication.common

import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import com.myproject.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonMethodsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun formatsAmountsWithUsGrouping() {
        // The test expects comma grouping every three digits, so 1234567 becomes 1,234,567.
        assertEquals("1,234,567", CommonMethods.getFormatedAmount(1234567))
    }

    @Test
    fun deletesOnlyTheTempFolderWithNestedContent() {
        // With storage mounted, FileUtil puts the folder on external storage, so the call must
        // remove it along with nested folders and files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val folder = File(FileUtil.getFolderName(".AutoEmoji"))
        File(folder, "a/b").mkdirs()
        File(folder, "a/b/c.png").writeText("x")
        CommonMethods.deleteTempFolder(context)
        assertFalse(folder.exists())

        // without external storage the temp files lie in the app's files folder, beside kept data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        // kept.txt sits beside the .AutoEmoji folder in filesDir. The call must remove that folder
        // and its file but leave filesDir itself and its other contents.
        val kept = File(context.filesDir, "kept.txt").apply { writeText("x") }
        val temp = FileUtil.getNewFilePng(context, ".AutoEmoji")
        CommonMethods.deleteTempFolder(context)
        assertFalse(temp.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun networkIsAvailableOnlyWithAnActiveNetwork() {
        // This first check relies on the active, connected network that the test environment
        // reports by default. Clearing the active network info must then make the check false.
        assertTrue(CommonMethods.isNetworkAvailable(context))
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(CommonMethods.isNetworkAvailable(context))
    }
}
