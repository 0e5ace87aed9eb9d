package com.tallavio.chofer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.tallavio.chofer.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun sinLlaveSoloLaVersion() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = ActivityMainBinding.bind(act.findViewById(android.R.id.content)).barra.menu
        assertEquals("Versión 0.7.0", menu.findItem(R.id.m_version).title)
        assertTrue(menu.findItem(R.id.m_version).isVisible)
        assertFalse(menu.findItem(R.id.m_salir).isVisible)
    }
}
