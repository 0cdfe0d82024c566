package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

// Pide la ficha de la estación para sacar el plano y abre el mapa en el
// destino de la acción; si no hay plano, deja el aviso en `fallo`.
suspend fun esquiGuiaPantallaHacer(
    t: (String) -> String,
    a: EsquiGuiaVM.Accion,
    nav: Navegador,
    estacion: String,
    abriendoMapa: MutableState<Boolean>,
    fallo: MutableState<String>
) {
    val plano = try {
        EsquiGuiaLogica.plano(
            Red.get(EsquiRestaurantesLogica.fichaEstacion(estacion)),
            t
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any failure, whether from the network or from reading the plan, counts as no plan, so it
        // gets the same notice.
        null
    }
    // Cleared before the null check so the opening flag goes back to false on failure as well as
    // success.
    abriendoMapa.value = false
    if (plano == null) {
        fallo.value = t("No he podido abrir el plano. Prueba con conexión.")
        return
    }
    val destino = EsquiGuiaLogica.destino(a, plano)
    EsquiDirectorioMapa.abrir(
        nav,
        estacion,
        EsquiGuiaLogica.marcas(destino),
        destino.encuadre,
        destino.pueblo
    )
}
