package com.belradex.fitxo

// Acciones del flujo de sesión de entrenamiento, agrupadas en un objeto. Por defecto no hacen nada.
class AccionesSesion(
    // Manda un día; el segundo argumento indica si es en modo silencioso.
    val mandar: (dia: Map<String, Any>, silencioso: Boolean) -> Unit = { _, _ -> },
    // Por defecto delega en [mandar] sin modo silencioso.
    val apuntar: (dia: Map<String, Any>) -> Unit = { mandar(it, false) },
    val descanso: (segundos: Int) -> Unit = {},
    val recargar: () -> Unit = {},
    val abrir: (id: String) -> Unit = {},
    val volver: () -> Unit = {},
    val silencioso: (dia: Map<String, Any>) -> Unit = {},
    val terminarYa: () -> Unit = {},
    val avanzado: () -> Unit = {},
    val ahoraNo: () -> Unit = {},
    val recargarResumen: () -> Unit = {},
)
