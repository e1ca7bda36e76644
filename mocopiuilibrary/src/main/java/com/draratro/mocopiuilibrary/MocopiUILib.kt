/*
 * Bridges a Unity player to Android services: Bluetooth enabling, system bars, settings screens,
 * media scanning, accessibility checks, avatar files in a user-chosen document tree, camera
 * capture and encrypted key-value storage. Avatar results flow back through listeners stored in
 * static fields of MocopiUIActivity, ImageCaptureActivity and UnityPlayerActivity, so a listener
 * must be set before the activity or read that calls it. Directory listing fills the shared
 * companion field fileNameList, which setAvatarDirectory then hands to the listener. The
 * encrypted-preference methods need secretManager to run first; until it succeeds they return
 * false or null.
 */
package com.draratro.mocopiuilibrary

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.documentfile.provider.DocumentFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.unity3d.player.UnityPlayer
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Most methods work on the Context or Activity passed in, or on UnityPlayer.currentActivity,
 * rather than on this instance; the encrypted-preference methods are the exception, using the
 * instance field below.
 */
class MocopiUILib: Activity() {

    /**
     * Null until secretManager succeeds; each successful call replaces it, so later reads and
     * writes go to the most recently opened preferences file.
     */
    private var sharedPreferences: SharedPreferences? = null

    companion object{
        /**
         * Shared across callers and overwritten by every getAvatarFiles call; it holds "" when no
         * names match, otherwise comma-joined names such as "a.vrm,b.vrm".
         */
        var fileNameList:String? = null

        /**
         * Returns false when the tree cannot be opened or listing throws (including a null context
         * or uri), true otherwise even with no matches; callers read the names from fileNameList,
         * not from the return value.
         */
        fun getAvatarFiles(context: Context?, uri: Uri?): Boolean{
            val fileNames = ArrayList<String?>()
            // Reset first so a failed or empty scan never leaves the previous directory's names
            // behind.
            fileNameList = ""
            try {
                val directory = DocumentFile.fromTreeUri(context!!, uri!!) ?: return false
                for(file in directory.listFiles()){
                    // An entry without a name ends the scan at that point, so later entries are
                    // not checked.
                    val fileName = file.name ?: break
                    // Substring match, so names such as "walk.vrma" or "x.vrm.bak" are included
                    // too.
                    if (fileName.contains(".vrm")){
                        fileNames.add(file.name)
                    }
                }
                if (fileNames.size > 0) {
                    fileNameList = fileNames.joinToString(",")
                }
            } catch (e: Exception) {
                Log.e("mocopiUILibrary", "Failed to load avatar files.", e)
                return false
            }
            return true
        }
    }

    /**
     * Does nothing on devices without a Bluetooth adapter or when Bluetooth is already on.
     */
    fun requestEnableBluetooth(context: Context){
        val unityPlayerActivity = UnityPlayer.currentActivity
        // The service comes from the Unity activity, which is also the one that receives any
        // permission or enable result.
        val bluetoothManager = unityPlayerActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter ?: return
        if(bluetoothAdapter.isEnabled){
            return
        }
        checkBluetoothPermission(unityPlayerActivity, context)
    }

