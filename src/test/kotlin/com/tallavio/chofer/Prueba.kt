package com.tallavio.chofer

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.Dispositivo
import stubs.Odoo

/** What every test shares: the device's parts, a fresh stand-in and a way to wait for it. */
object Prueba {
    private var odoo: Odoo? = null

    /** A new stand-in with the data file's state, and the app without a key. */
    fun odoo(): Odoo {
        Dispositivo.preparar()
        odoo?.parar()
        Llave.olvidar()
        return Odoo().arrancar().also { odoo = it }
    }

    /** Logs in as [login] the way MainActivity does, and returns the key. */
    fun entrar(login: String = "ana", clave: String = "${login}123"): String {
        val (llave, nombre) = Api.entrar(login, clave, "Robolectric")
        Llave.llave = llave
        Llave.chofer = nombre
        return llave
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
}
