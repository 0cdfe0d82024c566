package com.belradex.fitxo

/** Pide al servidor las normas de los retos; si falla, se ignora. */
suspend fun pedirNormas() {
    // Any failure is discarded, and so is the server's reply.
    runCatching {
        val datos = Red.obj("accion" to "normas")
        Red.post("api/movil/amigos", datos)
    }
}
