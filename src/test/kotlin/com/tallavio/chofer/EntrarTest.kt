package com.tallavio.chofer

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.google.android.material.textfield.TextInputEditText

@RunWith(RobolectricTestRunner::class)
class EntrarTest {
    @Before fun antes() { Prueba.odoo() }

    @Test
    fun entraConUsuarioYClave() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<TextInputEditText>(R.id.usuario).setText("ana")
        act.findViewById<TextInputEditText>(R.id.clave).setText("ana123")
        act.findViewById<View>(R.id.entrar).performClick()
        try { Prueba.esperar { act.findViewById<View>(R.id.panelTurno).visibility == View.VISIBLE } } catch (e: Exception) { println("MSG=" + act.findViewById<TextView>(R.id.mensajeEntrar).text); throw e }
        assertEquals("Ana Pérez", act.findViewById<TextView>(R.id.nombreBarra).text.toString())
    }
}
