// Stand-in for the company's Odoo (module litografia_logistica) and for the download page, which
// can't be had here. One https server on this machine that keeps its state in memory and computes
// every answer from stubs/datos.json and the requests. Its certificate is made at start
// (target/stand-in/odoo.p12, by the JDK's keytool) and trusted by the run (Dispositivo.confiar).
//
// Served:
//   POST /web/session/authenticate  JSON-RPC {db, login, password} -> result.uid, Set-Cookie session_id
//   POST /web/session/destroy       JSON-RPC, ends the session of the cookie
//   POST /litografia_logistica/llave   JSON-RPC with the session cookie {dispositivo, version_app}
//        -> result {llave, chofer}; without the Logistics permission result {error, mensaje}
//   With "Authorization: Bearer <llave>" (unknown or revoked key -> 401):
//   GET  /litografia_logistica/tareas  -> {version, tareas: [...]} the driver's pending tasks up to today
//   POST /litografia_logistica/tarea   {id, estado: hecha|no_se_pudo, motivo} -> 200 {version},
//        404 not the driver's, 409 already closed, 400 bad input; each with mensaje
//   POST /litografia_logistica/carga   {odometro, litros, tanque_lleno, t} -> {vehiculo, rendimiento_kml,
//        estado: bien|cerca|reserva, estado_texto, km_hasta_reserva} or {vehiculo, nota}; 400 with mensaje
//   POST /litografia_logistica/turno   {accion} -> {abierto, cierre_automatico, proximo_turno}
//   POST /litografia_logistica/posiciones {posiciones: [...]} -> {recibidas, abierto, cierre_automatico,
//        proximo_turno, version_tareas}
//   GET  /descargas/version.json and GET /descargas/<apk>, the APK that version.json names
//
// The words shared with TurnoService: accion "consultar" (is the shift on now?), "abrir" (a shift
// outside hours, turno_extra_horas long), "cerrar" (the automatic close); answer fields "abierto",
// "cierre_automatico" and "proximo_turno" (Odoo's UTC "yyyy-MM-dd HH:mm:ss"), "version_tareas".
//
//   java: mvn -Pstubs test-compile exec:java@stand-in   (https://localhost:8443)
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import kotlin.concurrent.thread
import org.json.JSONObject

class Odoo(datos: File = File("stubs/datos.json")) {

    companion object {
        const val PUERTO = 8443
        val ALMACEN = File("target/stand-in/odoo.p12")
        const val CLAVE_ALMACEN = "stand-in"
        private val UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        /** Makes the certificate for localhost once, with the JDK's keytool. */
        fun certificado(): File {
            if (!ALMACEN.exists()) {
                ALMACEN.parentFile.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val p = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "odoo", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", ALMACEN.path, "-storepass", CLAVE_ALMACEN,
                ).inheritIO().start()
                check(p.waitFor() == 0) { "keytool failed" }
            }
            return ALMACEN
        }

