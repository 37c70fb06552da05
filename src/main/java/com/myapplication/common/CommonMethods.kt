/*
 * Static helpers for checking connectivity, formatting amounts with US digit grouping and removing
 * the .AutoEmoji working folder. The folder is taken from FileUtil when FileUtil.isSDAvailable
 * says so, and from app-internal storage otherwise; deletion walks the tree depth-first so each
 * directory is emptied before it is deleted.
 */
package com.myapplication.common

import android.content.Context
import android.net.ConnectivityManager
import com.myproject.FileUtil
import java.io.File
import java.text.NumberFormat
import java.util.Locale

class CommonMethods {
    companion object {

        fun isNetworkAvailable(context: Context): Boolean {
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            // Any active network counts as available; whether it is connected or reaches the
            // internet is not checked.
            return networkInfo != null
        }

        /**
         * Digits are grouped with commas, so 1234567 becomes 1,234,567.
         */
        fun getFormatedAmount(amount: Long): String {
            return NumberFormat.getNumberInstance(
                Locale.US
            ).format(amount)
        }

        fun deleteTempFolder(context: Context) {
            try {
                val path: String = if (FileUtil.isSDAvailable()) {
                    FileUtil.getFolderName(".AutoEmoji") + File.separator
                } else {
                    context.filesDir.path + File.separator + ".AutoEmoji" + File.separator
                }
                deleteRecursive(File(path))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun deleteRecursive(fileOrDirectory: File) {
            try {
                // If listFiles returns null, iterating it throws; the catch swallows that, and
                // this directory is then not deleted.
                if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles())
                    deleteRecursive(child)
                fileOrDirectory.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
