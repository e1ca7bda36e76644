// Stand-in for the phone's external-storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks. It serves a real folder: the
// document id "primary:<path>" is <root>/<path>. It answers the document and child-document
// queries of tree uris and opens files for reading.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract
import java.io.File

class ExternalStorageProvider(private val root: File) : ContentProvider() {

    override fun onCreate() = true

    private fun fileOf(documentId: String) = File(root, documentId.substringAfter(':'))

    private fun idOf(file: File) = "primary:" + file.relativeTo(root).path

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        // A missing file still yields a row here, with size 0; the platform provider throws
        // FileNotFoundException instead.
        val file = fileOf(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") {
            file.listFiles()?.sorted() ?: emptyList()
        } else {
            listOf(file)
        }
        val columns = projection ?: arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE
        )
        val cursor = MatrixCursor(columns)
        for (f in files) {
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> idOf(f)
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> getType(f)
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
        return cursor
    }

    /**
     * Every file is octet-stream here; the platform provider derives the type from the file
     * extension.
     */
    private fun getType(file: File) =
        if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"

    override fun getType(uri: Uri) = getType(fileOf(DocumentsContract.getDocumentId(uri)))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode)
    )

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ) = 0
}
