/*
 * Robolectric tests of the main screen against the stub server. They cover the login panel and its
 * errors, where the key is stored, the grouped task list, the status strip, the off-hours send
 * action, logout with and without the shift service, and the new-version banner, block screen and
 * download.
 */
package com.tallavio.chofer

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.tallavio.chofer.Prueba.esperar
import com.tallavio.chofer.Prueba.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.job
import stubs.Odoo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var odoo: Odoo

    @Before fun antes() {
        odoo = Prueba.odoo()
        shadowOf(Prueba.app.packageManager).setCanRequestPackageInstalls(false)   // Robolectric keeps it from test to test
    }

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, so its
     * views are ready.
     */
    private fun abrir(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.menu() = findViewById<MaterialToolbar>(R.id.barra).menu

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.entrarCon(usuario: String, clave: String) {
        findViewById<TextInputEditText>(R.id.usuario).setText(usuario)
        findViewById<TextInputEditText>(R.id.clave).setText(clave)
        findViewById<View>(R.id.entrar).performClick()
        // The test treats entrar being enabled again as the end of the login call.
        esperar { findViewById<View>(R.id.entrar).isEnabled }
    }

    /** The list as the driver reads it: headers and clients in order. */
    private fun MainActivity.lista(): List<String> {
        val lista = findViewById<RecyclerView>(R.id.lista)
        // A RecyclerView only has child rows after measure and layout, so a tall layout is given
        // first and only the rows that fit become children.
        lista.measure(0, 0); lista.layout(0, 0, 1000, 5000)
        return (0 until lista.childCount).map { i ->
            val v = lista.getChildAt(i)
            // Header rows are plain TextViews, and client rows are read through their cliente
            // view.
            if (v is android.widget.TextView) v.text.toString() else texto(v, R.id.cliente)
        }
    }

    @Test
    fun menuSinLlaveSoloLaVersion() {
        val act = abrir().get()
        assertEquals("Versión 0.7.0", act.menu().findItem(R.id.m_version).title)
        assertTrue(act.menu().findItem(R.id.m_version).isVisible)
        listOf(R.id.m_salir, R.id.m_gasolina, R.id.m_actualizar, R.id.m_puesta, R.id.m_buscar_version)
            .forEach { assertFalse(act.menu().findItem(it).isVisible) }
    }

    @Test
    fun entraGuardaLaLlaveCifradaYPideLosPermisos() {
        val act = abrir().get()
        act.entrarCon("ana", "ana123")
        assertTrue(act.visible(R.id.panelTurno))
        assertEquals("Ana Pérez", texto(act.window.decorView, R.id.nombreBarra))
        assertTrue(act.menu().findItem(R.id.m_salir).isVisible)
        val llave = Llave.llave!!
        assertEquals("ana", odoo.llaves[llave])
        // Only the flag is in the plain file; the key itself is encrypted.
        val claro = act.getSharedPreferences("chofer", 0).all.values.joinToString()
        assertFalse(claro.contains(llave))
        // The encrypted file doesn't show the key as stored text either.
        assertFalse(act.getSharedPreferences("chofer_llave", 0).all.values.joinToString().contains(llave))
        // Without granted permissions, a login is followed by the permissions screen.
        assertEquals(PuestaActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun entrarConTodosLosPermisosArrancaElTurnoYLaVigilancia() {
        Prueba.permisos()
        val act = abrir().get()
        act.entrarCon("ana", "ana123")
        // With every permission granted, the login schedules an alarm and starts the shift
        // service.
        assertNotNull(shadowOf(act.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm())
        assertEquals(TurnoService::class.java.name, shadowOf(act).nextStartedService.component!!.className)
    }

    @Test
    fun llaveIlegibleVuelveAlPanelDeEntrar() {
        Prueba.entrar()
        // A keystore reset leaves the encrypted file unreadable; the next start opens it anew.
        Prueba.app.getSharedPreferences("chofer_llave", 0).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00").commit()
        // crearCifrado is private, so reflection calls it to stand for the next start reopening
        // the file.
        Llave::class.java.getDeclaredMethod("crearCifrado").apply { isAccessible = true }.invoke(Llave)
        assertFalse(Llave.tieneLlave)
        assertTrue(abrir().get().visible(R.id.panelEntrar))
    }

    @Test
    fun entrarFallaConSuMensaje() {
        val act = abrir().get()
        // An empty user is caught before any call.
        act.entrarCon("", "ana123")
        assertEquals("Escriba su usuario y su clave.", texto(act.window.decorView, R.id.mensajeEntrar))
        act.entrarCon("ana", "mala")
        assertEquals("Usuario o clave incorrectos", texto(act.window.decorView, R.id.mensajeEntrar))
        // The stub knows luis, but without the required permission.
        act.entrarCon("luis", "luis123")
        assertTrue(texto(act.window.decorView, R.id.mensajeEntrar).contains("no tiene el permiso de Logística"))
        // With the stub stopped, the login shows the no-connection message, no key is stored, and
        // the entrar panel stays.
        odoo.parar()
        act.entrarCon("ana", "ana123")
        assertTrue(texto(act.window.decorView, R.id.mensajeEntrar).startsWith("Sin conexión con Odoo"))
        assertFalse(Llave.tieneLlave)
        assertTrue(act.visible(R.id.panelEntrar))
    }

    @Test
    fun tareasDeHoyAgrupadasYOrdenadas() {
        Prueba.entrar()
        Prueba.permisos()
        val act = abrir().get()
        // Waits for the task JSON before reading the list.
        esperar { Llave.tareasJson != null }
        // Overdue tasks come first under their own header, then today's. Each count in parentheses
        // is the size of its group.
        assertEquals(
            listOf("▲ Atrasadas (1)", "Banco Caroní", "Para hoy (3)", "Colegio San José", "Papelería El Sol", "Tintas del Valle"),
            act.lista()
        )
        assertTrue(texto(act.window.decorView, R.id.actualizado).startsWith("Tareas actualizadas a las "))
        assertFalse(act.visible(R.id.vacio))
    }

    @Test
    fun tareasSinConexionY401() {
        Prueba.entrar()
        val act = abrir().get()
        esperar { Llave.tareasJson != null }
        odoo.parar()
        // performIdentifierAction runs the menu item as if it were chosen from the toolbar.
        act.menu().performIdentifierAction(R.id.m_actualizar, 0)
        esperar { act.visible(R.id.mensaje) }
        assertEquals("Sin conexión: se ve la última lista que bajó.", texto(act.window.decorView, R.id.mensaje))
        // Rows without a parenthesis are clients, and the four from the last download stay shown.
        assertEquals(4, act.lista().count { !it.contains("(") })

        odoo = Prueba.odoo()
        Llave.llave = "revocada"
        act.menu().performIdentifierAction(R.id.m_actualizar, 0)
        esperar { !Llave.tieneLlave }
        assertEquals("Este teléfono fue dado de baja. Entre de nuevo.", texto(act.window.decorView, R.id.mensaje))
    }

    @Test
    fun franjaSegunElEstado() {
        Prueba.entrar()
        val c = abrir()
        val act = c.get()
        assertEquals("▲ Falta un permiso", texto(act.window.decorView, R.id.estado))
        assertEquals("Dar permiso", texto(act.window.decorView, R.id.accionFranja))

        Prueba.permisos()
        // pause and resume make the screen read the state again after the permissions change.
        c.pause().resume()
        assertEquals("… Conectando", texto(act.window.decorView, R.id.estado))
        assertFalse(act.visible(R.id.accionFranja))

        // An active shift whose oldest point has waited more than ten minutes.
        Llave.turnoAbierto = true
        // Creating the service sets TurnoService.corriendo to true.
        val servicio = Robolectric.buildService(TurnoService::class.java).create()
        // A point eleven minutes old, with no accuracy, speed, bearing or battery. use closes the
        // queue afterwards.
        Cola(act).use { it.meter(Cola.Punto(System.currentTimeMillis() - 11 * 60_000, 10.0, -66.0, null, null, null, null)) }
        Llave.ultimoError = "Sin conexión: 1 puntos sin subir, se reintenta."
        c.pause().resume()
        assertEquals("● Activo", texto(act.window.decorView, R.id.estado))
        assertTrue(texto(act.window.decorView, R.id.detalle).startsWith("◆ Sin señal desde las "))
        // destroy clears corriendo and cancels the service scope.
        servicio.destroy()
    }

    @Test
    fun mandarAhoraAbreUnTurnoFueraDeHorario() {
        Prueba.horario(odoo, 3600, 7200)
        Prueba.entrar()
        Prueba.permisos()
        // dormidoHasta one hour ahead puts the strip in the off-hours state.
        Llave.dormidoHasta = System.currentTimeMillis() + 3_600_000
        val act = abrir().get()
        assertEquals("○ Fuera de horario", texto(act.window.decorView, R.id.estado))
        assertEquals("Mandar ahora", texto(act.window.decorView, R.id.accionFranja))
        act.findViewById<View>(R.id.accionFranja).performClick()
        esperar { Llave.turnoAbierto }
        val dosHoras = System.currentTimeMillis() + 2 * 3_600_000
        // The automatic close must land no more than five seconds before now plus two hours.
        assertTrue(Llave.cierreAutomatico in dosHoras - 5_000..dosHoras)
        // Opening a shift clears dormidoHasta.
        assertEquals(0L, Llave.dormidoHasta)
        assertEquals(TurnoService::class.java.name, shadowOf(act).nextStartedService.component!!.className)

        // The same action after the stub drops the user ends with the key forgotten.
        odoo.darDeBaja("ana")
        Llave.dormidoHasta = System.currentTimeMillis() + 3_600_000
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.accionFranja).performClick()
        esperar { !Llave.tieneLlave }
    }

    @Test
    fun salirConfirmaYVuelveAlPanelDeEntrar() {
        Prueba.entrar()
        val act = abrir().get()
        // The logout asks first, and the positive button of the dialog confirms it.
        act.menu().performIdentifierAction(R.id.m_salir, 0)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { act.visible(R.id.panelEntrar) }
        assertNull(Llave.llave)

        // With the shift service running, the service is told to leave.
        Prueba.entrar()
        val servicio = Robolectric.buildService(TurnoService::class.java).create()
        val otra = abrir().get()
        otra.menu().performIdentifierAction(R.id.m_salir, 0)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { true }
        val pedido: Intent = shadowOf(otra).nextStartedService
        // With the service running, logout only sends it the salir action. The key is still there
        // because TurnoService forgets it after its upload.
        assertEquals("salir", pedido.action)
        assertTrue(Llave.tieneLlave)
        servicio.destroy()
    }

    @Test
    fun versionNuevaAvisoBloqueoYDescarga() {
        // The stub offers version code 12 together with its apk name.
        odoo.version.put("version_code", 12).put("version", "0.8.0").put("apk", "tallavio-12.apk")
        Prueba.entrar()
        val c = abrir()
        val act = c.get()
        esperar { act.visible(R.id.franjaVersion) }
        assertEquals("⬆  Hay una versión nueva (0.8.0)", texto(act.window.decorView, R.id.textoVersion))
        act.findViewById<View>(R.id.cerrarVersion).performClick()
        assertFalse(act.visible(R.id.franjaVersion))

        // Without the install permission the settings screen opens first.
        act.findViewById<View>(R.id.actualizarVersion).performClick()
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).nextStartedActivity.action)

        // minima_code 12 makes the new version required, and a check from the menu then shows the
        // block screen.
        odoo.version.put("minima_code", 12).put("notas", "Arregla el envío")
        act.menu().performIdentifierAction(R.id.m_buscar_version, 0)
        esperar { act.visible(R.id.bloqueoVersion) }
        assertEquals("Hay que actualizar a la 0.8.0", texto(act.window.decorView, R.id.tituloBloqueo))
        assertEquals("Arregla el envío", texto(act.window.decorView, R.id.notasBloqueo))

        // Granting the install permission lets the download go ahead.
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        act.findViewById<View>(R.id.actualizarBloqueo).performClick()
        // The test treats actualizarBloqueo being enabled again as the end of the download.
        esperar { act.findViewById<View>(R.id.actualizarBloqueo).isEnabled }
        // The install intent carries the apk MIME type and a content URI from the app's file
        // provider.
        val instalar = shadowOf(act).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertEquals("com.tallavio.chofer.archivos", instalar.data!!.authority)
        assertFalse(act.visible(R.id.mensajeBloqueo))
    }

    @Test
    fun pantallaCerradaDuranteLaDescargaNoDiceQueFallo() {
        odoo.version.put("version_code", 12).put("version", "0.8.0").put("apk", "tallavio-12.apk")
        Prueba.entrar()
        val c = abrir()
        val act = c.get()
        esperar { act.visible(R.id.franjaVersion) }
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        act.findViewById<View>(R.id.actualizarVersion).performClick()
        // Tearing the screen down cancels its lifecycle scope while the download is still running.
        c.pause().stop().destroy()                       // as a rotation does
        // Waits until the cancelled scope's job has completed before checking for dialogs.
        esperar { act.lifecycleScope.coroutineContext.job.isCompleted }
        // A cancelled download shows no failure dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
