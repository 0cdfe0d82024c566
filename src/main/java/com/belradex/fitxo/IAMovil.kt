package com.belradex.fitxo

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Pantalla de espera mientras se genera el entreno: al terminar, vuelve atrás y abre el resultado.
@Composable
fun EntrenoIAMovil(ruta: String, nav: Navegador) {
    val context = LocalContext.current
    val en = Idioma.en(context)

    // Keyed on ruta: a new route cancels the running generation and starts again, while
    // recomposition alone does not.
    LaunchedEffect(ruta) {
        val params = parametrosRuta(ruta)
        // A missing minutos defaults to "45", otra is true only for exactly "1", and gym may be
        // null.
        val resultado = IAMovil.entreno(params["minutos"] ?: "45", params["gym"], params["otra"] == "1")
        // Back first, then open, so the result is opened after leaving the waiting screen.
        nav.atras()
        nav.abrir(resultado)
    }

    FondoFitXO {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Tinta.Turquesa)
            Text(
                TextosIAMovil.montando(en),
                color = Tinta.GrisTexto,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * La IA que corre DENTRO del móvil (Gemini Nano en el dispositivo). Se comprueba nada más
 * arrancar la app y el modelo se descarga solo si el motor lo permite y hay red no medida.
 */
object IAMovil {
    private const val PREFS = "fitxo"
    private const val CLAVE = "iaMovil.estado"

    /** Estado público del motor para la UI. */
    enum class Estado { DESCONOCIDO, NO_DISPONIBLE, DESCARGABLE, DESCARGANDO, DISPONIBLE }

    /** Arrancado (la UI dibuja deshabilitado mientras tanto: la capacidad aún no se sabe). */
    val estado: MutableState<Estado> = mutableStateOf(Estado.DESCONOCIDO)

    /** Espejo sin estado para el acceso desde hilos no-composable. Se mantiene junto a [estado]. */
    @Volatile var disponible: Boolean = false
        private set

    /** El motor real; por defecto Gemini Nano. */
    var motor: MotorIAMovil = MotorGeminiNano
    @Volatile private var descargaPedida = false
    @Volatile private var comprobando = false

    /**
     * Engine codes map as 3 to DISPONIBLE, 1 to DESCARGABLE and 2 to DESCARGANDO. Any other code,
     * including the 0 used when the check fails, maps to NO_DISPONIBLE.
     */
    fun estadoDe(codigo: Int): Estado = when (codigo) {
        3 -> Estado.DISPONIBLE
        1 -> Estado.DESCARGABLE
        2 -> Estado.DESCARGANDO
        else -> Estado.NO_DISPONIBLE
    }

    fun poner(e: Estado) {
        estado.value = e
        // Always set both through here so the non-composable mirror never disagrees with the UI
        // state.
        disponible = e == Estado.DISPONIBLE
    }

    /** Cabecera a añadir a las peticiones para declarar la IA del móvil, o null si no hay modelo. */
    fun cabecera(): Pair<String, String>? =
        if (disponible) CABECERA to "1" else null

    /** Pinta el último estado conocido y comprueba la capacidad en segundo plano. */
    fun iniciar(c: Context) {
        // The application context is kept because the launched check outlives the caller.
        val app = c.applicationContext
        // Pintado inmediato con la última respuesta conocida: si el modelo estaba listo en la
        // sesión anterior, el botón nace habilitado sin esperar a la comprobación.
        runCatching { app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(CLAVE, -1) }
            .getOrDefault(-1)
            .takeIf { it >= 0 }
            ?.let(::estadoDe)
            ?.let(::poner)
        ambitoApp.launch { comprobar(app) }
    }

    suspend fun comprobar(c: Context?) {
        // A call that arrives while another check is running returns at once and does nothing.
        if (comprobando) return
        comprobando = true
        try {
            val cod = try {
                motor.estado()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failing engine check counts as NO_DISPONIBLE, and that 0 is also stored for
                // the next launch.
                0
            }
            val e = estadoDe(cod)
            poner(e)
            if (c != null) {
                // Failing to save the code is ignored; only the next start's first paint depends
                // on it.
                runCatching {
                    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(CLAVE, cod).apply()
                }
            }
            // Downloads start only with a context and an unmetered network, and at most once per
            // process, because descargaPedida is never reset.
            if (e == Estado.DESCARGABLE && !descargaPedida && c != null && sinMedir(c)) {
                descargaPedida = true
                ambitoApp.launch {
                    poner(Estado.DESCARGANDO)
                    val ok = try {
                        motor.descargar()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        false
                    }
                    // After a successful download the engine is asked again instead of assuming
                    // DISPONIBLE. A failure goes back to DESCARGABLE.
                    if (ok) comprobar(c) else poner(Estado.DESCARGABLE)
                }
            }
        } finally {
            comprobando = false
        }
    }

    /** ¿Hay red no-medida ahora mismo? La descarga automática solo ocurre sin red medida. */
    private fun sinMedir(c: Context): Boolean = runCatching {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Having no active network counts as metered, so no download starts.
        cm.activeNetwork != null && !cm.isActiveNetworkMetered
    }.getOrDefault(false)

    /** La comida se recalcula con el modelo del móvil a partir del paquete (instrucciones + tarea)
     *  que trae [local]. Si el modelo no está listo o falla, lanza con un aviso en el idioma del
     *  móvil. */
    suspend fun comida(local: JsonObject, en: Boolean): JsonObject {
        // Checked before building the prompt, so an unready model costs no work.
        if (!disponible) throw Exception(TextosIAMovil.noLista(en))
        val crudo = try {
            val peticion = PromptsIAMovil.comida(
                local.s("instrucciones") ?: "",
                local.s("tarea") ?: "",
            )
            motor.generar(peticion, 0.2f, 16, MAX_TOKENS)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw Exception(TextosIAMovil.noHaPodido(en, e.message))
        }
        return PromptsIAMovil.leerComida(crudo)
    }

    /** Entreno de musculación por el móvil, en dos tiempos a través del back: se pide el paquete
     *  (preparar), el modelo local genera el plan y se guarda (guardar). Devuelve la RUTA del plan
     *  para abrirlo, o "/entrenar/ia-musculos" si no hay paquete o la red falla. */
    suspend fun entreno(minutos: String, gym: String?, otra: Boolean): String {
        val base = arrayOf<Pair<String, Any?>>(
            "tipo" to "entreno", "minutos" to minutos, "otra" to otra,
            "gym" to gym?.takeIf { it.isNotEmpty() })
        return try {
            val prep = Red.post("api/movil/ia-local", Red.obj(*base, "accion" to "preparar"))
            // Without instructions there is no package, so the model is not run.
            if (prep.s("instrucciones") == null) return "/entrenar/ia-musculos"
            // Si el modelo cae, se guarda una respuesta vacía.
            val respuesta: JsonObject = try {
                val (peticion, nombres) = PromptsIAMovil.entreno(
                    prep.s("instrucciones") ?: "",
                    prep.s("contexto") ?: "{}",
                    prep.s("tarea") ?: "",
                )
                val crudo = motor.generar(peticion, 0.2f, 16, MAX_TOKENS)
                PromptsIAMovil.leerEntreno(crudo, nombres)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Even an empty answer is sent to "guardar", so the back end always gets the
                // second step.
                JsonObject(emptyMap())
            }
            val fin = Red.post("api/movil/ia-local", Red.obj(*base, "accion" to "guardar", "respuesta" to respuesta))
            fin.s("ruta") ?: "/entrenar/ia-musculos"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "/entrenar/ia-musculos"
        }
    }

    /** Tope de tokens para la salida del modelo en dispositivo. */
    const val MAX_TOKENS = 1024

    /** Cabecera con la que las peticiones declaran que el móvil tiene IA lista. */
    const val CABECERA = "X-FitOS-IA-Movil"
}
