/*
 * Drives MocopiUILib from start to finish against a folder on disk under Robolectric, with the
 * stub storage provider standing in for the phone's documents provider. Nothing is asserted, so
 * the run only shows what the listener received and in what order.
 */
package com.draratro.mocopiuilibrary

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import stubs.ExternalStorageProvider
import java.io.File

/**
 * The start: does the Unity game's part under Robolectric. It starts the game's activity, serves
 * the folder named by -Davatars, asks for the avatar folder, answers the system picker with that
 * folder and streams the first avatar file, printing each listener callback.
 * Run: mvn -q test -Dtest=AvatarExample -Davatars=<folder>
 */
@RunWith(RobolectricTestRunner::class)
class AvatarExample {

    @Test
    fun run() {
        // absoluteFile makes parentFile non-null even for a bare relative name such as "avatars".
        val folder = File(System.getProperty("avatars") ?: error("give the folder: -Davatars=<folder>"))
            .absoluteFile
        // The provider's root is the parent, so the chosen folder itself is document
        // "primary:<name>". It must be registered before the picker result arrives, because the
        // listing done on that result queries this provider.
        ContentProviderController.of(ExternalStorageProvider(folder.parentFile!!))
            .create(MocopiUIConst.URI_STORAGE)
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val lib = MocopiUILib()
        // This holds the comma-joined names from the list callback. It stays empty when the pick
        // fails or the folder holds no avatar, and then no file is read.
        var names = ""
        val listener = object : MocopiUIListener {
            override fun onReceivedAvatarFileList(fileNameList: String?, uri: String?) {
                println("onReceivedAvatarFileList($fileNameList, $uri)")
                names = fileNameList.orEmpty()
            }
            override fun onReceivedAvatarFileBinary(binaryData: String?, readCount: Int?) {
                println("onReceivedAvatarFileBinary(${binaryData?.length} Base64 chars, $readCount)")
            }
            override fun onLoadedAvatarFileBinary(isLoaded: Boolean) = println("onLoadedAvatarFileBinary($isLoaded)")
            override fun onCapturedCameraImage(result: Boolean) = println("onCapturedCameraImage($result)")
            override fun onClickBackKey() = println("onClickBackKey()")
        }

        lib.changeAvatarDirectory(listener)
        // changeAvatarDirectory only starts MocopiUIActivity from the game, so that activity is
        // built here from the intent the game recorded.
        val picker = Robolectric.buildActivity(MocopiUIActivity::class.java, shadowOf(game).nextStartedActivity)
            .setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        // For example, folder /tmp/av gives document id "primary:av", which the stub maps back to
        // /tmp/av.
        val tree = DocumentsContract.buildTreeDocumentUri(MocopiUIConst.URI_STORAGE, "primary:" + folder.name)
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree))
        if (names.isNotEmpty()) {
            // split(",").first() takes the first listed name, for example "a.vrm" out of
            // "a.vrm,b.vrm".
            lib.readAvatarFileBinary(game, tree.toString(), names.split(",").first(), listener)
        }
    }
}
