/*
 * Lets the user pick a storage folder and reports the avatar file list found there to a listener.
 * onCreate opens the system folder picker at the primary Documents folder. onActivityResult keeps
 * lasting access to the chosen tree, asks MocopiUILib to load files from it and sends
 * MocopiUILib.fileNameList with the folder URI. isSelectedDirectory links the result step to
 * onDestroy, so the listener hears back once per activity instance, whichever path is taken.
 */
package com.draratro.mocopiuilibrary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import com.unity3d.player.UnityPlayer

class MocopiUIActivity : Activity() {

    companion object {
        /**
         * Static and checked for null before each report, so with no listener the folder is still
         * picked and loaded, but nothing is reported.
         */
        var mocopiUIListener: MocopiUIListener? = null
    }

    private var isSelectedDirectory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This document URI on the external storage provider only sets where the picker starts;
        // the user can still browse to another folder.
        val uri = DocumentsContract.buildDocumentUri(
            MocopiUIConst.URI_STORAGE,
            MocopiUIConst.URI_DOCUMENT
        )
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, MocopiUIConst.REQUEST_CODE_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MocopiUIConst.REQUEST_CODE_ACTIVITY) {
            if (data != null) {
                val directoryUri = data.data
                val resolver = contentResolver
                // Persisting read and write access keeps the tree URI usable after this activity
                // finishes and across restarts.
                resolver.takePersistableUriPermission(
                    directoryUri!!, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                val result = MocopiUILib.getAvatarFiles(
                    UnityPlayer.currentActivity.applicationContext,
                    directoryUri
                )
                // On load failure no list is reported here and isSelectedDirectory stays false, so
                // onDestroy reports once the activity finishes.
                if (!result) {
                    this.setResult(resultCode, data)
                    finish()
                    return
                }
                isSelectedDirectory = true
                if (mocopiUIListener != null) {
                    mocopiUIListener!!.onReceivedAvatarFileList(
                        MocopiUILib.fileNameList, directoryUri.toString()
                    )
                }
            } else {
                // With no data the listener gets the current list with an empty directory string,
                // once: the flag keeps onDestroy from reporting it again.
                isSelectedDirectory = true
                if (mocopiUIListener != null) {
                    mocopiUIListener!!.onReceivedAvatarFileList(MocopiUILib.fileNameList, "")
                }
            }
        }
        this.setResult(resultCode, data)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Makes sure the listener hears back when onActivityResult reported nothing.
        if (!isSelectedDirectory) {
            if (mocopiUIListener != null) {
                mocopiUIListener!!.onReceivedAvatarFileList(MocopiUILib.fileNameList, "")
            }
        }
    }
}
