package com.belradex.fitxo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class EsquiGrabacionTrabajo(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {

    override suspend fun doWork(): Result {
        // Sin sesión no se puede guardar nada: éxito, no reintento.
        if (Sesion.clave(applicationContext) == null) return Result.success()
        // On false, WorkManager runs the job again later under its backoff policy. On true, the
        // work ends.
        return if (EsquiGrabacionMovil.reintentar(applicationContext)) Result.success()
            else Result.retry()
    }
}
