package com.tallavio.chofer

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Vigilante: cada 15 min se despierta y vuelve a arrancar el envío
 * si toca y no hay servicio corriendo.
 */
class Despertador : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // setAndAllowWhileIdle fires once, so rescheduling comes first. The chain goes on even
        // when arrancarSiToca returns early.
        programarVigilancia(ctx)   // la alarma se vuelve a programar
        arrancarSiToca(ctx)
    }

    companion object {
        private const val VIGILANCIA_MS = 15 * 60_000L   // 15 min

        fun tienePermiso(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        /** ¿Toca enviar ahora y no hay servicio? Lo arranca. */
        fun arrancarSiToca(ctx: Context) {
            if (!Llave.tieneLlave || !tienePermiso(ctx)) return
            if (TurnoService.corriendo) return
            // Starts up to one minute before dormidoHasta. With dormidoHasta at 10:00, an alarm at
            // 9:59:30 still starts the service.
            if (System.currentTimeMillis() < Llave.dormidoHasta - 60_000L) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, TurnoService::class.java))
            } catch (_: Exception) {
                // Android puede negarse a arrancar un servicio en primer plano
                // desde segundo plano.
                Llave.ultimoError = "Android no dejó arrancar el envío. " +
                    "Abra la app y quite el ahorro de batería."
            }
        }

        /**
         * The same request code and action give the same PendingIntent, so a new alarm replaces
         * the old one and cancelar finds it.
         */
        private fun pendiente(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, 0,
                Intent(ctx, Despertador::class.java).setAction(ACCION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        fun programarVigilancia(ctx: Context) {
            // With no key, no new alarm is set, and the wake chain stops here.
            if (!Llave.tieneLlave) return
            val ahora = System.currentTimeMillis()
            var cuando = ahora + VIGILANCIA_MS
            // Si dormidoHasta cae antes de la próxima vigilancia, despertar justo entonces
            val dh = Llave.dormidoHasta
            // Only a dormidoHasta after now counts. At 10:00 with dormidoHasta at 10:05, the alarm
            // goes at 10:05 instead of 10:15.
            if (dh > ahora && dh <= cuando) cuando = dh
            val am = ctx.getSystemService(AlarmManager::class.java)
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, cuando, pendiente(ctx))
        }

        fun cancelar(ctx: Context) {
            ctx.getSystemService(AlarmManager::class.java).cancel(pendiente(ctx))
        }

        private const val ACCION = "com.tallavio.chofer.DESPERTAR"
    }
}