    /**
     * On Android 12 and later, a missing BLUETOOTH_CONNECT grant leads to a permission request
     * instead of the enable dialog, so the caller must call requestEnableBluetooth again once the
     * permission is granted.
     */
    private fun checkBluetoothPermission(unityPlayerActivity: Activity, context: Context){

        val intent =
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

        //For Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only CONNECT is checked, but SCAN is requested with it in the same prompt.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val permissions = arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                )
                ActivityCompat.requestPermissions(unityPlayerActivity,
                    permissions,MocopiUIConst.REQUEST_CODE_BLUETOOTH_ENABLE
                )
                return
            }
        }
        unityPlayerActivity.startActivityForResult(intent, MocopiUIConst.REQUEST_CODE_BLUETOOTH_ENABLE)
    }

    fun openGallery(context: Context){
        try {
            // Uses a selector for the gallery category, so the system picks whichever gallery app
            // is installed; when none exists the exception is logged and nothing opens.
            Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_GALLERY
            ).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                context.startActivity(this)
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to gallery app.", e)
        }
    }
    @RequiresApi(Build.VERSION_CODES.R)
    fun showSystemBars(activity: Activity){
        try{
            val window = activity.window
            val insetsController = window.decorView.windowInsetsController ?: return
            val handler = Handler(Looper.getMainLooper())
            // Work is posted to the main looper because window and view changes must run on the UI
            // thread, so callers on other threads can use this method.
            handler.post {
                insetsController.show(WindowInsets.Type.systemBars())

                // Set after the bars are shown; hideSystemBars does not restore the previous
                // color.
                window.statusBarColor = Color.BLACK
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to show status bar.", e)
        }
    }
    @RequiresApi(Build.VERSION_CODES.R)
    fun hideSystemBars(activity: Activity){
        try{
            val window = activity.window
            val insetsController = window.decorView.windowInsetsController ?: return
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                insetsController.hide(WindowInsets.Type.systemBars())
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to hide status bar.", e)
        }
    }
    /**
     * Null MIME types let the scanner infer the type from the extension, and with no callback the
     * caller is not told when scanning finishes.
     */
    fun recordedFileScanner(context: Context?, filePath: String){
        try {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(filePath),
                null,
                null
            )
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to scan file.", e)
        }
    }

    fun showLocationSettings(context: Context){
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // No try block here, so a missing settings screen throws to the caller, unlike
        // openGallery.
        context.startActivity(intent)
    }

    fun showWifiSettings(context: Context){
        val intent = Intent()
        intent.action = Settings.ACTION_WIFI_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun isTalkbackEnabled(context: Context): Boolean{
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // True only when accessibility is on and touch exploration is active, which is the mode
        // TalkBack enables.
        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }

    /**
     * An empty fileUri opens the directory picker instead; otherwise the list is sent at once as
     * onReceivedAvatarFileList with the same uri, and a failed scan sends no callback.
     */
    fun setAvatarDirectory(context: Context?, fileUri: String, listener: MocopiUIListener?){
        try{
            // Stored before either branch so the picker activity can reach the listener later.
            MocopiUIActivity.mocopiUIListener = listener
            if (fileUri == ""){
                changeAvatarDirectory(listener)
                return
            }
            if (!getAvatarFiles(context, Uri.parse(fileUri))) return
            MocopiUIActivity.mocopiUIListener?.
            onReceivedAvatarFileList(fileNameList, fileUri)

        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to set avatar directory.", e)
        }
    }

    fun changeAvatarDirectory(listener: MocopiUIListener?){
        try{
            MocopiUIActivity.mocopiUIListener = listener
            val unityPlayerActivity = UnityPlayer.currentActivity
            Intent(Intent.ACTION_MAIN).apply {
                // Started by class name from the Unity activity; the chosen directory comes back
                // only through the static listener set above.
                setClassName(unityPlayerActivity, "com.draratro.mocopiuilibrary.MocopiUIActivity")

                unityPlayerActivity.startActivity(this)
            }

        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to set avatar directory.", e)
        }
    }

    /**
     * Loads the whole file into memory and returns it as one Base64 string; a null name, missing
     * file or read error gives null.
     */
    fun readAvatarFile(context: Context, fileUri: String?, fileName: String?): String?{
        var avatarFile: String?
        try {
            val directory = DocumentFile.fromTreeUri(context, Uri.parse(fileUri)) ?: return null
            val file = directory.findFile(fileName!!)
            if (file != null){
                val charset = StandardCharsets.UTF_8
                val inputStream = context.contentResolver.openInputStream(file.uri)
                val bytes = inputStream!!.readBytes()
                val encodedByte = Base64.getEncoder().encode(bytes)
                avatarFile = String(encodedByte, charset)
                inputStream.close()
            }else{
                Log.e("mocopiUILibrary", "Failed to load avatar files.")
                return null
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to load avatar files.",e)
            return null
        }
        return avatarFile
    }

    /**
     * Streams a file to the listener as numbered Base64 chunks, then sends
     * onLoadedAvatarFileBinary(true); missing files, small files and errors send only that end
     * signal.
     */
    fun readAvatarFileBinary(context: Context, fileUri: String?, fileName: String?, listener: MocopiUIListener?){
        var avatarFileBinary: String?
        try {
            MocopiUIActivity.mocopiUIListener = listener
            if (MocopiUIActivity.mocopiUIListener == null){
                Log.e("mocopiUILibrary", "Failed to load avatar files.")
                MocopiUIActivity.mocopiUIListener?.
                onLoadedAvatarFileBinary(true)
                return
            }

            val directory = DocumentFile.fromTreeUri(context, Uri.parse(fileUri))
            val file = directory?.findFile(fileName!!)
            if (file != null){
                val charset = StandardCharsets.UTF_8
                // Files under 4096 bytes are not streamed; only the end signal is sent.
                if(file.length() < 4096){
                    Log.w("mocopiUILibrary", "Failed to load avatar files.")
                    MocopiUIActivity.mocopiUIListener?.
                    onLoadedAvatarFileBinary(true)
                    return
                }
                var inputStream = context.contentResolver.openInputStream(file.uri)
                // Each chunk is about a quarter of the file's size, so most files arrive in about
                // four callbacks. For example, a size of 10000 gives 2500-byte reads and counts 1
                // to 4.
                val partSize = (file.length()/MocopiUIConst.LOAD_BINARY_COUNT).toInt()
                val buffer = ByteArray(partSize)
                var readSize = 0
                var count = 0
                // A read can return fewer bytes than the buffer, and a remainder from integer
                // division adds one extra chunk, e.g. size 10001 gives 2500-byte reads and a fifth
                // one-byte chunk.
                while (inputStream!!.read(buffer).also { readSize = it } != -1){
                    count++
                    // Only the bytes filled by this read belong to the chunk
                    val encodedByte = Base64.getEncoder().encode(buffer.copyOf(readSize))
                    avatarFileBinary = String(encodedByte, charset)
                    // count starts at 1, letting the receiver order chunks and know how many came.
                    MocopiUIActivity.mocopiUIListener?.onReceivedAvatarFileBinary(avatarFileBinary, count)
                }
                MocopiUIActivity.mocopiUIListener?.
                onLoadedAvatarFileBinary(true)
                inputStream.close()
            }else{
                Log.e("mocopiUILibrary", "Failed to load avatar files.")
                MocopiUIActivity.mocopiUIListener?.
                onLoadedAvatarFileBinary(true)
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to load avatar files.",e)
            MocopiUIActivity.mocopiUIListener?.
            onLoadedAvatarFileBinary(true)
            return
        }
    }

    /**
     * True only when the tree opens and contains the name; a null context or name throws inside
     * the try and gives false.
     */
    fun existsAvatarFile(context: Context?, fileUri: String?, fileName: String?): Boolean{
        try {
            val directory = DocumentFile.fromTreeUri(context!!, Uri.parse(fileUri))
            if (directory != null){
                if(directory.findFile(fileName!!) == null){
                    return false
                }
            }else{
                return false
            }
        } catch (e: Exception) {
            Log.e("mocopiUILibrary", "Failed to load avatar files.",e)
            return false
        }
        return true
    }

    fun launchCamera(listener: MocopiUIListener?) {

        // Set before the null check so a null listener also clears any earlier one; with no
        // listener the capture activity is never started.
        ImageCaptureActivity.mocopiUIListener = listener
        if (ImageCaptureActivity.mocopiUIListener == null){
            Log.e("mocopiUILibrary", "Failed to capture image.")
            ImageCaptureActivity.mocopiUIListener?.onCapturedCameraImage(false)
            return
        }
        try {
            val unityPlayerActivity = UnityPlayer.currentActivity
            Intent(Intent.ACTION_MAIN).apply {
                // The capture result is reported only through this static listener, via
                // onCapturedCameraImage.
                setClassName(unityPlayerActivity, "com.draratro.mocopiuilibrary.ImageCaptureActivity")

                unityPlayerActivity.startActivity(this)
            }
        } catch (e: Exception){
            Log.e("mocopiUILibrary", "Failed to capture image.", e)
        }

    }

    fun showApplicationSettings(context: Context){
        // The "package:" scheme points the details screen at this app rather than at another
        // package.
        val packText = "package:${context.packageName}"
        val packUri = Uri.parse(packText)
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packUri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(this)
        }
    }

    /**
     * Each call builds or reuses the AES-256-GCM master key and opens a separate encrypted file,
     * so values written under one fileName are not visible under another; on failure the trace is
     * printed and the earlier preferences instance stays in use.
     */
    fun secretManager(context: Context, fileName: String?){
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            //If null or empty is specified, save to the package name file.
            val preferencesName = if (fileName.isNullOrEmpty()){
                context.packageName
            }else{
                fileName
            }
            sharedPreferences = EncryptedSharedPreferences.create(
                context,
                preferencesName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM

            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putEncryptedSharedPreferences(key: String?, value: String?): Boolean{
        val sPref = sharedPreferences ?: return false
        val editor = sPref.edit()
        editor.putString(key,value)
        // commit writes synchronously and returns whether the write succeeded; false also means
        // secretManager has not opened a store.
        return editor.commit()
    }

    fun getEncryptedSharedPreferences(key: String?): String?{
        val sPref = sharedPreferences ?: return null
        // Null both when the key is absent and when no store is open.
        return sPref.getString(key, null)
    }

    fun deleteEncryptedSharedPreferences(key: String?): Boolean{
        val sPref = sharedPreferences ?: return false
        val editor = sPref.edit()
        editor.remove(key)
        // Removing a missing key still commits and normally returns true.
        return editor.commit()
    }

    /**
     * Returns null when the uri is null or its decoded path has no colon, because indexing the
     * split result then throws and is caught.
     */
    fun getFilePathFromURI(context: Context?, fileUri: String?): String?{
        // Build the file path from the file URI path, eg. primary:mocopi/Record/xxxx.vrma
        try{
            // Decoded first because tree uris encode the colon as %3A, which would otherwise never
            // split.
            val stringDecode = URLDecoder.decode(fileUri, StandardCharsets.UTF_8.name())
            val decodeUri = Uri.parse(stringDecode)

            val segment = decodeUri!!.path!!
            // Only the text between the first and second colon is kept:
            // "/tree/primary:mocopi/Record/a.vrma" yields "mocopi/Record/a.vrma", giving
            // "/storage/emulated/0/mocopi/Record/a.vrma".
            val typesArray = segment.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            //eg. /storage/emulated/0/mocopi/Record/xxxx.vrma
            val filePath = "/storage/emulated/0/" + typesArray[1]
            return filePath
        } catch (e:Exception){
            Log.w("mocopiUILibrary", "Failed to parse avatar file uri.", e)
            return null
        }
    }

    fun setBackKeyEventHandler(listener: MocopiUIListener?) {
        // Only stores the listener on UnityPlayerActivity; passing null clears it.
        UnityPlayerActivity.mocopiUIListener = listener
    }

    /**
     * Only NameNotFoundException counts as not installed; any other exception from the package
     * manager reaches the caller.
     */
    fun existsExternalApp(context: Context, packageName: String): Boolean {

        var applicationInfo: ApplicationInfo
        try {
            // API 33 added the ApplicationInfoFlags overload, and the int-flag form is used below
            // that; both ask for no extra info.
            applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    packageName, PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                context.packageManager.getApplicationInfo(packageName, 0)
            }
            // found package name
            Log.i("mocopiUILibrary", "The specified app is already installed. specified package name:${packageName}, got app name :${applicationInfo.name}")
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // not found
        Log.i("mocopiUILibrary", "The specified app is not installed. specified package name:${packageName}")
        return false
    }

    fun isHeadphonesPlugged(): Boolean {
        // Builds a new UnityPlayerActivity object instead of using the running Unity activity.
        return UnityPlayerActivity().isHeadphonesPluggedAtActivity()
    }
}
