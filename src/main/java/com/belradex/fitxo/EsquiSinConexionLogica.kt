package com.belradex.fitxo

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Lógica pura del mapa sin conexión del modo esquí: qué se baja, si cabe, con qué
// red se baja, qué versión está al día y qué texto se le ofrece al esquiador.

object EsquiSinConexionLogica {

    // El catálogo de paquetes sin conexión.
    val URL_PAQUETES: String get() =
        BuildConfig.SERVIDOR.trimEnd('/') + "/fitxo/plano3d/sin-conexion/paquetes.json"

    // La URL de un fichero del catálogo a partir de su nombre; null si el nombre
    // está vacío o podría salirse de la carpeta.
    fun urlFichero(nombre: String): String? {
        if (nombre.isEmpty() || nombre.contains('/') || nombre.contains("..") || nombre.contains('\\')) return null
        return BuildConfig.SERVIDOR.trimEnd('/') + "/fitxo/plano3d/sin-conexion/$nombre"
    }

    private fun t(en: Boolean, es: String): String = EsquiPlano3DTextos.t(en, es)

    private val json: Json get() = com.belradex.fitxo.Red.json

    /** Lee el catálogo de paquetes; null si no se entiende. */
    fun leerPaquetes(texto: String): Paquetes? =
        runCatching { json.decodeFromString(Paquetes.serializer(), texto) }.getOrNull()

    /** Lee el índice de contenido del paquete; null si no se entiende. */
    fun leerIndice(texto: String): Indice? =
        runCatching { json.decodeFromString(Indice.serializer(), texto) }.getOrNull()

    /** El estado guardado en el teléfono, o null si esta forma no se conoce. */
    fun leerEstado(texto: String): Estado? =
        runCatching { json.decodeFromString(Estado.serializer(), texto) }.getOrNull()

    fun escribirEstado(estado: Estado): String = json.encodeToString(Estado.serializer(), estado)

    /** ¿El índice descargado corresponde al paquete que se había elegido? */
    fun indiceValido(indice: Indice, estacion: String, opcion: String, version: String): Boolean =
        indice.estacion == estacion && indice.opcion == opcion && indice.version == version

    /** Un tamaño legible, en MB o en GB. */
    fun tamano(bytes: Long, en: Boolean = false): String {
        // En GB desde 1000 MB; sin decimales a partir de 10 GB.
        val d = maxOf(0L, bytes).toDouble()
        return when {
            d >= 1e9 -> coma(d / 1e9, if (d >= 1e10) 0 else 1, en) + " GB"
            d >= 1e8 -> coma(d / 1e6, 0, en) + " MB"
            d >= 1e6 -> coma(d / 1e6, 1, en) + " MB"
            else -> coma(maxOf(d / 1e6, 0.1), 1, en) + " MB"
        }
    }

    /** Un tamaño aproximado en texto, para los avisos. */
    fun texto(bytes: Long, en: Boolean = false): String {
        val d = maxOf(0L, bytes).toDouble()
        val decimal = { s: String -> if (en) s else s.replace('.', ',') }
        return when {
            d >= 1e9 -> decimal(String.format(Locale.ROOT, "%.1f", d / 1_000_000_000)) + " GB"
            d >= 1e7 -> Math.round(d / 1_000_000).toString() + " MB"
            d >= 1e6 -> decimal(String.format(Locale.ROOT, "%.1f", d / 1_000_000)) + " MB"
            else -> maxOf(1L, Math.round(d / 1_000)).toString() + " kB"
        }
    }

    // Lo que pesan los planos más un extra fijo por lo demás.
    const val EXTRA_ESTIMADO = 11_000_000L

    fun estimado(p: Paquete): Long = p.planos.sumOf { it.bytes } + EXTRA_ESTIMADO

    // Holgura que quiere dejarse libre en el móvil.
    const val MARGEN = 500_000_000L

    enum class Espacio {
        /** Cabe con holgura. */
        CABE,

        /** No cabe con holgura, pero la reducida sí. */
        JUSTO_MEJOR_REDUCIDA,

        /** No cabe con holgura, ni siquiera la reducida. */
        NO_CABE,
    }

