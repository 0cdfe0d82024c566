package com.belradex.fitxo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Sincronización en segundo plano vía WorkManager.
// doWork() comprueba la sesión, el cliente de Health Connect y el permiso de lectura
// en segundo plano antes de sincronizar. Si falta algo, termina sin hacer nada.
class HealthConnectTrabajo(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {

    private companion object {
        private const val PERMISO_BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // 1) Solo sincroniza si hay sesión activa
        if (Sesion.clave(ctx) == null) return Result.success()
        // 2) Sin cliente de Health Connect no hay nada que leer
        val cliente = HealthConnectLector.cliente(ctx) ?: return Result.success()
        // 3) Sin permiso de lectura en segundo plano (o si no se pueden consultar los permisos)
        //    no se sincroniza.
        val otorgados = runCatching {
            // A failure to query permissions counts as an empty set, so the work ends as if the
            // permission were missing.
            cliente.permissionController.getGrantedPermissions()
        }.getOrDefault(emptySet())
        // Missing preconditions return success, not failure, so WorkManager does not retry this
        // run.
        if (PERMISO_BACKGROUND !in otorgados) return Result.success()
        // 4) Sincroniza los últimos 3 días
        return try {
            // Only a thrown error leads to retry; the early exits above never do.
            HealthConnectSincronizar.sincronizar(ctx, 3, 1800000L)
            Result.success()
        } catch (e: Throwable) {
            // Cualquier error → reintentar más tarde
            Result.retry()
        }
    }
}
