// Stand-in for the phone's own content providers (contacts, call log, SMS/MMS, calendar, media
// store): they belong to the device, so under Robolectric this one serves rows from a JSON file.
package `in`.torvara.mobirecover.companion.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import org.robolectric.Robolectric

/**
 * The file maps each content URI to its rows, e.g. `{"content://sms": [{"address": "+15550100"}]}`.
 * Each URI's rows become a SQLite table, so the projection, the selection with its `?` arguments
 * and the sort order are answered as a phone's provider answers them. A column that a query names
 * and no row gives is there and null, as an empty field is on a phone. A row's `_data` names a file
 * beside the JSON: its bytes are what `openInputStream(<uri>/<_id>)` reads.
 */
class DeviceProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // A URI the file doesn't name has no rows, as a message without addresses has none.
        val table = tables[uri.toString()] ?: return MatrixCursor(projection ?: emptyArray())
        while (true) {
            try {
                return db!!.query(table, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (e: SQLiteException) {
                // A phone's provider has every column: one that no row gives is added, null in each row.
                val column = Regex("no such column: \"?(\\w+)").find(e.message ?: "")?.groupValues?.get(1) ?: throw e
                db!!.execSQL("ALTER TABLE $table ADD COLUMN \"$column\"")
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val data = query(Uri.parse(uri.toString().substringBeforeLast('/')), arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment!!), null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(file.parentFile, data), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    companion object {
        /** The authorities that Exporters queries. */
        private val AUTHORITIES = listOf("com.android.contacts", "call_log", "sms", "mms", "com.android.calendar", "media")
        private lateinit var file: File
        private var db: SQLiteDatabase? = null
        /** Table name per content URI. */
        private val tables = HashMap<String, String>()

        /** Serves [json] under every authority that the exporters read, in place of what was served. */
        fun install(json: File) {
            file = json
            db?.close()
            tables.clear()
            val db = SQLiteDatabase.create(null)
            this.db = db
            val data = JSONObject(json.readText())
            for ((i, uri) in data.keys().asSequence().withIndex()) {
                val rows = data.getJSONArray(uri).let { array -> (0 until array.length()).map(array::getJSONObject) }
                // A column takes its type from its first value that isn't null: INTEGER or REAL for a
                // number, so "mid = ?" matches as on a phone, and TEXT otherwise, which keeps a number
                // such as "+1555" as it is.
                val types = LinkedHashMap<String, String?>()
                for (row in rows) for (key in row.keys()) {
                    if (types[key] == null) types[key] = when (row.get(key)) {
                        JSONObject.NULL -> null
                        is Int, is Long, is Boolean -> "INTEGER"
                        is Number -> "REAL"
                        else -> "TEXT"
                    }
                }
                if (types.isEmpty()) continue
                val table = "t$i"
                db.execSQL("CREATE TABLE $table (${types.entries.joinToString { "\"${it.key}\" ${it.value ?: ""}" }})")
                for (row in rows) {
                    val values = ContentValues()
                    for (key in row.keys()) when (val v = row.get(key)) {
                        JSONObject.NULL -> values.putNull(key)
                        is Boolean -> values.put(key, v)
                        is Int, is Long -> values.put(key, (v as Number).toLong())
                        is Number -> values.put(key, v.toDouble())
                        else -> values.put(key, v.toString())
                    }
                    db.insert(table, null, values)
                }
                tables[uri] = table
            }
            for (authority in AUTHORITIES) Robolectric.setupContentProvider(DeviceProvider::class.java, authority)
        }
    }
}
