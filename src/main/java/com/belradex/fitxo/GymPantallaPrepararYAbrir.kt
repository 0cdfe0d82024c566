package com.belradex.fitxo

/** Marca la sesión como empezada (ignorando cualquier fallo) y la abre. */
internal suspend fun prepararYAbrir(nav: Navegador, id: String) {
    // Any failure here is swallowed, so the session always opens afterwards.
    runCatching {
        Red.post(
            "api/movil/pantalla", Red.obj(
                "accion" to "sesion.empezar",
                "campos" to Red.obj("id" to id)
            )
        )
    }
    nav.abrir("/entrenar/sesion/$id")
}
