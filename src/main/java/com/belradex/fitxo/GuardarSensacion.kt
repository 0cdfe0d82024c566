package com.belradex.fitxo

/** Guarda la sensación del usuario y recarga la Salud. En fallo de red sigue recargando
 *  igualmente (la sensación simplemente no se aplica esta vez). */
internal suspend fun guardarSensacion(valor: Int, motivo: String, recargar: suspend () -> Unit) {
    // A network or server failure is swallowed here, so the reload below still runs.
    runCatching {
        Red.post(
            "api/movil/pantalla",
            Red.obj(
                "accion" to "sensacion.guardar",
                "campos" to Red.obj("valor" to valor, "motivo" to motivo),
            ),
        )
    }
    recargar()
}
