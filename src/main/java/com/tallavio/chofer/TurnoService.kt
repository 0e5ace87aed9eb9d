package com.tallavio.chofer

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Servicio en primer plano del turno: pregunta a Odoo si hay turno, mete cada punto en la
 * [Cola] y la sube por lotes. Se para solo cuando el turno termina, al cierre automático, si
 * el teléfono fue dado de baja o con la acción "salir".
 *
 * Las palabras de Api.turno: "consultar" (¿toca turno ahora?), "abrir" (turno fuera de
 * horario, desde MainActivity) y "cerrar" (el cierre automático). Odoo responde "abierto",
 * "cierre_automatico" y "proximo_turno"; a /posiciones, además, "version_tareas".
 */
class TurnoService : Service() {

    companion object {
        /** Verdadero mientras el servicio vive. */
        @Volatile
        var corriendo = false

        private const val AVISO_FIJO = 1
        private const val AVISO_TURNO = 2
        private const val CADA_MS = 30_000L           // un punto cada 30 s
        private const val SUBIR_CADA_MS = 60_000L     // un lote por minuto, como mucho
    }

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Una sola subida a la vez: lote y quitarHasta van juntos.
    private val subiendo = Mutex()
    private lateinit var cola: Cola
    private var empezado = false
    private var escuchando = false
    private var ultimaSubida = 0L
    private var cierre: Job? = null

    private val oyente = LocationListener { meter(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        corriendo = true
        cola = Cola(this)
        // startForegroundService pide el aviso fijo enseguida.
        val aviso = NotificationCompat.Builder(this, ChoferApp.CANAL_TURNO)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Turno abierto")
            .setContentText("Mandando la ubicación a Odoo")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(AVISO_FIJO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(AVISO_FIJO, aviso)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "salir") {
            // Se sube lo pendiente y después se olvida la llave.
            alcance.launch {
                subir()
                Llave.olvidar()
                terminar()
            }
            return START_NOT_STICKY
        }
        if (!empezado) {
            empezado = true
            alcance.launch { preguntar() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        corriendo = false
        if (escuchando) getSystemService(LocationManager::class.java).removeUpdates(oyente)
        alcance.cancel()
        cola.close()
        super.onDestroy()
    }

    /** Pregunta a Odoo si hay turno y actúa según la respuesta. */
    private suspend fun preguntar() {
        val llave = Llave.llave ?: return terminar()
        val r = try {
            Api.turno(llave, "consultar")
        } catch (e: Exception) {
            Llave.ultimoError = "Sin conexión con Odoo: se reintenta."
            // Sin respuesta se sigue como estaba: con turno abierto se sigue juntando puntos.
            if (Llave.turnoAbierto) escuchar() else terminar()
            return
        }
        when (r.codigo) {
            200 -> if (r.cuerpo.optBoolean("abierto")) abrir(r.cuerpo) else dormir(r.cuerpo)
            401 -> dadoDeBaja()
            else -> {
                Llave.ultimoError = "Odoo respondió ${r.codigo}: se reintenta."
                terminar()
            }
        }
    }

    private suspend fun abrir(cuerpo: JSONObject) {
        Llave.turnoAbierto = true
        Llave.ultimoError = null
        Llave.cierreAutomatico = Api.fechaOdoo(cuerpo.optString("cierre_automatico"))
        escuchar()
    }

    /** Pide puntos al sistema y deja programado el cierre automático. */
    private suspend fun escuchar() {
        withContext(Dispatchers.Main) {
            if (!escuchando && Despertador.tienePermiso(this@TurnoService)) {
                getSystemService(LocationManager::class.java).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, CADA_MS, 0f, oyente, mainLooper
                )
                escuchando = true
            }
        }
        val hasta = Llave.cierreAutomatico
        if (hasta > 0 && cierre == null) cierre = alcance.launch {
            delay(hasta - System.currentTimeMillis())
            cerrarSolo()
        }
    }

    private fun meter(loc: Location) {
        val bat = getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        cola.meter(
            Cola.Punto(
                loc.time, loc.latitude, loc.longitude,
                if (loc.hasAccuracy()) loc.accuracy else null,
                if (loc.hasSpeed()) loc.speed else null,
                if (loc.hasBearing()) loc.bearing else null,
                bat.takeIf { it in 0..100 },
            )
        )
        if (System.currentTimeMillis() - ultimaSubida >= SUBIR_CADA_MS) {
            ultimaSubida = System.currentTimeMillis()
            alcance.launch { subir() }
        }
    }

    /**
     * Sube la cola por lotes. Devuelve false si hay que parar: llave rechazada o turno terminado.
     * Sin conexión los puntos se quedan en la cola para la próxima vez.
     */
    private suspend fun subir(): Boolean = subiendo.withLock { subirLotes() }

    private suspend fun subirLotes(): Boolean {
        val llave = Llave.llave ?: return false
        while (true) {
            val (hasta, puntos) = cola.lote() ?: return true
            val r = try {
                Api.posiciones(llave, puntos)
            } catch (e: Exception) {
                Llave.ultimoError = "Sin conexión: ${cola.cuantos()} puntos sin subir, se reintenta."
                return true
            }
            when (r.codigo) {
                200 -> {
                    cola.quitarHasta(hasta)
                    Llave.ultimoEnvio = System.currentTimeMillis()
                    Llave.ultimoError = null
                    r.cuerpo.optString("version_tareas").takeIf { it.isNotEmpty() }
                        ?.let { Llave.versionTareas = it }
                    if (!r.cuerpo.optBoolean("abierto", true)) {
                        dormir(r.cuerpo)
                        return false
                    }
                }
                401 -> {
                    dadoDeBaja()
                    return false
                }
                else -> {
                    Llave.ultimoError = "Odoo respondió ${r.codigo}: puntos sin subir, se reintenta."
                    return true
                }
            }
        }
    }

    /** No toca turno: se duerme hasta el próximo y la vigilancia lo despierta. */
    private suspend fun dormir(cuerpo: JSONObject) {
        Llave.turnoAbierto = false
        Llave.dormidoHasta = Api.fechaOdoo(cuerpo.optString("proximo_turno"))
        Despertador.programarVigilancia(this)
        terminar()
    }

    /** A la hora del cierre automático: sube lo pendiente, cierra el turno y avisa. */
    private suspend fun cerrarSolo() {
        if (!subir()) return
        val llave = Llave.llave ?: return terminar()
        val r = try { Api.turno(llave, "cerrar") } catch (e: Exception) { null }
        if (r?.codigo == 401) return dadoDeBaja()
        avisar("Turno cerrado", "El turno se cerró solo a la hora del cierre automático.")
        dormir(r?.cuerpo ?: JSONObject())
    }

    private suspend fun dadoDeBaja() {
        Llave.olvidar()
        cola.vaciar()
        avisar("Teléfono dado de baja", "Entre de nuevo con su usuario y su clave.")
        terminar()
    }

    private fun avisar(titulo: String, texto: String) {
        val aviso: Notification = NotificationCompat.Builder(this, ChoferApp.CANAL_AVISOS)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(AVISO_TURNO, aviso)
    }

    private suspend fun terminar() {
        withContext(Dispatchers.Main) { stopSelf() }
    }
}
