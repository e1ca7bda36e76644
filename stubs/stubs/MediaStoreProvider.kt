// Stand-in for the phone's media store (authority "media"), which Robolectric lacks. An insert
// carrying a display name makes an entry whose file is
// <MocopiUIConst.STORAGE_FILE_PATH>/Pictures/<display name>, where a phone keeps a new picture,
// and opening the entry gives that file.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.draratro.mocopiuilibrary.MocopiUIConst
import java.io.File

class MediaStoreProvider : ContentProvider() {

    private val files = ArrayList<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        files.add(File(MocopiUIConst.STORAGE_FILE_PATH + "/Pictures/" + name))
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files[ContentUris.parseId(uri).toInt() - 1]
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Queries give null here, where the media store returns a cursor.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = null

    /**
     * Every entry reports image/png here, whatever MIME type the insert gave, unlike the real
     * media store.
     */
    override fun getType(uri: Uri) = "image/png"

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ) = 0
}
