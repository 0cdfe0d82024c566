package com.belradex.fitxo

import android.content.Context

// registra un descanso en el servidor y avisa del cambio al reloj
suspend fun registrarDescanso(ctx: Context, id: String, n: Int) {
    // failures are swallowed, so the watch is notified even if the post fails.
    runCatching {
        Red.post("api/movil/sesion",
            Red.obj("accion" to "descanso", "sessionId" to id, "segundos" to n))
    }
    RelojGym.cambio(ctx)
}
