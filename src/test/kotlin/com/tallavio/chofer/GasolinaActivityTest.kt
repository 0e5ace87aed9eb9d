/*
 * Robolectric tests of the fuel-load screen against the stub server from Prueba.odoo. Each test
 * enters through Prueba.entrar, fills the form through cargar, and checks the shown texts and
 * errors and what the stub stored.
 */
package com.tallavio.chofer

import android.view.View
import android.widget.EditText
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.tallavio.chofer.Prueba.esperar
import com.tallavio.chofer.Prueba.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Odoo

@RunWith(RobolectricTestRunner::class)
class GasolinaActivityTest {
    private lateinit var odoo: Odoo

    @Before fun antes() {
        odoo = Prueba.odoo()
        Prueba.entrar()
    }

    /** Fills in a load and saves it; returns the screen once the call is over. */
    private fun cargar(km: String, litros: String, lleno: Boolean = true): GasolinaActivity {
        val act = Robolectric.buildActivity(GasolinaActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.km).setText(km)
        act.findViewById<EditText>(R.id.litros).setText(litros)
        act.findViewById<MaterialSwitch>(R.id.lleno).isChecked = lleno
        act.findViewById<View>(R.id.guardar).performClick()
        // The test treats guardar being enabled again as the end of the save call.
        esperar { act.findViewById<View>(R.id.guardar).isEnabled }
        return act
    }

    @Test
    fun dosCargasDanElRendimiento() {
        // Kilometres use a dot as the thousands separator, so 12.345 is stored as odometro
        // 12345.0.
        val primera = cargar("12.345", "10")
        assertEquals("✓ Carga guardada en Moto AB12CD\nEl rendimiento sale después de dos cargas con el tanque lleno.",
            texto(primera.window.decorView, R.id.resultadoTexto))
        assertEquals(12345.0, odoo.cargas.getValue("Moto AB12CD")[0].getDouble("odometro"), 0.0)

        // The second full-tank load is 300 km later with 10,5 litres, written with a decimal
        // comma: 300 / 10.5 ≈ 28.57, shown as 28,6 km per litre.
        val segunda = cargar("12.645", "10,5")
        assertEquals("✓ Carga guardada en Moto AB12CD\nRinde 28,6 km por litro\n" +
            "Gasolina: bien (unos 314 km hasta la reserva)", texto(segunda.window.decorView, R.id.resultadoTexto))
        // After a saved load the button reads Listo, and pressing it again finishes the screen.
        assertEquals("Listo", texto(segunda.window.decorView, R.id.guardar))
        assertFalse(segunda.findViewById<View>(R.id.ficha).visibility == View.VISIBLE)
        segunda.findViewById<View>(R.id.guardar).performClick()
        assertTrue(segunda.isFinishing)
    }

    @Test
    fun datosMalEscritos() {
        val sinKm = cargar("", "10")
        assertEquals("Escriba el kilometraje", sinKm.findViewById<TextInputLayout>(R.id.cajaKm).error)
        // Zero litres is treated the same as no litres.
        val sinLitros = cargar("12.345", "0")
        assertEquals("Escriba los litros", sinLitros.findViewById<TextInputLayout>(R.id.cajaLitros).error)
        assertTrue(odoo.cargas.isEmpty())

        cargar("12.345", "10")
        // An odometer reading below the last stored load is refused, and the button stays Guardar
        // so the driver can retry.
        val menor = cargar("12.000", "5")
        assertEquals("▲  El kilometraje es menor que el de la última carga (12345 km).", texto(menor.window.decorView, R.id.error))
        assertEquals("Guardar", texto(menor.window.decorView, R.id.guardar))
    }

    @Test
    fun sinConexionY401() {
        odoo.parar()
        val sinRed = cargar("12.345", "10")
        assertTrue(texto(sinRed.window.decorView, R.id.error).startsWith("▲  Sin conexión: la carga NO se guardó."))

        odoo = Prueba.odoo()
        // A key the stub doesn't know. The screen then reports the phone as removed and forgets
        // the key.
        Llave.llave = "revocada"
        val baja = cargar("12.345", "10")
        assertEquals("▲  Este teléfono fue dado de baja. Entre de nuevo con su usuario.", texto(baja.window.decorView, R.id.error))
        assertFalse(Llave.tieneLlave)
    }
}
