package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

// Acción que lanza un ejercicio con la rutina, los ejercicios y el id de sesión. Empaquetada en
// una clase (mismo patrón que [AccionesGuiado]/[AccionesSesion]).
class AccionesFE(
    val lanzar: (rutina: JsonObject, ejercicios: Map<String, String>, sesionId: String?) -> Unit,
)
