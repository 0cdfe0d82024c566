package com.belradex.fitxo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Ámbito de duración de toda la app, para las corrutinas que lanzan los singletons a nivel de
 * proceso. Con `SupervisorJob`, el fallo de una corrutina hija no cancela a las demás.
 */
val ambitoApp: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
