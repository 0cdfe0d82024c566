package com.belradex.fitxo

import java.text.BreakIterator
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reglas puras de «Mi perfil»: sin Compose, para poder probarlas sin
 * emulador.
 */
object PerfilModelo {

    /** Una sola ruta; lo que siga al «?» no cambia de pantalla. */
    const val RUTA = "/ajustes/mi-perfil"

    /** Subpantalla de Ajustes con los datos del perfil. */
    const val RUTA_MIS_DATOS = "/ajustes/mis-datos"

    /** Subpantalla de Ajustes con la contraseña y la recuperación. */
    const val RUTA_SEGURIDAD = "/ajustes/seguridad"

    /** Subpantalla de Ajustes con el buscador de ciudad. */
    const val RUTA_CIUDAD = "/ajustes/ciudad"

    /** ¿La ruta (sin contar lo que va tras el «?») es el perfil? */
    fun esRuta(ruta: String): Boolean = ruta.substringBefore('?') == RUTA

    // ---------- Foto ----------------------------------------------------------

    /**
     * Hasta dos iniciales para el avatar: la primera letra de cada palabra,
     * saltando las que no empiezan por letra y las palabritas de enlace
     * (de, la, del, y, e, …). Vacío si no hay ninguna válida.
     */
    fun iniciales(nombre: String): String {
        val palabras = nombre.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return palabras
            .filter { palabra -> Character.isLetter(palabra.codePointAt(0)) }
            .filter { palabra -> palabra.lowercase() !in sueltas }
            .map { palabra -> palabra.codePointAt(0) }
            .take(2)
            .joinToString("") { letra -> String(Character.toChars(letra)).uppercase() }
    }

    /** Palabras que no cuentan para las iniciales (enlaces y artículos). */
    private val sueltas = setOf(
        "de", "del", "la", "las", "los", "el", "y", "e", "da", "das", "do", "dos",
        "van", "von", "di", "du", "le"
    )

    /** Texto bajo la foto: «Cambiar foto» mientras no haya foto; `null` = sin línea. */
    fun textoBajoFoto(hayFoto: Boolean): String? = if (hayFoto) null else "Cambiar foto"

    /**
     * Las acciones de la hoja «Cambiar foto»: elegir de la librería, hacer una
     * con la cámara y, solo si ya hay una puesta, quitarla.
     */
    fun opcionesFoto(hayFoto: Boolean): List<OpcionFoto> = if (hayFoto)
        listOf(OpcionFoto.ELEGIR, OpcionFoto.HACER, OpcionFoto.QUITAR)
    else
        listOf(OpcionFoto.ELEGIR, OpcionFoto.HACER)

    // ---------- Identidad ------------------------------------------------

    /** Longitud máxima del apodo. */
    const val APODO_MAX = 30

    /** Lo que se ve del sexo guardado; cualquier otro código pide elegir. */
    fun textoSexo(s: String): String = when (s) {
        "m" -> "Hombre"
        "f" -> "Mujer"
        else -> "Elegir"
    }

    /** Códigos de sexo y su texto, en el orden en que se ofrecen. */
    val sexos: List<Pair<String, String>> = listOf("m" to "Hombre", "f" to "Mujer")

    /** Quita los espacios de los extremos y deja uno solo entre palabras. */
    fun limpio(s: String): String =
        s.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /** Corta el texto a [max] caracteres visibles, sin partir ninguno. */
    fun recortar(s: String, max: Int): String {
        val caracteres = BreakIterator.getCharacterInstance()
        caracteres.setText(s)
        var inicio = caracteres.first()
        var cuenta = 0
        while (true) {
            val fin = caracteres.next()
            if (fin == BreakIterator.DONE) return s
            // Counts user-perceived characters, not chars, so an accented letter or emoji is never
            // split; at the first one past max it cuts before it, e.g. "añadí" with max 3 gives
            // "aña". Text with max or fewer characters comes back unchanged.
            if (++cuenta > max) return s.substring(0, inicio)
            inicio = fin
        }
    }

    // ---------- Cifras y unidades ----------------------------------------

