/*
 * Runs TurnoService under Robolectric with a logged-in driver, every permission granted, an 80%
 * battery and a shift that began an hour ago and ends in an hour. The tests start the service and
 * wait until it registers a GPS listener. They then feed locations through the LocationManager
 * shadow and check what reached the Odoo test server, what stayed in the Cola queue, and which
 * notifications and alarms were set. Other cases cover no connection, a phone removed on the
 * server, a shift that has ended or not yet started, and the Despertador receiver that restarts
 * the service.
 */
package com.tallavio.chofer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import com.tallavio.chofer.Prueba.app
import com.tallavio.chofer.Prueba.esperar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Odoo

@RunWith(RobolectricTestRunner::class)
class TurnoServiceTest {
    private lateinit var odoo: Odoo
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun antes() {
        odoo = Prueba.odoo()
        Prueba.entrar()
        Prueba.permisos()
        // Sets the shift hours from -3600 to 3600 seconds around now, so the shift is already open
        // and lasts another hour.
        Prueba.horario(odoo, -3600, 3600)
        // Battery level 80 is the value the sent point's bat field must carry.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
    }

    private val servicios = mutableListOf<ServiceController<TurnoService>>()

    private fun arrancar(): ServiceController<TurnoService> =
        Robolectric.buildService(TurnoService::class.java).create().startCommand(0, 1).also { servicios += it }

    /** Under Robolectric stopSelf doesn't destroy the service: the system's part is done here. */
    @After fun despues() = servicios.forEach { it.destroy() }

    /** The shift is open and the service listens to the GPS. */
    private fun abierto() = esperar { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }

