// Stand-in for Google's ML Kit GenAI library (no registry serves it), for running FitXO under Robolectric.
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Un modelo del dispositivo, que se da por no disponible (así la app sigue los caminos del servidor;
 * las pruebas le dan a IAMovil un motor propio). Si se le pide, responde con las líneas del formato que pide la
 * instrucción (TITULO:… para un entreno, PLATO:… para una comida), hechas con lo que trae la
 * petición; a cualquier otra cosa responde con el propio texto.
 */
class GenerativeModel {
    // FeatureStatus: 0 = no disponible (3 sería disponible).
    suspend fun checkStatus(): Int = 0

    fun download(): Flow<DownloadStatus> = flowOf(DownloadStatus.DownloadCompleted)

    suspend fun isSystemPromptAvailable(): Boolean = true

    suspend fun getTokenLimit(): Int = 4096

    suspend fun countTokens(request: GenerateContentRequest): CountTokensResponse =
        CountTokensResponse(todo(request).split(Regex("\\s+")).count { it.isNotEmpty() })

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse {
        val texto = todo(request)
        // Sin instrucción aparte, la tarea es el último párrafo del texto unido.
        val tarea = if (request.sistema != null) request.texto.text else texto.substringAfterLast("\n\n")
        val respuesta = when {
            "TITULO:" in texto -> entreno(texto)
            "PLATO:" in texto -> comida(tarea)
            else -> tarea
        }
        return GenerateContentResponse(listOf(Candidate(respuesta)))
    }

    private fun todo(r: GenerateContentRequest) = listOfNotNull(r.sistema?.text, r.texto.text).joinToString("\n\n")

    private fun cadena(o: JsonObject, vararg claves: String): String? =
        claves.firstNotNullOfOrNull { (o[it] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    /** Los datos del usuario (el JSON con «candidatos») que vienen en la petición. */
    private fun datos(texto: String): JsonObject? {
        val i = texto.indexOf('{')
        val j = texto.lastIndexOf('}')
        val trozos = texto.lines().filter { it.trim().startsWith("{") } + if (i in 0 until j) listOf(texto.substring(i, j + 1)) else emptyList()
        return trozos.firstNotNullOfOrNull { runCatching { Json.parseToJsonElement(it.trim()).jsonObject }.getOrNull()?.takeIf { o -> "candidatos" in o } }
    }

    // Un ejercicio por candidato (hasta 6), con su peso base, y el primer calentamiento.
    private fun entreno(texto: String): String {
        val d = datos(texto)
        val candidatos = (d?.get("candidatos") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .filter { cadena(it, "id") != null }.take(6)
        val musculos = candidatos.mapNotNull { cadena(it, "musculo", "grupo", "nombre") }.distinct()
        val calentamiento = (d?.get("calentamientos") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .firstNotNullOfOrNull { cadena(it, "id") }
        return buildString {
            appendLine("TITULO: " + (musculos.take(2).joinToString(" y ").ifEmpty { "fuerza" }).let { "Sesión de $it" })
            appendLine("RESUMEN: ${candidatos.size} ejercicios para ${musculos.joinToString(", ").ifEmpty { "todo el cuerpo" }}.")
            if (calentamiento != null) appendLine("CALENTAMIENTO: $calentamiento | 5")
            for (c in candidatos) {
                val peso = (c["pesoBase"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                val motivo = cadena(c, "musculo", "grupo", "nombre") ?: "trabajo general"
                appendLine("${cadena(c, "id")} | 3 | 8 | 12 | 90 | ${peso.toString().removeSuffix(".0")} | $motivo: toca hoy")
            }
        }.trim()
    }

    // Un alimento por trozo del texto («200 g de arroz, 2 huevos y un vaso de leche»): la cantidad
    // que trae (g, kg, ml, l, o unidades de 100 g), sin ella 100 g; valores por 100 g corrientes.
    private fun comida(tarea: String): String {
        val linea = tarea.lines().lastOrNull { it.isNotBlank() }.orEmpty()
        val descrito = Regex("«([^»]+)»").find(linea)?.groupValues?.get(1) ?: linea.substringAfterLast(':')
        val cantidad = Regex("(\\d+(?:[.,]\\d+)?)\\s*(kg|gr|g|ml|l)?\\b", RegexOption.IGNORE_CASE)
        val nombres = mutableListOf<String>()
        val lineas = descrito.split(Regex(",|;|\\+|\\s+y\\s+|\\s+and\\s+")).map { it.trim() }.filter { it.isNotEmpty() }.map { trozo ->
            val m = cantidad.find(trozo)
            val n = m?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull() ?: 1.0
            val unidad = m?.groupValues?.get(2)?.lowercase().orEmpty()
            val gramos = when (unidad) { "kg", "l" -> n * 1000; "g", "gr", "ml" -> n; else -> n * 100 }
            val nombre = (if (m != null) trozo.removeRange(m.range) else trozo).trim().removePrefix("de ").trim().ifEmpty { trozo }
            nombres += nombre
            val liquido = if (unidad == "ml" || unidad == "l") "L" else "S"
            val g = gramos.toInt()
            "$nombre | $nombre | $g | $liquido | ${g * 8 / 10} | ${g * 12 / 10} | 150 | 8 | 15 | 6 | 0.5"
        }
        return (listOf(
            "PLATO: ${nombres.joinToString(", ")}",
            "ACEITE: 0",
            "CONFIANZA: 0.5",
            "COMENTARIO: Las cantidades sin peso se han tomado como raciones de 100 g.",
        ) + lineas).joinToString("\n")
    }
}
