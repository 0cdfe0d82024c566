package com.belradex.fitxo

object RecalculoRuta {
    const val POR_DELANTE = 30.0
    const val CADA = 20.0

    /** Polilínea nueva desde el usuario (conector del usuario al punto a
     *  [enMetros] + ruta recortada desde ahí) + pasos restantes, con el destino final
     *  conservado (índice re-proyectado: la vuelta sobrevive al recálculo). */
    fun empalmada(
        r: RutaGuiada,
        camino: List<Pair<Double, Double>>,
        enMetros: Double
    ): RutaGuiada {
        val acum = Geo.acumulados(r.puntos)
        val conector = Geo.punto(r.puntos, acum, enMetros)
        // primer vértice de la ruta original que queda por delante del punto de empalme
        val indiceEmpalme = acum.indexOfFirst { it > enMetros + 0.5 }
            .let { if (it < 0) r.puntos.size else it }
        // Vertices within 0.5 m past the splice are skipped; if none lie ahead, the tail is just
        // the connector.
        val cola = listOf(conector) + r.puntos.drop(indiceEmpalme)
        val acumPasos = r.metrosDePasos(acum)
        // los pasos no avanzados salen enteros
        val pasosCola = r.pasos.filterIndexed { i, _ ->
            acumPasos[i] > enMetros + 1
        }
        // camino del usuario: solo puntos con coordenadas finitas
        val curvaUsuario = camino.filter { it.first.isFinite() && it.second.isFinite() }
        // pasos del camino sin llegada (la llegada es intermedia en el merge)
        val pasosUsuario = RutaGuiada.pasosDeForma(curvaUsuario + conector)
            .filter { it.giro != GiroRuta.LLEGADA }
        // índice del destino re-proyectado: camino del usuario + conector + cola
        val destino = r.vuelta?.takeIf { it >= indiceEmpalme }
            ?.let { curvaUsuario.size + (it - indiceEmpalme) + 1 }
        // Destination index example: 5 user points, splice at 10, vuelta 12 gives 5+2+1 = 8. A
        // vuelta behind the splice becomes null.
        return RutaGuiada(
            curvaUsuario + cola,
            pasosUsuario + pasosCola,
            r.nombre,
            r.rutaId,
            destino
        )
    }
}
