package com.belradex.fitxo

import kotlinx.serialization.json.jsonPrimitive

// What the Entrenar tests share: the seeded account and the gym session that the stand-in opened.

const val CUENTA_GYM = "prueba@fitxo.test"

/** Id of the session the app sent its first change for. */
fun PruebaFitXO.sesionGym() = llegadas("api/movil/sesion").first { it.metodo == "POST" }.json["sessionId"]!!.jsonPrimitive.content


/** What reached the stand-in on [camino] with [metodo], in order (IAMovilTest calls it too). */
internal fun llamadas(camino: String, metodo: String = "POST") =
    com.belradex.fitxo.servidor.Servidor.recibidas.filter { it.metodo == metodo && it.camino == camino }
