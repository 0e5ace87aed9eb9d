/*
 * Runs under Robolectric because Llave and Cola take the app's Context. Each test builds its own
 * input and reads the results straight back.
 */
package com.tallavio.chofer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens and the service rest on: reading a task, Odoo's dates and the local queue. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {

    @Test
    fun tareaDesdeSuJson() {
        // Blank and null fields show the fallbacks: an empty cliente becomes "Sin cliente", a null
        // telefono becomes "", an empty hora becomes null, and a blank direccion leaves zona as
        // the place.
        val t = Tarea.de(JSONObject("""{"id": 7, "tipo": "recogida", "cliente": "", "telefono": null,
            "direccion": " ", "zona": "Norte", "hora": "", "atrasada": true}"""))
        assertEquals(7, t.id)
        assertEquals("Sin cliente", t.cliente)
        assertEquals("", t.telefono)
        assertNull(t.hora)
        assertEquals("Recoger compra", t.tipoTexto)
        assertEquals("Norte", t.lugar)
        assertEquals(false, t.tieneTelefono)
        assertEquals("Mudanza", Tarea.de(JSONObject().put("tipo", "mudanza")).tipoTexto)

        // Llave needs the app Context before use. After that, a stored list that is not JSON is
        // expected to read as an empty list rather than throw.
        Llave.init(Prueba.app)
        Llave.tareasJson = "no es json"
        assertEquals(emptyList<Tarea>(), Tarea.guardadas())
    }

    @Test
    fun fechasDeOdooEnUtc() {
        // The string carries no zone and is read as UTC. Null, empty, the literal "null" and
        // unparsable text all give 0.
        assertEquals(1_781_708_400_000L, Api.fechaOdoo("2026-06-17 15:00:00"))
        listOf(null, "", "null", "mañana").forEach { assertEquals(0L, Api.fechaOdoo(it)) }
    }

    @Test
    fun elLoteSeQuitaSoloHastaLoLeido() {
        // use closes the queue at the end, and vaciar first makes the counts start at zero.
        Cola(Prueba.app).use { cola ->
            cola.vaciar()
            assertNull(cola.lote())
            assertNull(cola.masViejo())
            // The points go in out of time order to show two things: lote keeps insertion order,
            // not time order, and null fields are left out of the JSON.
            cola.meter(Cola.Punto(3_000, 1.0, 2.0, null, null, null, null))
            cola.meter(Cola.Punto(1_000, 3.0, 4.0, 5f, 6f, 7f, 90))
            cola.meter(Cola.Punto(2_000, 5.0, 6.0, null, null, null, null))
            // lote(2) returns the first two points together with a marker, hasta, for how far it
            // read.
            val (hasta, puntos) = cola.lote(2)!!
            assertEquals(JSONArray("""[{"t":3000,"lat":1,"lon":2},{"t":1000,"lat":3,"lon":4,"prec":5,"vel":6,"rumbo":7,"bat":90}]""").toString(), puntos.toString())
            // A point queued after the batch was read stays for the next one.
            cola.meter(Cola.Punto(4_000, 7.0, 8.0, null, null, null, null))
            // quitarHasta removes only up to that marker. Of the four points, the two that were
            // read are gone and the two later ones stay, so the oldest left is the 2_000 point.
            cola.quitarHasta(hasta)
            assertEquals(2, cola.cuantos())
            assertEquals(2_000L, cola.masViejo())
        }
    }
}
