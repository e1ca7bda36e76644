/*
 * Declares callbacks for avatar file lists, avatar binary data and its load result, camera capture
 * outcomes and back-key presses.
 */
package com.draratro.mocopiuilibrary

/*
 * \~English : Mocopi UI Interface
 *  \~Japanese : Mocopi UIのInterface
 */
interface MocopiUIListener {
    fun onReceivedAvatarFileList(fileNameList: String?, uri: String?)

    fun onReceivedAvatarFileBinary(binaryData: String?, readCount: Int?)

    fun onLoadedAvatarFileBinary(isLoaded: Boolean)

    fun onCapturedCameraImage(result: Boolean)

    fun onClickBackKey()
}
