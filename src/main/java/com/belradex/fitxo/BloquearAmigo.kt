package com.belradex.fitxo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * nav.atras() runs only when the block request succeeds; otherwise the server's reason, or null
 * when the request failed, goes to [avisar]. Cancellation is passed on.
 */
internal fun BloquearAmigo(nav: Navegador, id: String, avisar: (String?) -> Unit): suspend CoroutineScope.() -> Unit = {
                                        runCatching {
                                            Red.post(
                                                "api/movil/amigos",
                                                Red.obj("accion" to "bloquear", "id" to id)
                                            )
                                        }.onSuccess {
                                            val error = it.s("error")
                                            if (error == null) nav.atras() else avisar(error)
                                        }.onFailure {
                                            if (it is CancellationException) throw it
                                            avisar(null)
                                        }
                                    }
