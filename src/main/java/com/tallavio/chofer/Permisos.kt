package com.tallavio.chofer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** El estado real de cada permiso que necesita el envío de la ubicación. */
object Permisos {

    fun tiene(ctx: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permiso) == PackageManager.PERMISSION_GRANTED

    /** Ubicación «Permitir todo el tiempo»: sin ella no manda con la app cerrada. Antes de
     *  Android 10 viene con la ubicación. */
    fun ubicacionSiempre(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        tiene(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun avisos(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    fun sinAhorroBateria(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)

    /** Abre la pregunta del sistema para dejar de ahorrar batería con esta app. */
    fun quitarAhorroBateria(act: Activity) {
        act.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${act.packageName}"))
        )
    }

    /** El primero que falta, en el orden en que PuestaActivity los pide; null si no falta ninguno. */
    fun falta(ctx: Context): String? = when {
        !tiene(ctx, Manifest.permission.ACCESS_FINE_LOCATION) -> "la ubicación"
        !ubicacionSiempre(ctx) -> "la ubicación «Permitir todo el tiempo»"
        !sinAhorroBateria(ctx) -> "quitar el ahorro de batería"
        !avisos(ctx) -> "las notificaciones"
        else -> null
    }
}