        @JvmStatic
        fun main(args: Array<String>) {
            Odoo().arrancar()
            println("Odoo y la página de descargas de prueba en https://localhost:$PUERTO (Ctrl-C para parar)")
            Thread.currentThread().join()
        }
    }

    private val d = JSONObject(datos.readText())
    private val zona = ZoneId.of(d.getString("zona_horaria"))

    /** The server's clock; tests may move it. */
    var reloj: () -> Long = System::currentTimeMillis

    val usuarios: Map<String, JSONObject> = lista(d.getJSONArray("usuarios")).associateBy { it.getString("login") }
    private val vehiculos = lista(d.getJSONArray("vehiculos")).associateBy { it.getString("nombre") }
    val tareas: List<JSONObject> = lista(d.getJSONArray("tareas")).onEach { it.put("estado", "pendiente") }
    var version: JSONObject = d.getJSONObject("version")

    private val sesiones = mutableMapOf<String, String>()
    /** Valid keys and their driver's login. */
    val llaves = mutableMapOf<String, String>()
    val posiciones = mutableMapOf<String, MutableList<JSONObject>>()
    val cargas = mutableMapOf<String, MutableList<JSONObject>>()
    private val extraHasta = mutableMapOf<String, Long>()
    private val cerradoHasta = mutableMapOf<String, Long>()
    private var versionTareas = 1

    private var servidor: ServerSocket? = null

    /** One request as read off the socket, and what goes back. */
    private class Pedido(val ruta: String, val cabeceras: Map<String, String>, val cuerpo: String) {
        var codigo = 200
        val respuesta = mutableListOf<Pair<String, String>>()
        var datos = ByteArray(0)
    }

    fun arrancar(): Odoo {
        val almacen = KeyStore.getInstance("PKCS12")
        certificado().inputStream().use { almacen.load(it, CLAVE_ALMACEN.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509")
        kmf.init(almacen, CLAVE_ALMACEN.toCharArray())
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(kmf.keyManagers, null, null)
        // A plain HTTP/1.1 over TLS, one request per connection: Odoo writes "Set-Cookie" with that
        // case, which the JDK's own server would not keep.
        val s = ssl.serverSocketFactory.createServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName("localhost"), PUERTO), 50)
        servidor = s
        thread(isDaemon = true, name = "odoo") {
            while (true) {
                val c = try { s.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { c.use { conversar(it) } }
            }
        }
        return this
    }

    fun parar() = servidor?.close()

    private fun conversar(c: Socket) {
        val entrada = c.getInputStream().buffered()
        val (_, ruta) = linea(entrada).split(" ")
        val cabeceras = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        while (true) {
            val l = linea(entrada).takeIf { it.isNotEmpty() } ?: break
            cabeceras[l.substringBefore(':').trim()] = l.substringAfter(':').trim()
        }
        val largo = cabeceras["Content-Length"]?.toInt() ?: 0
        val x = Pedido(ruta.substringBefore('?'), cabeceras, String(entrada.readNBytes(largo), Charsets.UTF_8))
        atender(x)
        val salida = c.getOutputStream()
        salida.write(buildString {
            append("HTTP/1.1 ${x.codigo} ${if (x.codigo < 400) "OK" else "Error"}\r\n")
            x.respuesta.forEach { (k, v) -> append("$k: $v\r\n") }
            append("Content-Length: ${x.datos.size}\r\nConnection: close\r\n\r\n")
        }.toByteArray(Charsets.UTF_8))
        salida.write(x.datos)
        salida.flush()
    }

    private fun linea(entrada: InputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = entrada.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) b.write(c)
        }
        return b.toString(Charsets.UTF_8)
    }

    /** Revokes every key of a driver, as when the phone is taken off in Odoo. */
    fun darDeBaja(login: String) = llaves.values.removeAll { it == login }

    @Synchronized
    private fun atender(x: Pedido) {
        val cuerpo = x.cuerpo
        val ruta = x.ruta
        try {
            when {
                ruta.startsWith("/web/session/") || ruta == "/litografia_logistica/llave" -> jsonrpc(x, ruta, JSONObject(cuerpo).optJSONObject("params") ?: JSONObject())
                ruta.startsWith("/litografia_logistica/") -> logistica(x, ruta.substringAfterLast('/'), if (cuerpo.isBlank()) JSONObject() else JSONObject(cuerpo))
                ruta == "/descargas/version.json" -> responder(x, 200, version.toString().toByteArray())
                ruta == "/descargas/" + version.getString("apk") -> responder(x, 200, apk(), "application/vnd.android.package-archive")
                else -> responder(x, 404, JSONObject().put("mensaje", "No existe $ruta").toString().toByteArray())
            }
        } catch (e: Exception) {
            responder(x, 400, JSONObject().put("mensaje", "Pedido inválido: ${e.message}").toString().toByteArray())
        }
    }

    private fun jsonrpc(x: Pedido, ruta: String, p: JSONObject) {
        val sesion = x.cabeceras["Cookie"]?.let { Regex("session_id=([^;]+)").find(it)?.groupValues?.get(1) }
        val login = sesion?.let { sesiones[it] }
        val respuesta = JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
        when (ruta) {
            "/web/session/authenticate" -> {
                val u = usuarios[p.optString("login")]
                if (p.optString("db") != d.getString("db") || u == null || u.getString("clave") != p.optString("password")) {
                    respuesta.put("error", JSONObject().put("code", 200).put("message", "Odoo Server Error")
                        .put("data", JSONObject().put("name", "odoo.exceptions.AccessDenied").put("message", "Access Denied")))
                } else {
                    val nueva = UUID.randomUUID().toString()
                    sesiones[nueva] = u.getString("login")
                    x.respuesta += "Set-Cookie" to "session_id=$nueva; Path=/; HttpOnly"
                    respuesta.put("result", JSONObject().put("uid", usuarios.keys.indexOf(u.getString("login")) + 2).put("name", u.getString("nombre")))
                }
            }
            "/web/session/destroy" -> { sesion?.let { sesiones.remove(it) }; respuesta.put("result", JSONObject.NULL) }
            else -> {
                val u = login?.let { usuarios[it] }
                when {
                    u == null -> respuesta.put("error", JSONObject().put("code", 100).put("message", "Odoo Session Expired"))
                    !u.getBoolean("logistica") -> respuesta.put("result", JSONObject().put("error", "sin_permiso")
                        .put("mensaje", "El usuario ${u.getString("login")} no tiene el permiso de Logística. Pídalo en la oficina."))
                    else -> {
                        val llave = UUID.randomUUID().toString().replace("-", "")
                        llaves[llave] = login
                        respuesta.put("result", JSONObject().put("llave", llave).put("chofer", u.getString("nombre")))
                    }
                }
            }
        }
        responder(x, 200, respuesta.toString().toByteArray())
    }

    private fun logistica(x: Pedido, que: String, p: JSONObject) {
        val login = x.cabeceras["Authorization"]?.removePrefix("Bearer ")?.let { llaves[it] }
            ?: return json(x, 401, JSONObject().put("mensaje", "Este teléfono fue dado de baja."))
        val u = usuarios.getValue(login)
        when (que) {
            "tareas" -> json(x, 200, JSONObject().put("version", "v$versionTareas").put("tareas", JSONArray(
                tareas.filter { it.getString("chofer") == login && it.getString("estado") == "pendiente" && it.getInt("dias") <= 0 }
                    .map { t ->
                        JSONObject(t.toString()).apply {
                            put("fecha", hoy().plusDays(t.getInt("dias").toLong()).toString())
                            put("atrasada", t.getInt("dias") < 0)
                            listOf("chofer", "dias", "estado").forEach { remove(it) }
                        }
                    })))
            "tarea" -> {
                val t = tareas.firstOrNull { it.getInt("id") == p.optInt("id") && it.getString("chofer") == login }
                val estado = p.optString("estado")
                when {
                    t == null -> json(x, 404, JSONObject().put("mensaje", "Esa tarea ya no existe."))
                    t.getString("estado") != "pendiente" -> json(x, 409, JSONObject().put("mensaje", "Esa tarea ya estaba cerrada."))
                    estado != "hecha" && estado != "no_se_pudo" -> json(x, 400, JSONObject().put("mensaje", "Estado desconocido: $estado"))
                    estado == "no_se_pudo" && p.optString("motivo").isBlank() -> json(x, 400, JSONObject().put("mensaje", "Falta el motivo."))
                    else -> {
                        t.put("estado", estado).put("motivo", p.optString("motivo"))
                        versionTareas++
                        json(x, 200, JSONObject().put("version", "v$versionTareas"))
                    }
                }
            }
            "carga" -> carga(x, u, p)
            "turno" -> {
                val ahora = reloj()
                when (p.optString("accion")) {
                    "consultar" -> {}
                    "abrir" -> if (!enHorario(u, ahora)) extraHasta[login] = ahora + d.getLong("turno_extra_horas") * 3_600_000
                    "cerrar" -> {
                        extraHasta.remove(login)
                        if (enHorario(u, ahora)) cerradoHasta[login] = finDeHoy(u)
                    }
                    else -> return json(x, 400, JSONObject().put("mensaje", "Acción desconocida: ${p.optString("accion")}"))
                }
                json(x, 200, turno(u))
            }
            "posiciones" -> {
                val nuevas = p.getJSONArray("posiciones")
                posiciones.getOrPut(login) { mutableListOf() }.addAll(lista(nuevas))
                json(x, 200, turno(u).put("recibidas", nuevas.length()).put("version_tareas", "v$versionTareas"))
            }
            else -> json(x, 404, JSONObject().put("mensaje", "No existe $que"))
        }
    }

    private fun carga(x: Pedido, u: JSONObject, p: JSONObject) {
        val v = vehiculos.getValue(u.getString("vehiculo"))
        val lista = cargas.getOrPut(v.getString("nombre")) { mutableListOf() }
        val odometro = p.getDouble("odometro")
        val litros = p.getDouble("litros")
        val anterior = lista.lastOrNull()
        if (litros <= 0 || litros > v.getDouble("tanque_litros")) return json(x, 400, JSONObject().put("mensaje", "Los litros no caben en el tanque."))
        if (anterior != null && odometro <= anterior.getDouble("odometro"))
            return json(x, 400, JSONObject().put("mensaje", "El kilometraje es menor que el de la última carga (${anterior.getDouble("odometro").toLong()} km)."))
        lista += JSONObject().put("odometro", odometro).put("litros", litros).put("lleno", p.optBoolean("tanque_lleno"))

        // Km per litre between the last two full tanks: the distance over the litres put in since.
        val llenos = lista.indices.filter { lista[it].getBoolean("lleno") }
        if (p.optBoolean("tanque_lleno") && llenos.size >= 2) {
            val desde = llenos[llenos.size - 2]
            val km = odometro - lista[desde].getDouble("odometro")
            v.put("rendimiento", km / lista.drop(desde + 1).sumOf { it.getDouble("litros") })
        }
        val r = JSONObject().put("vehiculo", v.getString("nombre"))
        val rend = v.optDouble("rendimiento", 0.0)
        if (rend <= 0 || llenos.isEmpty()) return json(x, 200, r.put("nota", "El rendimiento sale después de dos cargas con el tanque lleno."))
        // The fuel left: a full tank at the last full load, less what the km since burned, plus what went in since.
        val lleno = lista[llenos.last()]
        val despues = lista.drop(llenos.last() + 1)
        val nivel = minOf(v.getDouble("tanque_litros"),
            v.getDouble("tanque_litros") - (odometro - lleno.getDouble("odometro")) / rend + despues.sumOf { it.getDouble("litros") })
        val hastaReserva = ((nivel - v.getDouble("reserva_litros")) * rend).toInt().coerceAtLeast(0)
        val (estado, texto) = when {
            nivel <= v.getDouble("reserva_litros") -> "reserva" to "en la reserva"
            hastaReserva < 50 -> "cerca" to "cerca de la reserva"
            else -> "bien" to "bien"
        }
        json(x, 200, r.put("rendimiento_kml", rend).put("estado", estado).put("estado_texto", texto).put("km_hasta_reserva", hastaReserva))
    }

    // --- the shift, from the driver's hours in the company's time zone ---

    private fun hoy(): LocalDate = Instant.ofEpochMilli(reloj()).atZone(zona).toLocalDate()

    private fun hora(u: JSONObject, que: String) = LocalTime.parse(u.getJSONObject("horario").getString(que))

    // Hours whose end comes before their start run past midnight and belong to the day they start.
    private fun enHorario(u: JSONObject, t: Long): Boolean {
        val local = Instant.ofEpochMilli(t).atZone(zona)
        val (desde, hasta) = hora(u, "desde") to hora(u, "hasta")
        val ya = local.toLocalTime()
        val dentro = if (desde < hasta) !ya.isBefore(desde) && ya.isBefore(hasta) else !ya.isBefore(desde) || ya.isBefore(hasta)
        val dia = if (desde >= hasta && ya.isBefore(hasta)) local.minusDays(1) else local
        val dias = u.getJSONObject("horario").getJSONArray("dias")
        val laborable = (0 until dias.length()).any { dias.getInt(it) == dia.dayOfWeek.value }
        return laborable && dentro && t >= (cerradoHasta[u.getString("login")] ?: 0L)
    }

    /** The end of the hours that are on now: today's, or tomorrow's when they run past midnight. */
    private fun finDeHoy(u: JSONObject) = ZonedDateTime.of(hoy(), hora(u, "hasta"), zona).toInstant().toEpochMilli()
        .let { if (it <= reloj()) it + 86_400_000L else it }

    private fun turno(u: JSONObject): JSONObject {
        val ahora = reloj()
        val extra = extraHasta[u.getString("login")]?.takeIf { it > ahora }
        val r = JSONObject()
        return when {
            extra != null -> r.put("abierto", true).put("cierre_automatico", UTC.format(Instant.ofEpochMilli(extra)))
            enHorario(u, ahora) -> r.put("abierto", true).put("cierre_automatico", UTC.format(Instant.ofEpochMilli(finDeHoy(u))))
            else -> {
                // The next start of the hours, within a week.
                val proximo = (0..7L).map { ZonedDateTime.of(hoy().plusDays(it), hora(u, "desde"), zona) }
                    .firstOrNull { it.toInstant().toEpochMilli() > ahora && enHorario(u, it.toInstant().toEpochMilli()) }
                r.put("abierto", false).put("proximo_turno", proximo?.let { UTC.format(it.toInstant()) } ?: JSONObject.NULL)
            }
        }
    }

    /** The APK the download page hands out: a zip that says which version it is. */
    private fun apk(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            zip.write("${version.getString("version")} (${version.getInt("version_code")})\n".repeat(2000).toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun json(x: Pedido, codigo: Int, o: JSONObject) = responder(x, codigo, o.toString().toByteArray())

    private fun responder(x: Pedido, codigo: Int, datos: ByteArray, tipo: String = "application/json") {
        x.codigo = codigo
        x.respuesta += "Content-Type" to tipo
        x.datos = datos
    }

    private fun lista(a: JSONArray) = List(a.length()) { a.getJSONObject(it) }
}
