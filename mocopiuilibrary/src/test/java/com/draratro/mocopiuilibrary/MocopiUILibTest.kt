/*
 * Checks MocopiUILib's calls one by one under Robolectric, each against a fresh game activity and
 * stub providers for documents, media and the keystore. Every listener callback is recorded as one
 * string in heard, so a test can compare the whole order of callbacks at once. Activities the
 * library starts are built from the intents the game recorded, and their results are fed back
 * through their shadows. Avatar files live in a temporary Documents folder reached through a tree
 * uri, while camera pictures land under the shared storage path and are removed after each test.
 */
package com.draratro.mocopiuilibrary

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaScannerConnection
import stubs.AndroidKeyStoreProvider
import stubs.ExternalStorageProvider
import stubs.MediaStoreProvider
import java.io.File
import java.io.SequenceInputStream
import java.security.Security
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MocopiUILibTest {

    @get:Rule
    val storage = TemporaryFolder()

    private val lib = MocopiUILib()
    private lateinit var game: UnityPlayerActivity
    private lateinit var documents: File
    private lateinit var treeUri: String
    /**
     * Entries look like "chunk 2 <Base64>" or "list a.vrm,b.vrm <uri>". Tests split them on
     * spaces, which works because Base64, the uris and the file names used here hold none.
     */
    private val heard = ArrayList<String>()

    private val listener = object : MocopiUIListener {
        override fun onReceivedAvatarFileList(fileNameList: String?, uri: String?) {
            heard += "list $fileNameList $uri"
        }
        override fun onReceivedAvatarFileBinary(binaryData: String?, readCount: Int?) {
            heard += "chunk $readCount $binaryData"
        }
        override fun onLoadedAvatarFileBinary(isLoaded: Boolean) {
            heard += "loaded $isLoaded"
        }
        override fun onCapturedCameraImage(result: Boolean) {
            heard += "captured $result"
        }
        override fun onClickBackKey() {
            heard += "back"
        }
    }

    // The camera writes under /storage/emulated/0/Pictures; what a test writes there is removed.
    private val pictures = File(MocopiUIConst.STORAGE_FILE_PATH, "Pictures")
    /**
     * This is the outermost missing ancestor of Pictures, found when each test instance is built.
     * For example, if /storage exists but /storage/emulated does not, it is /storage/emulated, and
     * deleting it removes every folder the test made. It is null when Pictures already exists.
     */
    private val madeFolder = generateSequence(pictures) { it.parentFile }.lastOrNull { !it.exists() }
    /**
     * These are the names present before the test; removePictures deletes only entries not in this
     * set, so pictures that were already there survive.
     */
    private val keptPictures = pictures.list()?.toSet().orEmpty()

    @Before
    fun setUp() {
        // setup() runs onCreate, which in the stub makes this activity
        // UnityPlayer.currentActivity.
        game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        documents = storage.newFolder("Documents")
        // The provider's root is storage.root, so document id "primary:Documents" maps to the
        // documents folder.
        treeUri = DocumentsContract.buildTreeDocumentUri(MocopiUIConst.URI_STORAGE, "primary:Documents")
            .toString()
        ContentProviderController.of(ExternalStorageProvider(storage.root)).create(MocopiUIConst.URI_STORAGE)
        ContentProviderController.of(MediaStoreProvider()).create(MediaStore.AUTHORITY)
        // Security.addProvider ignores a name already installed, so the old provider is removed
        // first; each test then starts with a provider whose key map is empty.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    @After
    fun removePictures() {
        pictures.listFiles()?.filter { it.name !in keptPictures }?.forEach { it.delete() }
        madeFolder?.deleteRecursively()
    }

    /**
     * Each file's content is its own name, so reading "a.vrm" gives the 5 bytes of "a.vrm".
     */
    private fun avatars(vararg names: String) = names.forEach { File(documents, it).writeText(it) }

    /**
     * Takes the next intent the game started and runs it as the given activity through setup().
     * After that, the activity's own request can be read from its shadow.
     */
    private fun startedActivity(type: Class<out Activity>): Activity =
        Robolectric.buildActivity(type, shadowOf(game).nextStartedActivity).setup().get()

    @Test
    fun changeAvatarDirectoryOpensPickerAndReportsChosenFolder() {
        avatars("a.vrm", "b.vrm", "notes.txt")
        lib.changeAvatarDirectory(listener)
        val picker = startedActivity(MocopiUIActivity::class.java)
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        assertEquals(
            DocumentsContract.buildDocumentUri(MocopiUIConst.URI_STORAGE, MocopiUIConst.URI_DOCUMENT),
            request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)
        )
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(treeUri)))
        // notes.txt is left out of the list, and the order follows the stub's sorted listing.
        assertEquals(listOf("list a.vrm,b.vrm $treeUri"), heard)
        // The chosen tree must be kept as a persisted permission so that it is still readable
        // later.
        assertEquals(Uri.parse(treeUri), game.contentResolver.persistedUriPermissions.single().uri)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun cancelledPickerReportsNoFolder() {
        lib.changeAvatarDirectory(listener)
        val picker = startedActivity(MocopiUIActivity::class.java)
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        shadowOf(picker).receiveResult(request, Activity.RESULT_CANCELED, null)
        // An entry ends with a space only when the uri is an empty string, so a cancel reports ""
        // rather than null.
        assertTrue(heard.single().endsWith(" "))
        assertTrue(picker.isFinishing)

        // A pick that is no folder fails to load, and the picker still closes.
        lib.changeAvatarDirectory(listener)
        val failing = startedActivity(MocopiUIActivity::class.java)
        // This is a document uri rather than a tree uri, although it names the same folder.
        val document = DocumentsContract.buildDocumentUri(MocopiUIConst.URI_STORAGE, "primary:Documents")
        shadowOf(failing).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(failing.isFinishing)
    }

    @Test
    fun setAvatarDirectoryListsSavedFolderOrOpensPicker() {
        avatars("a.vrm", "b.vrm")
        lib.setAvatarDirectory(game, treeUri, listener)
        assertEquals(listOf("list a.vrm,b.vrm $treeUri"), heard)

        // An empty saved uri makes the library start the picker instead of listing.
        lib.setAvatarDirectory(game, "", listener)
        assertEquals(MocopiUIActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun getAvatarFilesJoinsVrmNamesAndGivesEmptyForNone() {
        val uri = Uri.parse(treeUri)
        avatars("notes.txt")
        // A folder holding no .vrm file still counts as success, with an empty list stored in the
        // companion field.
        assertTrue(MocopiUILib.getAvatarFiles(game, uri))
        assertEquals("", MocopiUILib.fileNameList)

        avatars("a.vrm", "b.vrm")
        assertTrue(MocopiUILib.getAvatarFiles(game, uri))
        assertEquals("a.vrm,b.vrm", MocopiUILib.fileNameList)
    }

    @Test
    fun existsAndReadAvatarFile() {
        avatars("a.vrm")
        assertTrue(lib.existsAvatarFile(game, treeUri, "a.vrm"))
        assertFalse(lib.existsAvatarFile(game, treeUri, "missing.vrm"))
        assertEquals(Base64.getEncoder().encodeToString("a.vrm".toByteArray()), lib.readAvatarFile(game, treeUri, "a.vrm"))
        assertNull(lib.readAvatarFile(game, treeUri, "missing.vrm"))

        // A stream that has only part of the file available at first is still read whole.
        val a = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), "primary:Documents/a.vrm")
        // This registered stream replaces what the resolver gives for that uri.
        // SequenceInputStream serves one part per read, first 2 bytes ("a.") and then 3 ("vrm"),
        // so a single read would lose the tail.
        shadowOf(game.contentResolver).registerInputStream(a, SequenceInputStream("a.".byteInputStream(), "vrm".byteInputStream()))
        assertEquals(Base64.getEncoder().encodeToString("a.vrm".toByteArray()), lib.readAvatarFile(game, treeUri, "a.vrm"))
    }

    @Test
    fun readAvatarFileBinaryStreamsQuarterChunks() {
        // 10000 bytes whose values wrap through -128..127, so byte order mistakes show up.
        val bytes = ByteArray(10000) { it.toByte() }
        File(documents, "big.vrm").writeBytes(bytes)
        lib.readAvatarFileBinary(game, treeUri, "big.vrm", listener)
        // dropLast(1) removes the final "loaded true", and each remaining entry splits into
        // ["chunk", number, Base64].
        val chunks = heard.dropLast(1).map { it.split(" ") }
        // Exactly four chunks numbered from 1 are expected. Whatever their sizes, decoding and
        // joining them must give back all 10000 bytes in order.
        assertEquals(listOf("1", "2", "3", "4"), chunks.map { it[1] })
        assertArrayEquals(bytes, chunks.map { Base64.getDecoder().decode(it[2]) }.reduce { a, b -> a + b })
        assertEquals("loaded true", heard.last())

        // A stream that has only part of the file available at first still arrives whole.
        val big = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), "primary:Documents/big.vrm")
        // The first part holds only 2000 bytes, less than a quarter (2500), so one read cannot
        // fill the first chunk.
        shadowOf(game.contentResolver).registerInputStream(big, SequenceInputStream(bytes.copyOf(2000).inputStream(), bytes.copyOfRange(2000, 10000).inputStream()))
        heard.clear()
        lib.readAvatarFileBinary(game, treeUri, "big.vrm", listener)
        assertArrayEquals(bytes, heard.dropLast(1).map { Base64.getDecoder().decode(it.split(" ")[2]) }.reduce { a, b -> a + b })
    }

    @Test
    fun readAvatarFileBinaryOfSmallFileOnlySignalsEnd() {
        avatars("small.vrm")
        lib.readAvatarFileBinary(game, treeUri, "small.vrm", listener)
        // A 9-byte file ("small.vrm") sends no chunk at all, only the end signal.
        assertEquals(listOf("loaded true"), heard)
    }

    /**
     * The photo, if any, is written to the EXTRA_OUTPUT uri before the result is delivered. A null
     * photo leaves that uri unwritten.
     */
    private fun capture(photo: ByteArray?, result: Int): Activity {
        lib.launchCamera(listener)
        val camera = startedActivity(ImageCaptureActivity::class.java)
        val request = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        if (photo != null) game.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        shadowOf(camera).receiveResult(request, result, null)
        return camera
    }

    @Test
    fun launchCameraCopiesPhotoToCache() {
        val cache = File(game.externalCacheDir, "cache.png")
        // This older content is 13 bytes, longer than the 7-byte photo, so a copy that did not
        // replace the whole file would leave trailing bytes and fail the comparison below.
        cache.writeText("earlier photo")
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        capture(photo, Activity.RESULT_OK)
        assertArrayEquals(photo, cache.readBytes())
        assertEquals(listOf("captured true"), heard)
    }

    @Test
    fun cancelledOrMissingPhotoReportsFalse() {
        capture(null, Activity.RESULT_CANCELED)
        // A RESULT_OK with nothing written to the output also reports false, and the camera
        // activity still finishes.
        assertTrue(capture(null, Activity.RESULT_OK).isFinishing)
        assertEquals(listOf("captured false", "captured false"), heard)
    }

    @Test
    fun encryptedPreferencesRoundTripAfterSecretManager() {
        // Before secretManager has run, put gives false and get gives null.
        assertFalse(lib.putEncryptedSharedPreferences("token", "s3cret"))
        assertNull(lib.getEncryptedSharedPreferences("token"))

        lib.secretManager(game, "secrets")
        assertTrue(lib.putEncryptedSharedPreferences("token", "s3cret"))
        assertEquals("s3cret", lib.getEncryptedSharedPreferences("token"))
        val stored = game.getSharedPreferences("secrets", Context.MODE_PRIVATE).all.toString()
        // Neither the key nor the value may appear in plain text in the backing preferences file.
        assertFalse(stored.contains("s3cret") || stored.contains("token"))
        assertTrue(lib.deleteEncryptedSharedPreferences("token"))
        assertNull(lib.getEncryptedSharedPreferences("token"))
    }

    @Test
    fun secretManagerWithoutNameUsesPackageName() {
        // With a null name, the preferences file is named after the package.
        lib.secretManager(game, null)
        assertTrue(lib.putEncryptedSharedPreferences("token", "s3cret"))
        assertEquals("s3cret", lib.getEncryptedSharedPreferences("token"))
        assertTrue(game.getSharedPreferences(game.packageName, Context.MODE_PRIVATE).all.isNotEmpty())
    }

    /**
     * Drains every recorded start until the first null. This also empties the queue, so later
     * checks see only new starts.
     */
    private fun startedActions() = generateSequence { shadowOf(game).nextStartedActivity }.map { it.action }.toList()

    @Test
    fun requestEnableBluetoothAsksForPermissionsThenEnabling() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        lib.requestEnableBluetooth(game)
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(game).lastRequestedPermission.requestedPermissions.toList()
        )
        // Without the permissions, the library only asks for them and does not yet ask to enable
        // Bluetooth.
        assertFalse(BluetoothAdapter.ACTION_REQUEST_ENABLE in startedActions())

        // Only BLUETOOTH_CONNECT is granted, and that alone is enough for the enable request to
        // follow.
        shadowOf(game.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        lib.requestEnableBluetooth(game)
        assertEquals(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE), startedActions())

        adapter.setEnabled(true)
        lib.requestEnableBluetooth(game)
        // When the adapter is already enabled, nothing is started.
        assertEquals(emptyList<String>(), startedActions())
    }

    @Test
    fun openGalleryStartsGallerySelector() {
        lib.openGallery(game)
        // The gallery is reached through the intent's selector, which must carry the APP_GALLERY
        // category.
        val selector = shadowOf(game).nextStartedActivity.selector!!
        assertTrue(selector.hasCategory(Intent.CATEGORY_APP_GALLERY))
    }

    @Test
    fun showAndHideSystemBars() {
        lib.hideSystemBars(game)
        // Runs what is pending on the main looper before the insets are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(game.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))

        lib.showSystemBars(game)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        // Showing the bars also sets the status bar to black.
        assertEquals(android.graphics.Color.BLACK, game.window.statusBarColor)
    }

    @Test
    fun recordedFileScannerHandsPathToMediaScanner() {
        lib.recordedFileScanner(game, "/storage/emulated/0/mocopi/Record/x.vrma")
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/storage/emulated/0/mocopi/Record/x.vrma"))
    }

    @Test
    fun settingsPagesStartTheirIntents() {
        lib.showLocationSettings(game)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).nextStartedActivity.action)
        lib.showWifiSettings(game)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).nextStartedActivity.action)
        lib.showApplicationSettings(game)
        val appPage = shadowOf(game).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPage.action)
        // The application page is opened for this app through a "package:" uri.
        assertEquals(Uri.parse("package:${game.packageName}"), appPage.data)
    }

    @Test
    fun talkbackNeedsTouchExploration() {
        val accessibility = shadowOf(game.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        accessibility.setEnabled(true)
        // Accessibility being enabled is not enough; touch exploration must be on too.
        assertFalse(lib.isTalkbackEnabled(game))
        accessibility.setTouchExplorationEnabled(true)
        assertTrue(lib.isTalkbackEnabled(game))
    }

    @Test
    fun getFilePathFromURIMapsToStorageOrNull() {
        val uri = DocumentsContract.buildDocumentUri(MocopiUIConst.URI_STORAGE, "primary:mocopi/Record/x.vrma")
        // Document id "primary:mocopi/Record/x.vrma" maps to the path under /storage/emulated/0.
        assertEquals("/storage/emulated/0/mocopi/Record/x.vrma", lib.getFilePathFromURI(game, uri.toString()))
        // A uri from another authority gives null.
        assertNull(lib.getFilePathFromURI(game, "content://media/external/video/1"))
    }

    @Test
    fun backKeyReachesListenerWhenSet() {
        // With no handler set, the first press records nothing, so exactly one "back" is expected.
        lib.setBackKeyEventHandler(null)
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        lib.setBackKeyEventHandler(listener)
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf("back"), heard)
    }

    @Test
    fun existsExternalApp() {
        shadowOf(game.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.viewer"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.viewer" }
        })
        assertTrue(lib.existsExternalApp(game, "com.example.viewer"))
        assertFalse(lib.existsExternalApp(game, "com.example.missing"))
    }

    @Test
    fun isHeadphonesPluggedSeesHeadset() {
        // With no output device added, the check gives false.
        assertFalse(lib.isHeadphonesPlugged())
        val audio = shadowOf(game.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false)
        assertTrue(lib.isHeadphonesPlugged())
    }
}