    /**
     * El número escrito, admitiendo coma decimal; `null` si está vacío, lleva
     * otros caracteres (descarta «NaN», «Infinity» y sufijos) o no es finito.
     */
    fun numero(s: String): Double? {
        // Every comma becomes a point, so "1,75" reads as 1.75 and "1.2,3" becomes "1.2.3", which
        // fails to parse.
        val texto = s.trim().replace(",", ".")
        if (texto.isEmpty()) return null
        // Only digits, point, signs and exponent pass, so words like "NaN" or "Infinity" and
        // suffixes such as "d" or "f" are rejected before parsing.
        if (!texto.all { it.isDigit() || it == '.' || it == '-' || it == '+' || it == 'e' || it == 'E' }) return null
        // Overflow such as "1e999" parses to infinity and fails this check, so it gives null; NaN
        // also fails, since any comparison with it is false.
        return texto.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    fun textoCm(cm: Double, en: Boolean = false): String = UnidadesPerfil.cifra(cm, 1, en)

    /** La cifra para un campo editable, siempre con punto decimal. */
    fun campoCm(cm: Double): String = UnidadesPerfil.cifra(cm, 1, true)

    /** Centímetros a partir de pies y pulgadas; `null` si no hay nada o no da positivo. */
    fun cmDe(pies: String, pulgadas: String): Double? {
        val p = numero(pies)
        val pu = numero(pulgadas)
        // One empty box counts as zero, so "5" feet with no inches is 5 ft.
        if (p == null && pu == null) return null
        val cm = UnidadesPerfil.cm(p ?: 0.0, pu ?: 0.0)
        return if (cm > 0.0) cm else null
    }

    /** ¿Los pies y pulgadas escritos son los mismos que dan [cm]? */
    fun mismosPies(cm: Double, pies: String, pulgadas: String): Boolean {
        val partes = UnidadesPerfil.piesPulgadas(cm)
        // Feet must be written to match, while empty inches match zero; "5.0" equals 5.
        return numero(pies) == partes.first.toDouble() &&
            (numero(pulgadas) ?: 0.0) == partes.second.toDouble()
    }

    // ---------- Fechas ---------------------------------------------------

    fun meses(en: Boolean = false): List<String> = if (en)
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec")
    else
        listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sept", "oct", "nov", "dic")

    /** Año, mes y día de una fecha «aaaa-mm-dd»; `null` si no tiene esa forma. */
    fun partes(iso: String): Triple<Int, Int, Int>? {
        val trozos = iso.split("-")
        // The year must be four characters, but month and day may have one or two digits, so
        // "2020-1-5" is accepted.
        if (trozos.size != 3 || trozos[0].length != 4) return null
        val anio = trozos[0].toIntOrNull() ?: return null
        val mes = trozos[1].toIntOrNull() ?: return null
        val dia = trozos[2].toIntOrNull() ?: return null
        // Only shape and ranges are checked here; a day that doesn't exist in its month, such as
        // "2023-02-31", still passes, and only fecha rejects it.
        return if (mes in 1..12 && dia in 1..31 && anio > 1800) Triple(anio, mes, dia) else null
    }

    fun fechaValida(iso: String): Boolean = partes(iso) != null

    /** La fecha como «d mes aaaa»; `null` si no es válida. */
    fun textoFecha(iso: String, en: Boolean = false): String? {
        val (anio, mes, dia) = partes(iso) ?: return null
        // mes - 1 stays in range because partes only allows months 1..12.
        return "$dia ${meses(en)[mes - 1]} $anio"
    }

    /** La fecha de calendario; `null` también si el día no existe en ese mes. */
    fun fecha(iso: String): LocalDate? {
        val (anio, mes, dia) = partes(iso) ?: return null
        // LocalDate.of throws for a missing day, such as February 30; that turns into null here.
        return runCatching { LocalDate.of(anio, mes, dia) }.getOrNull()
    }

    /**
     * Locale.US keeps ASCII digits whatever the device locale; zero-padded, e.g. 2001-03-07.
     */
    fun iso(d: LocalDate): String =
        String.format(Locale.US, "%04d-%02d-%02d", d.year, d.monthValue, d.dayOfMonth)

    /** La fecha con la que abre el selector: la guardada o, si no, hace 30 años. */
    fun fechaInicial(iso: String, hoy: LocalDate = LocalDate.now()): LocalDate =
        fecha(iso) ?: hoy.minusYears(30)

    // ---------- Envío ----------------------------------------------------

    /** Los envíos pendientes seguidos del guardado del formulario. */
    fun envios(form: FormPerfil, pendientes: PendientesPerfil): List<EnvioPerfil> =
        pendientes.envios + EnvioPerfil("perfil.guardar", form.campos)

    /**
     * El formulario tras recibir uno nuevo: si el usuario no había tocado nada
     * se toma el nuevo; si no, se conserva lo escrito con las unidades del nuevo.
     */
    fun tras(nuevo: FormPerfil, escrito: FormPerfil, base: FormPerfil, en: Boolean = false): FormPerfil =
        if (escrito == base) nuevo else escrito.conLibras(nuevo.libras, en)
}

/** El texto del campo [k], o `null` si falta o no es una cadena. */
internal fun textoJson(j: JsonObject, k: String): String? =
    (j[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
