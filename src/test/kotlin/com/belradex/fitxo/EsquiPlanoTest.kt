package com.belradex.fitxo

import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Skiing: the 3D plan, the offline copy and the how-to-get-there routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EsquiPlanoTest : PruebaFitXO() {
    @Before fun sinCache() = olvidarEsqui()
    private fun fichaRio() {
        // By its link: the home sometimes opens on the resort's card instead of the list.
        arrancar("prueba@fitxo.test", "/entrenar/esqui/ficha?estacion=sierra-nevada&pista=p-rio"); hay("Lifts to get there")
    }

    @Test fun planoEn3DDeUnaPista() {
        fichaRio()
        pulsar("Explore in 3D")
        hay("Plano 3D")
        esperarLlegada("api/movil/esqui/parte")
    }

    @Test fun comoLlegarAUnaPista() {
        fichaRio()
        pulsar("Directions")
        hay("To Río")
        hay("Using runs and lifts")
        // Without a destination there is no route.
        enlace("fitos://entrenar/esqui/ruta?estacion=sierra-nevada")
        hay("I don't know where you want to go.")
    }
}
