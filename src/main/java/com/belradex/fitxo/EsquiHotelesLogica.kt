package com.belradex.fitxo

/** Lógica pura del directorio de alojamientos. */
object EsquiHotelesLogica {
    fun ruta(estacion: String) = "api/movil/esqui/hoteles?estacion=${EsquiDirectorioLogica.codificar(estacion)}"
    fun sitioAviso(id: String) = "h:$id"
    fun marcaMapa(id: String) = "hotel-$id"

    /** El id con que se piden su Tripadvisor y sus fotos. */
    fun idSitio(id: String) = "hotel-$id"

    const val HEX = "#7D3BED"
    const val SF = "bed.double.fill"

    /** Como en restaurantes: las familias se combinan Y entre sí y O dentro de cada una. */
    fun pasa(h: EsquiHotelesVM.Hotel, elegidos: Set<String>): Boolean {
        val tipos = elegidos.filter { it.startsWith("tipo:") }.map { it.removePrefix("tipo:") }
        val zonas = elegidos.filter { it.startsWith("zona:") }.map { it.removePrefix("zona:") }
        for (id in elegidos) when (id) {
            "piePista" -> if (h.piePista != true) return false
            "spa" -> if (h.spa != true) return false
            "piscina" -> if (h.piscina != true) return false
            "parking" -> if (h.parking != true) return false
            "gimnasio" -> if (h.gimnasio != true) return false
        }
        if (tipos.isNotEmpty() && h.tipo !in tipos) return false
        if (zonas.isNotEmpty() && h.zona !in zonas && (h.subzona ?: "-") !in zonas) return false
        return true
    }

    fun casaBusqueda(h: EsquiHotelesVM.Hotel, q: String) =
        EsquiDirectorioLogica.casaTexto(listOf(h.nombre, h.linea, h.sitio, h.tipo, h.zonaTitulo, h.nota.orEmpty()), q)

    fun vistos(hs: List<EsquiHotelesVM.Hotel>, tipo: String?, filtro2: String?, hoja: Set<String>, quieroIr: Boolean, q: String) =
        hs.filter { pasa(it, EsquiDirectorioLogica.elegidos(tipo, filtro2) + hoja) && (!quieroIr || it.quieroIr) && casaBusqueda(it, q) }

    fun contador(n: Int, t: (String) -> String = { it }): String =
        if (n == 1) t("1 alojamiento") else EsquiDirectorioLogica.formato(t("%ld alojamientos"), n)

    fun votar(h: EsquiHotelesVM.Hotel, voto: Int): EsquiHotelesVM.Hotel {
        val (arriba, abajo, nuevo) = EsquiDirectorioLogica.votar(h.arriba, h.abajo, h.voto, voto)
        return h.copy(arriba = arriba, abajo = abajo, voto = nuevo)
    }

    fun buscar(d: EsquiHotelesVM?, id: String): EsquiHotelesVM.Hotel? = d?.hoteles?.firstOrNull { it.id == id }

    fun poner(d: EsquiHotelesVM, h: EsquiHotelesVM.Hotel): EsquiHotelesVM =
        d.copy(hoteles = d.hoteles.map { if (it.id == h.id) h else it })

    fun conservarGaleria(nuevo: EsquiHotelesVM.Hotel, antes: EsquiHotelesVM.Hotel?) = nuevo.copy(fotos = nuevo.fotos ?: antes?.fotos)

    /** Las insignias de la tarjeta: estrellas, a pie de pista y los servicios. */
    fun insignias(h: EsquiHotelesVM.Hotel): List<String> = listOfNotNull(
        h.estrellas?.takeIf { it > 0 }?.let { "★".repeat(it) },
        "A pie de pista".takeIf { h.piePista == true },
        "Spa".takeIf { h.spa == true },
        "Piscina".takeIf { h.piscina == true },
        "Parking".takeIf { h.parking == true },
        "Gimnasio".takeIf { h.gimnasio == true },
    )

    fun aPie(h: EsquiHotelesVM.Hotel) = h.zona == "pradollano"

    fun marcas(hs: List<EsquiHotelesVM.Hotel>, t: (String) -> String = { it }): List<EsquiDirectorioMarca> {
        val conNombre = hs.size <= 12
        return hs.filter { it.punto.size == 2 }.map { h ->
            EsquiDirectorioLogica.marca(marcaMapa(h.id), h.punto[0], h.punto[1], SF, HEX, if (conNombre) h.nombre else "", h.nombre, t)
        }
    }
}
