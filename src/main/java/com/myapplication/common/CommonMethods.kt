/*
 * Static helpers that check connectivity, format counts with US digit grouping, and delete the
 * app's temporary folder tree. deleteTempFolder picks external or internal storage, then hands the
 * path to deleteRecursive, which removes children before their parent and logs errors instead of
 * throwing them.
 */
package com.myapplication.common

import android.content.Context
import android.net.ConnectivityManager
import com.my.fakeinstapost.utils.FileUtil
import java.io.File
import java.text.NumberFormat
import java.util.Locale

class CommonMethods {
    companion object{
        fun isNetworkAvailable(context: Context): Boolean {
            return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo != null
        }


        fun getFormatedAmount(amount: Long): String {
            // Example: 1234567 formats as 1,234,567.
            return NumberFormat.getNumberInstance(Locale.US).format(amount)
        }


        fun deleteTempFolder(context: Context) {
            try {
                val outputDirPath: String
                if (FileUtil.isSDAvailable()) {
                    outputDirPath = FileUtil.getFolderName(".Insta3DPic") + File.separator
                } else {
                    val filesDir = context.filesDir

                    // The internal fallback targets filesDir itself, so all of its contents are
                    // removed.
                    outputDirPath = filesDir.path + File.separator
                }

                deleteRecursive(File(outputDirPath))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun deleteRecursive(fileOrDirectory: File) {
            try {
                if (fileOrDirectory.isDirectory) {
                    // Children go first because File.delete does not remove a non-empty directory.
                    for (child in fileOrDirectory.listFiles()) {
                        deleteRecursive(child)
                    }
                }

                fileOrDirectory.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
