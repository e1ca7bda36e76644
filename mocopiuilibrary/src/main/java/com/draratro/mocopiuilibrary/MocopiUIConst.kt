/*
 * Holds the library's shared constants: the log tag, storage locations, activity class names, file
 * name pieces, request codes and message strings.
 */
package com.draratro.mocopiuilibrary

// mocopi UIの汎用的な定数を定義するオブジェクトクラス
object MocopiUIConst {
    /**
     * Tag for the Log calls in ImageCaptureActivity.
     */
    const val TAG = "mocopiUILibrary"

    //---------------------------------------------------------
    // 汎用
    //---------------------------------------------------------
    const val URI_STORAGE = "com.android.externalstorage.documents"
    /**
     * ImageCaptureActivity appends "/Pictures/" and the generated file name to this path to find a
     * captured photo.
     */
    const val STORAGE_FILE_PATH = "/storage/emulated/0"
    /**
     * Used with URI_STORAGE to build the picker's initial location.
     * Document ID on the primary volume in the form "primary:<path>", here the Documents folder.
     */
    const val URI_DOCUMENT = "primary:Documents"
    const val TYPE_VIDEO = "video/*"

    /**
     * Fully qualified names of the two activities, matching their package and class declarations.
     */
    const val ACTIVITY_PKG_NAME = "com.draratro.mocopiuilibrary.MocopiUIActivity"
    const val ACTIVITY_CAMERA = "com.draratro.mocopiuilibrary.ImageCaptureActivity"
    const val PKG_NAME_HEADER = "package:"

    const val VRM_EXTENSION = ".vrm"

    /**
     * A generated name joins these three parts: a 5-character prefix, a 15-character timestamp and
     * a 4-character extension, 24 characters in all.
     */
    const val BACKGROUND_IMAGE_PREFIX = "MCPI_"
    const val BACKGROUND_IMAGE_EXTENSION = ".png"
    const val DATETIME_FORMAT = "yyyyMMdd_HHmmss"

    const val FILE_DELIMITER = ","

    const val LOAD_BINARY_COUNT = 4

    // リクエストコード
    const val REQUEST_CODE_BLUETOOTH_ENABLE = 1
    /**
     * Each activity passes its own code to startActivityForResult and handles a result only when
     * that same code comes back.
     */
    const val REQUEST_CODE_ACTIVITY = 10
    const val REQUEST_CODE_IMAGE_CAPTURE = 20

    // UI操作に関する文字列定義
    const val FAILED_OPEN_GALLERY = "Failed to gallery app."
    const val FAILED_SHOW_STATUS_BAR = "Failed to show status bar."
    const val FAILED_HIDE_STATUS_BAR = "Failed to hide status bar."
    const val FAILED_FILE_SCANNER = "Failed to scan file."
    const val FAILED_SET_AVATAR_DIRECTORY = "Failed to set avatar directory."
    const val FAILED_LOAD_AVATAR_FILE = "Failed to load avatar files."
    const val FAILED_PARSE_AVATAR_FILE_URI = "Failed to parse avatar file uri."
    const val FAILED_CAPTURE_IMAGE = "Failed to capture image."

    const val SUCCESS_GET_EXTERNAL_APP = "The specified app is already installed. specified package name:"
    const val SUCCESS_GET_EXTERNAL_APP_NAME = ", got app name :"

    const val FAILED_GET_EXTERNAL_APP = "The specified app is not installed. specified package name:"
}