    /**
     * ¿Cabe esto en el móvil?
     * @param libres lo que queda libre según el sistema; null si no se sabe
     * @param reducida bytes que ocuparía la opción reducida, si la hay
     */
    fun espacio(libres: Long?, bytes: Long, reducida: Long?): Espacio {
        if (libres == null) return Espacio.CABE            // no se sabe: no se bloquea
        if (libres >= bytes + MARGEN) return Espacio.CABE
        if (reducida != null && reducida < bytes && libres >= reducida + MARGEN) {
            return Espacio.JUSTO_MEJOR_REDUCIDA
        }
        return Espacio.NO_CABE
    }

    /** El aviso de espacio. Null si no hay nada que avisar. */
    fun avisoEspacio(espacio: Espacio, libres: Long?, reducida: Long?, en: Boolean): String? {
        val libre = libres?.let { tamano(it, en) } ?: t(en, "poco")
        return when (espacio) {
            Espacio.CABE -> null
            Espacio.JUSTO_MEJOR_REDUCIDA -> String.format(
                Locale.ROOT,
                t(en, "Te quedan %s libres en el móvil. Mejor la reducida (%s): tiene lo mismo con menos detalle de muy cerca."),
                libre,
                tamano(reducida ?: 0, en),
            )
            Espacio.NO_CABE -> String.format(
                Locale.ROOT,
                t(en, "Te quedan %s libres en el móvil: no cabe sin dejarlo casi lleno. Libera espacio y vuelve a intentarlo."),
                libre,
            )
        }
    }

    /** La opción con la que se abre la pantalla: la bajada si existe; si no, la
        recomendada, la primera o "normal". Si solo cabe bien la reducida, la reducida. */
    fun opcionInicial(p: Paquetes, bajada: String?, libres: Long?): String? {
        val pedida = bajada?.takeIf { p.opcion(it) != null }
        val id = pedida ?: p.recomendada.takeIf { p.opcion(it) != null } ?: p.opciones.firstOrNull()?.id ?: "normal"
        val elegida = p.opcion(id) ?: return id
        val reducida = p.opcion("reducida")
        return if (espacio(libres, elegida.bytes, reducida?.bytes) == Espacio.JUSTO_MEJOR_REDUCIDA) "reducida" else id
    }

    /** El servidor tiene otra versión que la que está en el móvil. */
    fun hayNueva(estado: Estado?, paquetes: Paquetes?): Boolean =
        estado != null && paquetes != null && estado.version != paquetes.version

    /** Entero del avance global. Sin bytes esperados no hay porcentaje. */
    fun porcentaje(hechos: Long, total: Long): Int =
        if (total > 0) Math.round((hechos.toDouble() / total) * 100).toInt().coerceIn(0, 100) else 0

    /** Formatea con coma decimal en español y con punto en inglés. */
    private fun coma(v: Double, decimales: Int, en: Boolean): String {
        val s = if (decimales == 0) Math.round(v).toString() else String.format(Locale.ROOT, "%.${decimales}f", v)
        return if (en) s else s.replace('.', ',')
    }

    /** El título de la opción; en inglés, el de las tres opciones conocidas. */
    fun tituloOpcion(id: String, titulo: String, en: Boolean): String = when (id) {
        "normal" -> if (en) "Standard" else titulo
        "reducida" -> if (en) "Light" else titulo
        "completa" -> if (en) "Full" else titulo
        else -> titulo
    }

    /** El catálogo de una estación: su versión publicada y las opciones para bajarla. */
    @Serializable
    data class Paquetes(
        val estacion: String,
        val nombre: String = "",
        val version: String,
        val recomendada: String = "normal",
        val opciones: List<Opcion> = emptyList(),
    ) {
        fun opcion(id: String): Opcion? = opciones.firstOrNull { it.id == id }

        @Serializable
        data class Opcion(
            val id: String,
            val titulo: String,
            val texto: String = "",
            val bytes: Long,
            val ficheros: Int = 0,
            val paquete: String,
            val indice: String,
            val sha256: String? = null,
        )
    }

