package com.my.fakeinstapost.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

class FileUtil {
    companion object {
        fun isSDAvailable(): Boolean {
            // Only a writable mount counts; read-only storage does not.
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        /**
         * Returns the path of the folder `name` under the external storage directory, creating it
         * if it does not exist yet.
         */
        fun getFolderName(name: String): String {
            val folder = File(Environment.getExternalStorageDirectory(), name)
            // mkdirs also creates any missing parent folders.
            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder.path
        }

        fun getNewFilePng(context: Context, folderName: String): File {
            return newFile(context, folderName, ".png")
        }

        fun getNewFile(context: Context, folderName: String): File {
            return newFile(context, folderName, ".jpg")
        }

        /**
         * The file is only named here, not created; it lands in the external folder when storage
         * is mounted. Otherwise temp files (.Insta3DPic) go to the app files directory, which
         * deleteTempFolder empties, and other folders (the saved image) to an app directory of
         * their own, which outlives it.
         */
        private fun newFile(context: Context, folderName: String, extension: String): File {
            val folder = when {
                isSDAvailable() -> File(getFolderName(folderName))
                folderName == ".Insta3DPic" -> context.filesDir
                else -> context.getDir(folderName, Context.MODE_PRIVATE)
            }
            // The name is IMG_ plus the current time in milliseconds plus the extension.
            return File(folder, "IMG_" + System.currentTimeMillis() + extension)
        }

        fun saveImageToGalleryPng(file: File, bitmap: Bitmap) {
            // use closes the stream even if compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /**
         * Writes the bitmap as JPEG; with recycle true the bitmap is recycled once written.
         */
        fun saveImageToGallery(file: File, bitmap: Bitmap, recycle: Boolean) {
            // JPEG has no alpha, so transparent pixels lose their transparency.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            if (recycle) {
                // Recycling comes only after the write. The bitmap cannot be drawn afterwards.
                bitmap.recycle()
            }
        }
    }
}
