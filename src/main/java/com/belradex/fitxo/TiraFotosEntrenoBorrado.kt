package com.belradex.fitxo

suspend fun tiraFotosEntrenoBorrado(
    quitado: () -> Unit,
    id: String
) {

    // A CancellationException from borrar is caught too, so quitado still runs.
    try {
        CompartirRed.borrar(id)
    } catch (_: Throwable) {
        // A failed delete is ignored; quitado runs either way.
    }
    quitado()
}