    /** El índice de un paquete bajado: dónde empieza y cuánto ocupa cada fichero. */
    @Serializable
    data class Indice(
        val estacion: String,
        val opcion: String,
        val version: String,
        val bytes: Long,
        val ficheros: List<Entrada> = emptyList(),
    ) {
        /** Ruta de cada fichero con su desplazamiento y longitud, sin las que se salen del paquete. */
        fun mapa(): Map<String, Pair<Long, Long>> {
            val mapa = HashMap<String, Pair<Long, Long>>(ficheros.size * 2)
            for (entrada in ficheros) {
                if (entrada.d >= 0 && entrada.n >= 0 && entrada.d + entrada.n <= bytes) {
                    mapa[entrada.r] = entrada.d to entrada.n
                }
            }
            return mapa
        }

        @Serializable
        data class Entrada(val r: String, val d: Long, val n: Long)
    }

    /** El paquete de una estación: sus teselas y sus planos. */
    @Serializable
    data class Paquete(
        val id: String,
        val version: String,
        val teselas: Teselas? = null,
        val planos: List<Plano> = emptyList(),
        val bytes: Long = 0,
    ) {
        @Serializable
        data class Teselas(val url: String, val lista: List<String> = emptyList(), val bytes: Long = 0)

        @Serializable
        data class Plano(val ruta: String, val bytes: Long = 0)
    }

    // ---- Estado local por estación ----

    @Serializable
    data class EstadoEstacion(
        val id: String,
        val version: String,
        val bytes: Long,
        val fecha: Long,
        val pdf: Boolean = false,
    )

    @Serializable
    data class Estado(val estacion: String, val opcion: String, val titulo: String, val version: String, val bytes: Long, val fecha: Long)

    fun leerPaquete(texto: String): Paquete? =
        runCatching { json.decodeFromString(Paquete.serializer(), texto) }.getOrNull()

    fun leerEstadoEstacion(texto: String): EstadoEstacion? =
        runCatching { json.decodeFromString(EstadoEstacion.serializer(), texto) }.getOrNull()

    fun escribirEstadoEstacion(estado: EstadoEstacion): String = json.encodeToString(EstadoEstacion.serializer(), estado)

    /** Ruta del endpoint que sirve el paquete de una estación. */
    fun rutaPaquete(id: String): String =
        "api/movil/esqui/sin-conexion?id=" + URLEncoder.encode(id, "UTF-8")

