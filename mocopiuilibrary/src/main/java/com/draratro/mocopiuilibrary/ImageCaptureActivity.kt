/*
 * Takes a photo with the system camera and copies it to a fixed cache file for a listener.
 * onCreate names a new PNG, inserts a MediaStore row for it and passes that row's URI as the
 * camera output. onActivityResult finds the saved photo by that name, copies it to
 * externalCacheDir/cache.png and reports true or false through the static listener. fileName is
 * the only state carried between the two steps.
 */
package com.draratro.mocopiuilibrary

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ImageCaptureActivity : Activity() {

    companion object {
        /**
         * Static, so it must be assigned before this activity starts: every report below
         * dereferences it with !!.
         */
        var mocopiUIListener: MocopiUIListener? = null
    }

    private lateinit var fileName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileName = createFileName()
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        val uri: Uri? = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, MocopiUIConst.REQUEST_CODE_IMAGE_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(
            MocopiUIConst.TAG,
            "request code: $requestCode, result code: $resultCode"
        )
        // Cancelling reports false, and the block below then skips because it needs RESULT_OK. Any
        // other result code, or RESULT_OK with another request code, reports nothing.
        if (resultCode == RESULT_CANCELED) {
            mocopiUIListener!!.onCapturedCameraImage(false)
        }
        if (requestCode == MocopiUIConst.REQUEST_CODE_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Looks the photo up under Pictures of the primary storage path, by the same name
            // given to the MediaStore row.
            val imageTaken = File(
                MocopiUIConst.STORAGE_FILE_PATH + "/Pictures/" + fileName
            )
            val cacheFile = File(
                UnityPlayer.currentActivity.applicationContext.externalCacheDir,
                "cache.png"
            )
            if (!imageTaken.exists()) {
                Log.w(MocopiUIConst.TAG, "Captured image does not exist")
                mocopiUIListener!!.onCapturedCameraImage(false)
                this.setResult(resultCode, data)
                finish()
                return
            }
            // Files.copy without a replace option fails if the target exists, so the previous
            // cache.png is deleted first.
            if (cacheFile.exists()) {
                Log.i(MocopiUIConst.TAG, "Removed old cache image")
                cacheFile.delete()
            }
            try {
                Log.i(
                    MocopiUIConst.TAG,
                    "Copy file: [" + imageTaken.toPath() + "] to [" + cacheFile.toPath() + "]"
                )
                Files.copy(imageTaken.toPath(), cacheFile.toPath())
                mocopiUIListener!!.onCapturedCameraImage(true)
            } catch (e: Exception) {
                Log.e(
                    MocopiUIConst.TAG,
                    "Unexpected exception occurred. " + e.stackTrace
                )
                mocopiUIListener!!.onCapturedCameraImage(false)
            }
        }
        this.setResult(resultCode, data)
        finish()
    }

    private fun createFileName(): String {
        // The name is the prefix, a timestamp to the second and .png, so two captures within the
        // same second get the same name.
        val dateTime =
            LocalDateTime.now().format(DateTimeFormatter.ofPattern(MocopiUIConst.DATETIME_FORMAT))
        return MocopiUIConst.BACKGROUND_IMAGE_PREFIX + dateTime + MocopiUIConst.BACKGROUND_IMAGE_EXTENSION
    }
}
