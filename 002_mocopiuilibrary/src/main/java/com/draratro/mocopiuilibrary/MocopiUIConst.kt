package com.draratro.mocopiuilibrary

// mocopi UIの汎用的な定数を定義するオブジェクトクラス
object MocopiUIConst {
    const val TAG = "mocopiUILibrary"

    //---------------------------------------------------------
    // 汎用
    //---------------------------------------------------------
    const val URI_STORAGE = "com.android.externalstorage.documents"
    const val STORAGE_FILE_PATH = "/storage/emulated/0"
    /**
     * Document ID on the primary volume in the form "primary:<path>", here the Documents folder.
     */
    const val URI_DOCUMENT = "primary:Documents"
    const val TYPE_VIDEO = "video/*"

    /**
     * Fully qualified class names kept as strings; renaming or moving these classes does not
     * update them.
     */
    const val ACTIVITY_PKG_NAME = "com.draratro.mocopiuilibrary.MocopiUIActivity"
    const val ACTIVITY_CAMERA = "com.draratro.mocopiuilibrary.ImageCaptureActivity"
    /**
     * Prefix for package URIs, as in "package:" followed by a package name.
     */
    const val PKG_NAME_HEADER = "package:"
    const val VRM_EXTENSION = ".vrm"
    const val BACKGROUND_IMAGE_PREFIX = "MCPI_"
    const val BACKGROUND_IMAGE_EXTENSION = ".png"
    const val DATETIME_FORMAT = "YYYYMMdd_HHmmss"

    const val FILE_DELIMITER = ","
    const val LOAD_BINARY_COUNT = 4

    // リクエストコード
    const val REQUEST_CODE_BLUETOOTH_ENABLE: Int = 1

    const val REQUEST_CODE_ACTIVITY: Int = 10

    const val REQUEST_CODE_IMAGE_CAPTURE: Int = 20

    // UI操作に関する文字列定義
    const val FAILED_OPEN_GALLERY: String = "Failed to gallery app."
    const val FAILED_SHOW_STATUS_BAR: String = "Failed to show status bar."
    const val FAILED_HIDE_STATUS_BAR: String = "Failed to hide status bar."
    const val FAILED_FILE_SCANNER: String = "Failed to scan file."
    const val FAILED_SET_AVATAR_DIRECTORY: String = "Failed to set avatar directory."
    const val FAILED_LOAD_AVATAR_FILE: String = "Failed to load avatar files."
    const val FAILED_PARSE_AVATAR_FILE_URI: String = "Failed to parse avatar file uri."
    const val FAILED_CAPTURE_IMAGE: String = "Failed to capture image."

    const val SUCCESS_GET_EXTERNAL_APP: String =
        "The specified app is already installed. specified package name:"
    const val SUCCESS_GET_EXTERNAL_APP_NAME: String = ", got app name :"
    const val FAILED_GET_EXTERNAL_APP: String =
        "The specified app is not installed. specified package name:"
}
