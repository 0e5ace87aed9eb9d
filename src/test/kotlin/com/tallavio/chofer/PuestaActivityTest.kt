/*
 * Drives PuestaActivity under Robolectric through the setup a driver goes through before a shift:
 * location, background location, notifications and the battery-optimization exemption. The
 * conceder helper plays the system's part. It grants what the activity last asked for and feeds
 * the answer back, so a test can step the screen from one missing permission to the next and check
 * each row's text after every answer. Once nothing is missing, the same button is expected to
 * start TurnoService and close the screen.
 */
package com.tallavio.chofer

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import com.tallavio.chofer.Prueba.app
import com.tallavio.chofer.Prueba.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PuestaActivityTest {

    /**
     * The order matters: Prueba.odoo() clears the stored key, and entrar() then sets a new one for
     * the test.
     */
    @Before fun antes() {
        Prueba.odoo()
        Prueba.entrar()
    }

    /** The host answers the permission dialog, as the driver would. */
    private fun PuestaActivity.conceder(vararg permisos: String) {
        // The first permission passed must lead the last request, so the helper also checks that
        // the screen asked in the expected order.
        val pedido = shadowOf(this).lastRequestedPermission
        assertEquals(permisos.first(), pedido.requestedPermissions.first())
        shadowOf(app).grantPermissions(*permisos)
        // Only the permissions passed in count as granted, and any other permission in the same
        // request is answered as denied. For example, answering a fine-plus-coarse request with
        // fine alone would deny coarse.
        val resultados = IntArray(pedido.requestedPermissions.size) { if (pedido.requestedPermissions[it] in permisos) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // As the system's dispatch does, the request is over before the answer arrives.
        android.app.Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(this, false)
        // The callback is called directly because Robolectric shows no permission dialog that
        // could deliver the answer.
        onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados)
    }

    @Test
    fun recorreLosPermisosQueFaltanYArrancaElTurno() {
        // Puts the sleep an hour ahead (3_600_000 ms), so the end of the test can check that
        // starting the shift from this screen resets it to 0.
        Llave.dormidoHasta = System.currentTimeMillis() + 3_600_000
        val c = Robolectric.buildActivity(PuestaActivity::class.java).setup()
        val act = c.get()
        val v = act.window.decorView
        // With nothing granted, every row reads as missing, and Permisos.falta names location
        // first.
        assertEquals("▲  Ubicación — falta", texto(v, R.id.pUbicacion))
        assertEquals("▲  Ubicación «Permitir todo el tiempo» — falta", texto(v, R.id.pSiempre))
        assertEquals("▲  Sin ahorro de batería para la app — falta", texto(v, R.id.pBateria))
        assertEquals("la ubicación", Permisos.falta(act))

        // The first click asks for foreground location together with notifications, and background
        // location follows as a separate request, matching the two conceder calls.
        act.findViewById<View>(R.id.arreglar).performClick()
        act.conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("✓  Ubicación", texto(v, R.id.pUbicacion))
        act.conceder(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals("✓  Ubicación «Permitir todo el tiempo»", texto(v, R.id.pSiempre))
        // With both location steps done, the next step leaves the app for the system's
        // battery-optimization screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).nextStartedActivity.action)

        // The exemption is granted outside the activity, so only the pause/resume cycle makes it
        // check again and repaint the battery row.
        shadowOf(act.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(act.packageName, true)
        c.pause().resume()
        assertEquals("✓  Sin ahorro de batería para la app", texto(v, R.id.pBateria))
        assertEquals("✓ Todo listo", texto(v, R.id.arreglar))
        assertNull(Permisos.falta(act))

        // With nothing missing, the same button now starts the shift: the sleep is cleared, an
        // alarm is scheduled, TurnoService starts and the screen finishes.
        act.findViewById<View>(R.id.arreglar).performClick()
        assertEquals(0L, Llave.dormidoHasta)
        assertNotNull(shadowOf(act.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm())
        assertEquals(TurnoService::class.java.name, shadowOf(act).nextStartedService.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun avisosNegadosSePidenDeNuevo() {
        // Location and battery are already granted, so the only gap is that notifications are
        // turned off. The button must still offer a fix and make a new POST_NOTIFICATIONS request.
        Prueba.permisos()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        avisos.setNotificationsEnabled(false)
        val act = Robolectric.buildActivity(PuestaActivity::class.java).setup().get()
        assertEquals("Dar los permisos que faltan", texto(act.window.decorView, R.id.arreglar))
        act.findViewById<View>(R.id.arreglar).performClick()
        // Notifications are enabled before the answer arrives, so the screen sees them on when it
        // checks again after the result.
        avisos.setNotificationsEnabled(true)
        act.conceder(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("✓ Todo listo", texto(act.window.decorView, R.id.arreglar))
        assertEquals(TurnoService::class.java.name, shadowOf(act).nextStartedService.component!!.className)
    }

    @Test
    fun sinPermisoSeExplica() {
        val act = Robolectric.buildActivity(PuestaActivity::class.java).setup().get()
        act.findViewById<View>(R.id.arreglar).performClick()
        val pedido = shadowOf(act).lastRequestedPermission
        // Every permission in the first request is denied, and the message view is expected to
        // explain the missing location permission.
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(texto(act.window.decorView, R.id.mensaje).startsWith("Sin permiso de ubicación"))
    }
}