    /**
     * haceMs ages the fix; for example, 11 * 60_000 makes it eleven minutes old.
     */
    private fun punto(haceMs: Long = 0) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 10.48; longitude = -66.9; time = System.currentTimeMillis() - haceMs
        accuracy = 8f; speed = 4f; bearing = 90f
    })

    private fun enCola() = Cola(app).use { it.cuantos() }

    /**
     * A stop counts as soon as the service has called stopSelf.
     */
    private fun parado(c: ServiceController<TurnoService>) = esperar { shadowOf(c.get()).isStoppedBySelf }

    /**
     * Matches a notice on the avisos channel by its title extra.
     */
    private fun aviso(titulo: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.channelId == ChoferApp.CANAL_AVISOS && it.extras.getString("android.title") == titulo }

    @Test
    fun mandaCadaPuntoDelTurno() {
        val c = arrancar()
        abierto()
        assertTrue(TurnoService.corriendo)
        assertTrue(Llave.turnoAbierto)
        val fijo = shadowOf(c.get()).lastForegroundNotification
        assertEquals(ChoferApp.CANAL_TURNO, fijo.channelId)
        assertEquals(R.drawable.ic_notif, fijo.smallIcon.resId)
        // The automatic close should equal the shift end one hour (3_600_000 ms) ahead, with 3
        // seconds allowed for the time the start took.
        val cierre = System.currentTimeMillis() + 3_600_000
        assertTrue(Llave.cierreAutomatico in cierre - 3_000..cierre)

        punto()
        // One fix gives one point on the server, with every field copied and the battery reading
        // attached.
        esperar { odoo.posiciones["ana"]?.size == 1 }
        val p = odoo.posiciones.getValue("ana")[0]
        assertEquals(10.48, p.getDouble("lat"), 1e-9)
        assertEquals(-66.9, p.getDouble("lon"), 1e-9)
        assertEquals(8.0, p.getDouble("prec"), 1e-6)
        assertEquals(4.0, p.getDouble("vel"), 1e-6)
        assertEquals(90.0, p.getDouble("rumbo"), 1e-6)
        assertEquals(80, p.getInt("bat"))
        // After sending, the test expects the task version v1 to be recorded, the queue to be
        // empty and no error to be left.
        esperar { Llave.versionTareas == "v1" }
        assertEquals(0, enCola())
        assertTrue(Llave.ultimoEnvio > 0)
        assertNull(Llave.ultimoError)
        c.destroy()
        assertFalse(TurnoService.corriendo)
    }

    @Test
    fun sinConexionGuardaYAlSalirSubeLoPendiente() {
        val c = arrancar()
        abierto()
        // With the server stopped, an eleven-minute-old fix can't be sent. It stays queued, and
        // ultimoError mentions points not yet uploaded.
        odoo.parar()
        punto(11 * 60_000)
        esperar { Llave.ultimoError != null }
        assertTrue(Llave.ultimoError!!.contains("sin subir"))
        assertEquals(1, enCola())

        odoo.arrancar()
        // Once the server is back, the salir action, sent with startId 2, is expected to upload
        // the queued point, stop the service and forget the key.
        c.withIntent(Intent().setAction("salir")).startCommand(0, 2)
        parado(c)
        assertEquals(1, odoo.posiciones.getValue("ana").size)
        assertEquals(0, enCola())
        assertFalse(Llave.tieneLlave)
    }

    @Test
    fun llaveRechazadaOlvidaYAvisa() {
        val c = arrancar()
        abierto()
        // After the driver is removed on the server, the next fix gets the key rejected. The
        // service then stops, forgets the key, empties the queue and posts the notice.
        odoo.darDeBaja("ana")
        punto()
        parado(c)
        assertFalse(Llave.tieneLlave)
        assertEquals(0, enCola())
        assertTrue(aviso("Teléfono dado de baja"))
    }

    @Test
    fun turnoTerminadoDuermeHastaElProximo() {
        val c = arrancar()
        abierto()
        // Moves the shift to start in one hour, so the next fix finds the shift over. dormidoHasta
        // must land at that start, and the watchdog alarm within 15 minutes.
        Prueba.horario(odoo, 3600, 7200)
        punto()
        parado(c)
        assertFalse(Llave.turnoAbierto)
        val proximo = System.currentTimeMillis() + 3_600_000
        assertTrue(Llave.dormidoHasta in proximo - 3_000..proximo)
        val alarma = alarmas.peekNextScheduledAlarm()!!
        assertTrue(alarma.triggerAtMs in System.currentTimeMillis()..System.currentTimeMillis() + 15 * 60_000)
    }

    @Test
    fun fueraDeHorarioNoSeQueda() {
        // The shift starts in 60 seconds, so the service must stop without ever listening to the
        // GPS.
        Prueba.horario(odoo, 60, 7200)
        val c = arrancar()
        parado(c)
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        // The watchdog wakes up right at the next shift when it comes before its 15 minutes.
        assertEquals(Llave.dormidoHasta, alarmas.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun cierreAutomaticoCierraElTurnoYAvisa() {
        // The shift ends 2 seconds from now, so the automatic close fires soon after opening. The
        // key is kept, unlike with salir.
        Prueba.horario(odoo, -3600, 2)
        val c = arrancar()
        abierto()
        parado(c)
        assertTrue(aviso("Turno cerrado"))
        assertFalse(Llave.turnoAbierto)
        assertTrue(Llave.dormidoHasta > System.currentTimeMillis())
        assertTrue(Llave.tieneLlave)
    }

    @Test
    fun vigilanciaArrancaElServicioCuandoToca() {
        // With no sleep pending, a wake-up starts the service and sets the next alarm 15 minutes
        // out, with 2 seconds allowed.
        Despertador().onReceive(app, Intent())
        assertEquals(TurnoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val enQuince = System.currentTimeMillis() + 15 * 60_000
        assertTrue(alarmas.peekNextScheduledAlarm()!!.triggerAtMs in enQuince - 2_000..enQuince)

        // While the sleep runs an hour ahead, the receiver must not start the service.
        Llave.dormidoHasta = System.currentTimeMillis() + 3_600_000
        Despertador().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)

        // With no key and the existing alarms cancelled, the receiver neither starts the service
        // nor schedules a new alarm.
        Llave.olvidar()
        alarmas.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        Despertador().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
        assertNull(alarmas.peekNextScheduledAlarm())
    }
}
