/*
 * Keeps the driver app's settings in two private SharedPreferences stores: an encrypted one that
 * holds only the llave, and a plain one for the shift state, timestamps, the last error and cached
 * task JSON. init must run before any property is used, since both stores are built from the
 * context it saves. The plain "tiene_llave" flag mirrors whether a llave is stored, so it can be
 * checked without opening the encrypted file, and olvidar wipes both stores.
 */
package com.tallavio.chofer

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Guarda la Llave Única del dispositivo cifrada (EncryptedSharedPreferences).
 * No se guarda en texto claro. */
object Llave {
    private lateinit var ctx: Context
    private lateinit var claro: SharedPreferences

    fun init(context: Context) {
        // Keeping the application context rather than the caller's lets this process-wide object
        // hold it without pinning an Activity.
        ctx = context.applicationContext
        claro = ctx.getSharedPreferences("chofer", Context.MODE_PRIVATE)
    }

    /**
     * Built on the first use of llave, so init must already have run; tieneLlave and the plain
     * properties never touch it.
     */
    private val cifrado: SharedPreferences by lazy { crearCifrado() }

    // Si el archivo cifrado no se puede abrir, se borra y se crea de nuevo.
    private fun crearCifrado(): SharedPreferences = try {
        crear("chofer_llave")
    } catch (e: Exception) {
        // Deleting the unreadable file drops the stored llave, so the plain "tiene_llave" flag
        // goes with it and the login panel comes back.
        ctx.deleteSharedPreferences("chofer_llave")
        claro.edit().putBoolean("tiene_llave", false).apply()
        // This second attempt is not caught, so a repeat failure reaches whoever read or wrote
        // llave.
        crear("chofer_llave")
    }

    private fun crear(nombre: String): SharedPreferences {
        val maestra = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, nombre, maestra,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var llave: String?
        get() = cifrado.getString("llave", null)
        set(v) {
            // A null value removes the entry instead of storing null, and the plain flag is then
            // written to match, true for any non-null value.
            cifrado.edit().apply { if (v == null) remove("llave") else putString("llave", v) }.apply()
            claro.edit().putBoolean("tiene_llave", v != null).apply()
        }

    val tieneLlave: Boolean get() = claro.getBoolean("tiene_llave", false)

    var chofer: String?
        get() = claro.getString("chofer", null)
        set(v) = claro.edit().putString("chofer", v).apply()

    var turnoAbierto: Boolean
        get() = claro.getBoolean("turno_abierto", false)
        set(v) = claro.edit().putBoolean("turno_abierto", v).apply()

    var cierreAutomatico: Long
        get() = claro.getLong("cierre", 0L)
        set(v) = claro.edit().putLong("cierre", v).apply()

    var dormidoHasta: Long
        get() = claro.getLong("dormido_hasta", 0L)
        set(v) = claro.edit().putLong("dormido_hasta", v).apply()

    var ultimoEnvio: Long
        get() = claro.getLong("ultimo_envio", 0L)
        set(v) = claro.edit().putLong("ultimo_envio", v).apply()

    var ultimoError: String?
        get() = claro.getString("ultimo_error", null)
        set(v) = claro.edit().putString("ultimo_error", v).apply()

    /** Tareas guardadas como JSON crudo. */
    var tareasJson: String?
        get() = claro.getString("tareas_json", null)
        set(v) = claro.edit().putString("tareas_json", v).apply()

    var tareasBajadas: Long
        get() = claro.getLong("tareas_bajadas", 0L)
        set(v) = claro.edit().putLong("tareas_bajadas", v).apply()

    var tareasVersionBajada: String?
        get() = claro.getString("tareas_version_bajada", null)
        set(v) = claro.edit().putString("tareas_version_bajada", v).apply()

    var versionTareas: String?
        get() = claro.getString("version_tareas", null)
        set(v) = claro.edit().putString("version_tareas", v).apply()

    var tareasActualizadas: Long
        get() = claro.getLong("tareas_actualizadas", 0L)
        set(v) = claro.edit().putLong("tareas_actualizadas", v).apply()

    /**
     * Clearing llave first removes it from the encrypted store; the plain clear then drops every
     * other setting, chofer and the cached tasks included, so the getters fall back to their
     * defaults such as 0L and false.
     */
    fun olvidar() {
        llave = null
        claro.edit().clear().apply()
    }
}
