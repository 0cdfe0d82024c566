package com.belradex.fitxo

import kotlinx.coroutines.CoroutineScope

/**
 * runCatching swallows any failure of the block request, so nav.atras() runs whether or not it
 * succeeds.
 */
internal fun BloquearAmigo(nav: Navegador, id: String): suspend CoroutineScope.() -> Unit = {
                                        runCatching {
                                            Red.post(
                                                "api/movil/amigos",
                                                Red.obj("accion" to "bloquear", "id" to id)
                                            )
                                        }
                                        nav.atras()
                                    }
