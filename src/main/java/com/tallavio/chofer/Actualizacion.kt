package com.tallavio.chofer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Autoactualizacion propia. La app mira cada rato el "version.json" de la pagina, y si hay una
// version mas nueva ofrece bajar el APK desde la misma pagina y mandarlo a instalar.
object Actualizacion {

    class Info(
        val code: Int,
        val version: String,
        val minima: Int,
        val apk: String,
        val notas: String,
    ) {
        val hayNueva get() = code > BuildConfig.VERSION_CODE
        val obligatoria get() = minima > BuildConfig.VERSION_CODE
        val urlApk get() = if (apk.startsWith("http")) apk else "${DESCARGA.trimEnd()}/$apk"
    }

    private const val DESCARGA = BuildConfig.URL_DESCARGA
    private const val PREFS = "actualizacion"
    private const val CADA = 6L * 60 * 60 * 1000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // La ultima version que se alcanzo a leer (o null si nunca hubo forma de verla).
    fun guardada(ctx: Context): Info? = prefs(ctx).getString("json", null)?.let(::leer)

    // Marca que solo vive mientras dure el proceso; no se guarda en las preferencias.
    @Volatile
    var cerradoEnEsteArranque = false

    // --- Mirar el version.json -------------------------------------------------------------------

    // Baja el version.json y sale con la info, o con la ultima guardada si no se pudo leer.
    fun consultar(ctx: Context, cadaMs: Long = CADA, forzar: Boolean = false): Info? {
        val pr = prefs(ctx)
        val deCuando = pr.getLong("cuando", 0L)
        if (!forzar && System.currentTimeMillis() - deCuando < cadaMs) return guardada(ctx)

        try {
            // make sure we fetch a fresh version.json without caching
            val h = URL("${DESCARGA.trimEnd()}/version.json?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            h.connectTimeout = 10_000
            h.readTimeout = 15_000
            h.useCaches = false // disable caching
            h.setRequestProperty("Cache-Control", "no-cache")
            try {
                if (h.responseCode != 200) return guardada(ctx)
                val texto = h.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val info = leer(texto) ?: return guardada(ctx)
                pr.edit().putString("json", texto).putLong("cuando", System.currentTimeMillis()).apply()
                return info
            } finally {
                h.disconnect()
            }
        } catch (e: Exception) {
            // red caida: sirve lo ultimo que se guardo
            return guardada(ctx)
        }
    }

    private fun leer(texto: String): Info? = try {
        val j = JSONObject(texto)
        val code = j.getInt("version_code")
        val apk = j.getString("apk")
        if (code <= 0 || apk.isBlank()) null
        else Info(
            code,
            j.optString("version", ""),
            j.optInt("minima_code", 0),
            apk,
            j.optString("notas", ""),
        )
    } catch (e: Exception) { null }

    // --- Bajar el APK y mandarlo a instalar ------------------------------------------------------

    // El sistema solo instala el APK si el usuario le dio permiso a esta app.
    fun puedeInstalar(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    fun pedirPermisoInstalar(act: Activity) {
        act.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}")),
        )
    }

    // Baja el APK a la carpeta del cache. 'progreso' recibe 0..100, o -1 cuando el servidor no
    // dijo cuanto pesa.
    fun bajar(ctx: Context, info: Info, progreso: (Int) -> Unit): File {
        val dir = File(ctx.cacheDir, "actualizacion").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // las versiones viejas no sirven de nada

        val destino = File(dir, "tallavio-${info.code}.apk")
        val tmp = File(dir, "bajando.tmp")

        val url = URL(info.urlApk)
        if (!url.protocol.equals("https", ignoreCase = true)) error("La dirección del APK no es https")
        val h = url.openConnection() as HttpURLConnection
        h.connectTimeout = 15_000
        h.readTimeout = 30_000
        try {
            if (h.responseCode != 200) error("La página respondió ${h.responseCode}")
            val total = h.contentLengthLong
            var hecho = 0L
            var ultimo = -2
            h.inputStream.use { entrada ->
                tmp.outputStream().use { salida ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = entrada.read(buf)
                        if (n < 0) break
                        salida.write(buf, 0, n)
                        hecho += n
                        val pct = if (total > 0) (hecho * 100 / total).toInt() else -1
                        if (pct != ultimo) { ultimo = pct; progreso(pct) }
                    }
                }
            }
            if (total > 0 && hecho != total) error("Bajó a medias")
            if (!tmp.renameTo(destino)) error("No se pudo guardar")
            return destino
        } finally {
            h.disconnect()
            tmp.delete()
        }
    }

    fun instalar(act: Activity, apk: File) {
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.archivos", apk)
        act.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                // tarea nueva y permiso de lectura del Uri para el instalador
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
