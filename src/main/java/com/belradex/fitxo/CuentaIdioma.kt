package com.belradex.fitxo

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * El idioma de la cuenta: se elige al entrar y se manda al servidor.
 */
internal object CuentaIdioma {

    /**
     * Preferences key for a sign-in language the server hasn't confirmed yet.
     */
    private const val PENDIENTE = "idiomaEntrarPendiente"

    /** El idioma de la cuenta en pantalla. Nulo hasta que algo lo fija. */
    val actual = mutableStateOf<String?>(null)

    /**
     * Países que se dan por hispanohablantes, con sus códigos ISO de dos y
     * tres letras.
     */
    private val paisesEs = setOf(
        "ES", "ESP", "MX", "MEX", "AR", "ARG", "CO", "COL", "CL", "CHL",
        "PE", "PER", "VE", "VEN", "EC", "ECU", "GT", "GTM", "CU", "CUB",
        "BO", "BOL", "DO", "DOM", "HN", "HND", "PY", "PRY", "SV", "SLV",
        "NI", "NIC", "CR", "CRI", "PA", "PAN", "UY", "URY", "PR", "PRI",
        "GQ", "GNQ",
    )
    private val paisesEn = setOf(
        "US", "USA", "GB", "GBR", "UK", "IE", "IRL", "AU", "AUS",
        "NZ", "NZL", "CA", "CAN", "ZA", "ZAF", "JM", "JAM", "SG", "SGP",
        "MT", "MLT",
    )

    /**
     * Reads from Idioma only the first time and caches the result in the state. Later calls return
     * the cached value.
     */
    fun de(c: Context): String = actual.value ?: Idioma.actual(c).also { actual.value = it }

    /**
     * El idioma del teléfono tal cual está en Ajustes: "en" si es inglés y
     * "es" para cualquier otro.
     */
    fun delTelefono(): String {
        // Uses the system resources, not the app's, so a language set inside the app doesn't
        // affect the result.
        val sistema = runCatching { Resources.getSystem().configuration.locales.get(0) }.getOrNull()
            ?: Locale.getDefault()
        return if (sistema.language.lowercase().startsWith("en")) "en" else "es"
    }

    /**
     * El país, para decidir si merece la pena preguntar: primero el de la
     * SIM y, solo si no hay, el del sistema.
     */
    fun pais(c: Context): String {
        val sim = runCatching {
            (c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
        }.getOrNull().orEmpty()
        // Uppercased with Locale.ROOT so it matches the sets whatever the case or default locale.
        if (sim.isNotBlank()) return sim.uppercase(Locale.ROOT)

        val sistema = runCatching { Resources.getSystem().configuration.locales.get(0) }.getOrNull()
            ?: Locale.getDefault()
        // This can be empty when the locale has no country. idiomaDelPais then returns null, so no
        // question is asked.
        return sistema.country.uppercase(Locale.ROOT)
    }

    /**
     * El idioma de un país de las listas, o nada para cualquier otro.
     */
    fun idiomaDelPais(codigo: String): String? {
        // Trimmed and uppercased so that lowercase or padded codes still match.
        val iso = codigo.trim().uppercase(Locale.ROOT)
        return when {
            iso in paisesEs -> "es"
            iso in paisesEn -> "en"
            else -> null
        }
    }

    /** Si vale la pena preguntar: el país se conoce y su idioma no es el del teléfono. */
    fun preguntar(pais: String, telefono: String = delTelefono()): Boolean {
        val del = idiomaDelPais(pais) ?: return false
        return del != telefono
    }

    /**
     * Fija el idioma del que entra y lo deja apuntado para mandarlo a la cuenta.
     */
    fun elegirEnEntrar(c: Context, i: String) {
        // Any value other than "es" or "en" is ignored, and nothing is saved.
        if (i != "es" && i != "en") return
        Idioma.guardar(c, i)
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
            .edit().putString(PENDIENTE, i).apply()
        actual.value = i
    }

    /**
     * Manda al servidor el idioma elegido al entrar que quedó pendiente,
     * junto con la voz, y lo borra de pendientes si el servidor dice que sí.
     */
    suspend fun mandarPendiente(c: Context) {
        val sp = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        val idioma = sp.getString(PENDIENTE, null) ?: return
        val ok = runCatching {
            val r = Red.post(
                "api/movil/pantalla",
                Red.obj("accion" to "idioma.guardar", "campos" to Red.obj("idioma" to idioma, "voz" to "1")),
            )
            r.b("ok")
        }.getOrDefault(false)
        // If the call fails or ok isn't true, the key stays, so a later call sends it again.
        if (ok) sp.edit().remove(PENDIENTE).apply()
    }
}
