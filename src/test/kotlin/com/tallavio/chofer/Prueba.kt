package com.tallavio.chofer

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.Dispositivo
import stubs.Odoo

/** What every test shares: the device's parts, a fresh stand-in and a way to wait for it. */
object Prueba {
    private var odoo: Odoo? = null
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A new stand-in with the data file's state, and the app without a key. */
    fun odoo(): Odoo {
        Dispositivo.preparar()
        odoo?.parar()
        Llave.olvidar()
        return Odoo().arrancar().also { odoo = it }
    }

    /** Logs in as [login] the way MainActivity does, and returns the key. */
    fun entrar(login: String = "ana"): String {
        val (llave, nombre) = Api.entrar(login, "${login}123", "Robolectric")
        Llave.llave = llave
        Llave.chofer = nombre
        return llave
    }

    /** Every permission that PuestaActivity walks through. */
    fun permisos() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** Sets the driver's hours, every day, in the stand-in's time zone; seconds from now. */
    fun horario(odoo: Odoo, desde: Long, hasta: Long, login: String = "ana") {
        val ahora = LocalTime.now(ZoneId.of("America/Caracas"))
        odoo.usuarios.getValue(login).put("horario", JSONObject().put("dias", JSONArray(listOf(1, 2, 3, 4, 5, 6, 7)))
            .put("desde", ahora.plusSeconds(desde).withNano(0).toString()).put("hasta", ahora.plusSeconds(hasta).withNano(0).toString()))
    }

    /** Runs the main looper until [listo] holds, while the IO threads answer. */
    fun esperar(segundos: Int = 10, listo: () -> Boolean) {
        val hasta = System.currentTimeMillis() + segundos * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (listo()) return
            check(System.currentTimeMillis() < hasta) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun texto(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()
}
