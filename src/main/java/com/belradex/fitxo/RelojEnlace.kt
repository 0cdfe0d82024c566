package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Enlace con el reloj Wear OS. El contexto (sesión, unidades, idioma) se publica
 * como item de datos en [RUTA_CONTEXTO]; los avisos puntuales van como mensajes
 * a los nodos que anuncian la capacidad [CAPACIDAD_RELOJ].
 */
object RelojEnlace {
  /**
   * SupervisorJob keeps one failed launch from cancelling the others. IO suits the blocking
   * awaits.
   */
  private val alcance = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
  )

  /** Capacidad que anuncia el reloj. */
  const val CAPACIDAD_RELOJ = "fitxo_reloj"
  /** Rutas de datos y mensajes compartidas con el reloj. */
  const val RUTA_CAMBIO = "/fitxo/cambio"
  const val RUTA_CONTEXTO = "/fitxo/contexto"
  const val RUTA_PIDE_CLAVE = "/fitxo/pideClave"
  const val RUTA_FIN_ENTRENO = "/fitxo/finEntreno"
  // Mandos del entreno hacia el reloj y estado vivo que devuelve.
  const val RUTA_MANDO = "/fitxo/mando"
  const val RUTA_VIVO = "/fitxo/vivo"

  /** Avisos de cambio llegados del reloj. */
  val cambios = kotlinx.coroutines.flow.MutableSharedFlow<Long>(extraBufferCapacity = 8)

  /** Lo último que ha mandado el reloj (su estado vivo), o null. */
  val vivo = kotlinx.coroutines.flow.MutableStateFlow<kotlinx.serialization.json.JsonObject?>(null)

  /**
   * El contexto que entiende el reloj: la clave (si la hay), las unidades, el
   * idioma de la app, la región y la hora en segundos, más los campos de [extra].
   */
  fun contexto(
    clave: String?,
    unidades: String,
    idioma: String,
    region: String,
    ahoraMs: Long,
    extra: kotlinx.serialization.json.JsonObject? = null
  ): kotlinx.serialization.json.JsonObject =
    kotlinx.serialization.json.buildJsonObject {
      // With no clave the key is left out, not sent as null.
      if (clave != null) put("clave", clave)
      put("unidades", unidades)
      put("idiomaApp", idioma)
      put("region", region)
      // La hora en segundos.
      put("t", ahoraMs / 1000.0)
      // Los campos extra se añaden al final y sobrescriben a los anteriores.
      extra?.forEach { (k, v) -> put(k, v) }
    }

  /** Las unidades guardadas para el reloj o, si no hay, las del país actual. */
  fun unidades(c: Context): String =
    c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("reloj.unidades", null)
      ?: unidadesDelPais(java.util.Locale.getDefault().country)

  /**
   * Las unidades por defecto de un país: EE. UU. y sus territorios, Birmania y
   * Liberia usan libras y millas; el Reino Unido, kilos y millas; el resto, kilos
   * y kilómetros.
   */
  fun unidadesDelPais(pais: String): String =
    when (pais.uppercase()) {
      "US", "UM", "AS", "GU", "MP", "PR", "VI", "LR", "MM" -> "lb,mi"
      "GB" -> "kg,mi"
      else -> "kg,km"
    }

  /**
   * El contexto de ahora: la sesión, las unidades, el idioma, los ajustes de voz
   * y los [extra].
   */
  private fun contextoAhora(
    c: Context,
    extra: kotlinx.serialization.json.JsonObject? = null
  ): kotlinx.serialization.json.JsonObject =
    contexto(Sesion.clave(c), unidades(c), Idioma.actual(c), java.util.Locale.getDefault().country,
             System.currentTimeMillis(),
             // Idioma del dictado.
             kotlinx.serialization.json.buildJsonObject {
               put("idiomaVoz", if (GpsGrabadora.vozIngles(c)) "en" else "es")
               // Qué avisos de voz se dan.
               put("avisosVoz", GpsGrabadora.avisosVoz(c).clave)
               // These extra fields are added last, so a caller's extra can override idiomaVoz and
               // avisosVoz. Because contexto adds them after its own fields, it can also override
               // clave, unidades and the rest.
               extra?.forEach { (k, v) -> put(k, v) }
             })

  /**
   * Publica el contexto actual como item de datos; sin sesión, borra el item.
   * Los fallos se ignoran.
   */
  fun publicar(c: Context, extra: kotlinx.serialization.json.JsonObject? = null) {
    // The application context keeps the coroutine from holding on to an Activity.
    val app = c.applicationContext
    alcance.launch {
      runCatching {
        // The session is checked inside the coroutine, so the decision uses the state at run time,
        // not at call time.
        if (Sesion.clave(app) == null) {
          // Sin sesión el reloj no debe quedarse con el contexto anterior.
          com.google.android.gms.wearable.Wearable.getDataClient(app)
            .deleteDataItems(Uri.Builder().scheme("wear").path(RUTA_CONTEXTO).build())
            .await()
        } else {
          // Antes de publicar se traen las unidades del perfil.
          cargarUnidades(app)
          // setUrgent asks the Data Layer to sync right away instead of batching.
          val peticion = com.google.android.gms.wearable.PutDataRequest
            .create(RUTA_CONTEXTO)
            // Read on the main thread: the first read creates GpsGrabadora's Compose state, which a
            // screen being composed at that moment could not see if it were made on this thread.
            .setData(kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { contextoAhora(app, extra) }
              .toString().toByteArray(Charsets.UTF_8))
            .setUrgent()
          com.google.android.gms.wearable.Wearable.getDataClient(app).putDataItem(peticion).await()
        }
      }
    }
  }

  /**
   * Lee las unidades del perfil y, si son válidas, las guarda en `reloj.unidades`.
   */
  private suspend fun cargarUnidades(c: Context) {
    // Red necesita un contexto; si aún no lo tiene (o leerlo falla), se le da este.
    if (runCatching { Red.contexto }.getOrNull() == null) Red.contexto = c
    // A network failure or a missing "unidades" object leaves the stored units untouched.
    val resumen = runCatching { Red.get("api/movil/perfil")["unidades"]?.jsonObject }
      .getOrNull() ?: return
    // Both values must be valid before anything is written, so the stored pair is always whole,
    // e.g. "lb,km". Otherwise the previous setting stays.
    val peso = (resumen["peso"] as? kotlinx.serialization.json.JsonPrimitive)?.content
      ?.takeIf { it == "kg" || it == "lb" } ?: return
    val dist = (resumen["distancia"] as? kotlinx.serialization.json.JsonPrimitive)?.content
      ?.takeIf { it == "km" || it == "mi" } ?: return
    c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).edit()
      .putString("reloj.unidades", "$peso,$dist").apply()
  }

  /** Manda un mando del entreno al reloj. */
  fun mando(c: Context, mando: String) {
    mandar(c, RUTA_MANDO, kotlinx.serialization.json.buildJsonObject { put("mando", mando) })
  }

  /** Avisa al reloj de que el entreno ha terminado. */
  fun finEntreno(c: Context) =
    mandar(c, RUTA_FIN_ENTRENO,
      kotlinx.serialization.json.buildJsonObject {
        // Seconds with a fraction, e.g. 1234567 ms becomes 1234.567.
        put("t", System.currentTimeMillis() / 1000.0)
      })

  /** Manda [datos] por [ruta] a cada nodo alcanzable con la capacidad del reloj; los fallos se ignoran. */
  private fun mandar(c: Context, ruta: String, datos: kotlinx.serialization.json.JsonObject) {
    val app = c.applicationContext
    alcance.launch {
      runCatching {
        // Only nodes reachable right now are asked; messages are not stored, so a watch out of
        // range never gets this one.
        val capacidad = com.google.android.gms.wearable.Wearable.getCapabilityClient(app)
          .getCapability(CAPACIDAD_RELOJ, com.google.android.gms.wearable.CapabilityClient.FILTER_REACHABLE)
          .await()
        // Each send sits inside its own runCatching, so a failure on one node does not keep the
        // remaining nodes from getting this message.
        capacidad.nodes.forEach { nodo ->
          runCatching {
            com.google.android.gms.wearable.Wearable.getMessageClient(app)
              .sendMessage(nodo.id, ruta, datos.toString().toByteArray())
              .await()
          }
        }
      }
    }
  }

  /** La respuesta a `pideClave`: el contexto actual en UTF-8. */
  fun respuestaPideClave(c: Context): ByteArray =
    contextoAhora(c).toString().toByteArray(Charsets.UTF_8)
}
