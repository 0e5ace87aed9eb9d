/*
 * Holds location points in a local SQLite table until they are sent in batches. `meter` appends a
 * row, `lote` reads the oldest rows by id as a JSON array along with the highest id read, and
 * `quitarHasta` deletes every row up to that id. A caller therefore reads a batch, sends it, then
 * removes exactly what it read. Rows inserted in between get higher AUTOINCREMENT ids and survive.
 */
package com.tallavio.chofer

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** Cola local (cola.db) de puntos pendientes.
 * Los puntos se quitan con [quitarHasta] o [vaciar]; nada se borra solo. */
class Cola(context: Context) : SQLiteOpenHelper(context, "cola.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE punto (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "t INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, " +
            "prec REAL, vel REAL, rumbo REAL, bat INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, viejo: Int, nuevo: Int) { }

    data class Punto(val t: Long, val lat: Double, val lon: Double,
        val prec: Float?, val vel: Float?, val rumbo: Float?, val bat: Int?)

    /**
     * Null optional fields are left out of the values, so those columns stay NULL and `lote` later
     * omits them from the JSON.
     */
    fun meter(p: Punto) {
        writableDatabase.insert("punto", null, ContentValues().apply {
            put("t", p.t); put("lat", p.lat); put("lon", p.lon)
            p.prec?.let { put("prec", it) }
            p.vel?.let { put("vel", it) }
            p.rumbo?.let { put("rumbo", it) }
            p.bat?.let { put("bat", it) }
        })
    }

    fun cuantos(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM punto", null).use { c ->
        c.moveToFirst(); c.getInt(0) }

    /**
     * On an empty table MIN returns one row holding NULL, which the isNull check turns into null.
     */
    fun masViejo(): Long? = readableDatabase.rawQuery(
        "SELECT MIN(t) FROM punto", null).use { c ->
        if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    /** Hasta [max] puntos más viejos en JSON, junto con el mayor id leído. */
    fun lote(max: Int = 500): Pair<Long, JSONArray>? {
        val arr = JSONArray()
        // Stays -1 when the query returns no rows, because AUTOINCREMENT ids start at 1; that case
        // returns null.
        var mayor = -1L
        readableDatabase.rawQuery(
            "SELECT id, t, lat, lon, prec, vel, rumbo, bat FROM punto " +
            "ORDER BY id LIMIT $max", null).use { c ->
            while (c.moveToNext()) {
                // Rows arrive in id order, so the last id kept is the batch's largest.
                mayor = c.getLong(0)
                arr.put(JSONObject().apply {
                    put("t", c.getLong(1))
                    put("lat", c.getDouble(2))
                    put("lon", c.getDouble(3))
                    if (!c.isNull(4)) put("prec", c.getDouble(4))
                    if (!c.isNull(5)) put("vel", c.getDouble(5))
                    if (!c.isNull(6)) put("rumbo", c.getDouble(6))
                    if (!c.isNull(7)) put("bat", c.getInt(7))
                })
            }
        }
        return if (mayor >= 0) Pair(mayor, arr) else null
    }

    fun quitarHasta(id: Long) {
        writableDatabase.delete("punto", "id <= ?", arrayOf(id.toString()))
    }

    fun vaciar() { writableDatabase.delete("punto", null, null) }
}
