/*
 * Wraps the Odoo logistics endpoints that the driver's phone calls. entrar logs in over JSON-RPC
 * with a session cookie, swaps that session for a device key and then destroys the session. Every
 * other call sends that key as a Bearer token, so entrar must succeed first. Writes go through
 * post, and tareas is a GET; both return the HTTP status with the parsed body. fechaOdoo turns
 * server timestamps into epoch milliseconds.
 */
package com.tallavio.chofer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Llamadas a Odoo con HttpURLConnection + org.json.
 */
object Api {

    /**
     * Build-time values; each request URL is BASE followed directly by a path that starts with a
     * slash.
     */
    private const val BASE = BuildConfig.ODOO_BASE
    private const val DB = BuildConfig.ODOO_DB

    /**
     * Thrown only by entrar; its message is text meant to be shown to the driver.
     */
    class ErrorEntrada(mensaje: String) : Exception(mensaje)

    /**
     * codigo is the HTTP status; cuerpo is an empty JSONObject when the body is missing or not
     * JSON, so callers must check codigo too.
     */
    class Respuesta(val codigo: Int, val cuerpo: JSONObject)

    /**
     * Entra con usuario y clave, pide la llave del celular y cierra la
     * sesión web. Devuelve Pair(llave, nombre del chofer).
     */
    fun entrar(login: String, clave: String, dispositivo: String): Pair<String, String> {
        // 1. Autenticar contra Odoo
        val params1 = JSONObject()
            .put("db", DB)
            .put("login", login)
            .put("password", clave)
        /**
         * No cookie is passed in, so sesion is only non-null if the server set session_id.
         */
        val (r1, sesion) = jsonrpc("/web/session/authenticate", params1, null)
        /**
         * Rejects when no cookie came back, the RPC returned an error, or uid is absent, false or
         * 0; for example {"result":{"uid":false}} makes optInt fall back to 0.
         */
        if (sesion == null || r1.has("error") ||
            (r1.optJSONObject("result")?.optInt("uid", 0) ?: 0) == 0
        ) {
            throw ErrorEntrada("Usuario o clave incorrectos")
        }
        /**
         * The finally below runs whether the key request succeeds or throws, so the session is
         * always closed.
         */
        try {
            // 2. Pedir la llave del celular
            val params2 = JSONObject()
                .put("dispositivo", dispositivo)
                .put("version_app", BuildConfig.VERSION_NAME)
            // Sent with the login session cookie; any new cookie in this reply is ignored.
            val (r2, _) = jsonrpc("/litografia_logistica/llave", params2, sesion)
            val res2 = r2.optJSONObject("result")
                ?: throw ErrorEntrada("Odoo no respondió bien. Intente de nuevo.")
            // A refusal arrives inside result, not as a JSON-RPC error, with a permission message
            // as the default text.
            if (res2.has("error")) {
                throw ErrorEntrada(
                    res2.optString("mensaje", "Este usuario no tiene el permiso de Logística")
                )
            }
            // getString throws if llave is absent, and that exception is not an ErrorEntrada;
            // chofer falls back to the login name.
            return Pair(res2.getString("llave"), res2.optString("chofer", login))
        } finally {
            // 3. La sesión web ya no se necesita; solo vale la llave del celular.
            try {
                // Failures here are swallowed so they cannot replace the returned key or the
                // exception already in flight.
                jsonrpc("/web/session/destroy", JSONObject(), sesion)
            } catch (_: Exception) {}
        }
    }

    fun turno(llave: String, accion: String): Respuesta =
        post("/litografia_logistica/turno", JSONObject().put("accion", accion), llave)

    fun posiciones(llave: String, puntos: JSONArray): Respuesta =
        post("/litografia_logistica/posiciones", JSONObject().put("posiciones", puntos), llave)

    /**
     * t is the phone's clock in epoch milliseconds at the moment of sending.
     */
    fun carga(llave: String, odometro: Double, litros: Double, tanqueLleno: Boolean): Respuesta =
        post(
            "/litografia_logistica/carga",
            JSONObject()
                .put("odometro", odometro)
                .put("litros", litros)
                .put("tanque_lleno", tanqueLleno)
                .put("t", System.currentTimeMillis()),
            llave
        )

    /** Marca el estado de una tarea; el motivo solo se manda si no es nulo. */
    fun marcar(llave: String, id: Int, estado: String, motivo: String? = null): Respuesta {
        val cuerpo = JSONObject().put("id", id).put("estado", estado)
        // When motivo is null the key is left out entirely rather than sent as JSON null.
        if (motivo != null) cuerpo.put("motivo", motivo)
        return post("/litografia_logistica/tarea", cuerpo, llave)
    }

    fun tareas(llave: String): Respuesta {
        val url = URL("$BASE/litografia_logistica/tareas")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $llave")
        try {
            val codigo = conn.responseCode
            // For codes of 400 and above the error stream is read instead, since inputStream
            // throws; a null stream yields "{}".
            val stream = if (codigo >= 400) conn.errorStream else conn.inputStream
            val texto = stream?.bufferedReader()?.readText() ?: "{}"
            return Respuesta(codigo, try { JSONObject(texto) } catch (_: Exception) { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    /** Lee la hora en UTC con formato "yyyy-MM-dd HH:mm:ss"; 0 si no se puede. */
    fun fechaOdoo(texto: String?): Long {
        // The literal "null" is treated as empty because optString on a JSON null field returns
        // that text.
        if (texto.isNullOrBlank() || texto == "null") return 0L
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Server times are read as UTC, and the result is epoch milliseconds, with 0 for any
            // text that fails to parse.
            f.timeZone = TimeZone.getTimeZone("UTC")
            f.parse(texto)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    // --- transporte bajo ----------------------------------------------

    private fun abrir(ruta: String): HttpURLConnection {
        val url = URL(BASE + ruta)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // Required for writing a request body on this connection.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    private fun post(ruta: String, cuerpo: JSONObject, llave: String): Respuesta {
        val conn = abrir(ruta)
        conn.setRequestProperty("Authorization", "Bearer $llave")
        try {
            // toByteArray() encodes as UTF-8; use closes the stream before the response is read.
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            // Reading responseCode sends the request and waits for the reply.
            val codigo = conn.responseCode
            val stream = if (codigo >= 400) conn.errorStream else conn.inputStream
            val texto = stream?.bufferedReader()?.readText() ?: "{}"
            return Respuesta(codigo, try { JSONObject(texto) } catch (_: Exception) { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    /** Llama a un endpoint type="json" y devuelve (cuerpo, cookie de sesión). */
    private fun jsonrpc(ruta: String, params: JSONObject, cookie: String?): Pair<JSONObject, String?> {
        val conn = abrir(ruta)
        if (cookie != null) conn.setRequestProperty("Cookie", "session_id=$cookie")
        try {
            // JSON-RPC 2.0 envelope with method "call" and the caller's params nested inside.
            val envoltura = JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "call")
                .put("params", params)
            conn.outputStream.use { it.write(envoltura.toString().toByteArray()) }
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            val texto = stream?.bufferedReader()?.readText() ?: "{}"

            // Primera cookie session_id que aparezca en las cabeceras
            val nuevaCookie: String? = conn.headerFields["Set-Cookie"]?.firstNotNullOfOrNull { valor ->
                Regex("session_id=([^;]+)").find(valor)?.groupValues?.get(1)
            }
            // Keeps the cookie that was passed in when the server sets no new one.
            return Pair(
                try { JSONObject(texto) } catch (_: Exception) { JSONObject() },
                nuevaCookie ?: cookie
            )
        } finally {
            conn.disconnect()
        }
    }
}
