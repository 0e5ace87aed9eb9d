/*
 * Startup hook that readies Llave with the application context and registers the two notification
 * channels before any screen or service runs.
 */
package com.tallavio.chofer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class ChoferApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Llave.init(this)

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CANAL_TURNO, "Turno abierto", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Aviso fijo mientras se manda la ubicación del turno" }
        )
        manager.createNotificationChannel(
            NotificationChannel(CANAL_AVISOS, "Avisos del turno", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Turno cerrado solo, teléfono dado de baja" }
        )
    }

    companion object {
        /**
         * Channel IDs for posting notifications; re-creating an existing channel only updates its
         * name and description.
         */
        const val CANAL_TURNO = "turno"
        const val CANAL_AVISOS = "avisos"
    }
}