    /**
     * ¿Es un id aceptable? No vacío, sin empezar por punto y solo con letras,
     * cifras, '-', '_' y '.'.
     */
    fun idValido(id: String): Boolean =
        id.isNotEmpty() && !id.startsWith(".") && id.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }

    /**
     * Resuelve una dirección del mapa a su fichero dentro del paquete.
     *
     * Las partes numéricas de la ruta se comprueban antes de usarlas: solo
     * cifras en las teselas y solo letras, cifras y '-' en los planos.
     *
     * Devuelve la ruta relativa dentro del paquete ("teselas/...", "planos/...",
     * "ficha.json", "restaurantes.json") o null si la dirección no pertenece al
     * mapa sin conexión.
     */
    fun fichero(ruta: String): String? {
        val limpia = ruta.removePrefix("/")
        val trozos = limpia.substringBefore('?').split('/')

        // Teselas: api/movil/esqui/teselas/<z>/<x>/<y>
        if (trozos.size == 7 && trozos[0] == "api" && trozos[1] == "movil" && trozos[2] == "esqui" && trozos[3] == "teselas") {
            val (z, x, y) = trozos.subList(4, 7).map { it.removeSuffix(".jpg") }
            if (z.all { it.isDigit() } && x.all { it.isDigit() } && y.all { it.isDigit() } && z.isNotEmpty() && x.isNotEmpty() && y.isNotEmpty()) {
                return "teselas/$z/$x/$y.jpg"
            }
            return null
        }

        // Plano: api/movil/esqui/plano/<estación>/<plano>
        if (trozos.size == 6 && trozos[0] == "api" && trozos[1] == "movil" && trozos[2] == "esqui" && trozos[3] == "plano") {
            val id = trozos[5]
            if (id.isNotEmpty() && id.all { it.isLetterOrDigit() || it == '-' }) return "planos/$id.jpg"
            return null
        }

        // Ficha y restaurantes: se sirven desde el paquete, lleven o no consulta.
        val base = limpia.substringBefore('?')
        if (base == "api/movil/esqui/estacion") return "ficha.json"
        if (base == "api/movil/esqui/restaurantes") return "restaurantes.json"

        return null
    }

    /** La estación que pide la dirección, por la ruta del plano o por la consulta. */
    fun estacion(ruta: String): String? {
        val limpia = ruta.removePrefix("/")

        // api/movil/esqui/plano/<estación>/<plano>
        val trozos = limpia.substringBefore('?').split('/')
        if (trozos.size == 6 && trozos[3] == "plano") {
            return trozos[4]
        }

        // api/movil/esqui/restaurantes?estacion=id
        if ('?' !in limpia) return null
        for (par in limpia.substringAfter('?').split('&')) {
            val clave = par.substringBefore('=', "")
            val valor = par.substringAfter('=', "")
            if ((clave == "estacion" || clave == "id") && valor.isNotEmpty()) {
                return runCatching { URLDecoder.decode(valor, "UTF-8") }.getOrDefault(valor)
            }
        }
        return null
    }

    /** La versión que pide la dirección en su consulta. */
    fun version(ruta: String): String? {
        if ('?' !in ruta) return null
        for (par in ruta.substringAfter('?').split('&')) {
            if (par.startsWith("v=") && par.length > 2) return par.drop(2)
        }
        return null
    }

    /** La red con la que se cuenta ahora. */
    fun red(conectada: Boolean, medida: Boolean): Red =
        if (!conectada) Red.SIN_RED else if (medida) Red.DATOS else Red.WIFI

    /** Qué hacer al pulsar el botón de bajar, según la red. */
    fun alPulsar(red: Red): AlPulsar = when (red) {
        Red.WIFI -> AlPulsar.BAJAR
        Red.DATOS -> AlPulsar.PREGUNTAR_DATOS
        Red.SIN_RED -> AlPulsar.SIN_CONEXION
    }

    /** Una bajada pendiente arranca sola solo con Wi-Fi y si no se está bajando ya. */
    fun arrancarPendiente(pendiente: Boolean, bajando: Boolean, red: Red): Boolean =
        pendiente && !bajando && red == Red.WIFI

    /** Se pone al día sola si hay algo bajado, el servidor tiene otra versión y hay Wi-Fi. */
    fun ponerAlDia(versionBajada: String?, versionServidor: String, bajando: Boolean, red: Red): Boolean =
        versionBajada != null && !bajando && versionBajada != versionServidor && red == Red.WIFI

    /** Lo que trae el paquete, en una frase. */
    fun queHay(restaurantes: Boolean, en: Boolean): String {
        val lista = mutableListOf(t(en, "el plano"), t(en, "las pistas"), t(en, "los remontes"))
        if (restaurantes) {
            lista.add(t(en, "los restaurantes"))
        }
        return lista.joinToString(", ") + t(en, " y el PDF")
    }

    fun textoDescargado(restaurantes: Boolean, en: Boolean): String {
        val hay = queHay(restaurantes, en)
        return hay.take(1).uppercase(Locale.ROOT) + hay.drop(1) + t(en, " están en el móvil: funcionan sin cobertura.")
    }

    fun textoAvisoDatos(estimado: Long?, en: Boolean): String {
        if (estimado != null && estimado > 0L) {
            return String.format(Locale.ROOT, t(en, "Unos %s"), texto(estimado, en))
        }
        return t(en, "La estación entera: el plano, las pistas, los remontes, los restaurantes y el PDF.")
    }

    fun textoAntes(estimado: Long?, restaurantes: Boolean, en: Boolean): String {
        val cuanto = estimado?.let { String.format(Locale.ROOT, t(en, "Unos %s: "), texto(it, en)) } ?: ""
        return cuanto + queHay(restaurantes, en) + t(en, ", para cuando no haya cobertura.")
    }

    enum class AlPulsar {
        BAJAR,
        PREGUNTAR_DATOS,
        SIN_CONEXION,
    }

    enum class Red {
        WIFI,
        DATOS,
        SIN_RED,
    }
}
