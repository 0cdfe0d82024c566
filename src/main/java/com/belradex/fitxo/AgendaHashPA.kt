package com.belradex.fitxo

import java.security.MessageDigest

// Normalización y hashing (SHA-256) de identificadores de la agenda: correos y teléfonos.
// Pura y síncrona, sin estado.
object AgendaHashPA {

  // Sal fija que se antepone al texto antes de hashear.
  const val SAL = "fitxo-agenda-v1|"

  // Prefijo telefónico internacional por defecto (España), usado si el teléfono viene sin '+'.
  const val PREFIJO_DEFECTO = "34"

  // País (ISO-3166-1 alfa-2) → prefijo telefónico internacional. Países sin entrada (o null)
  // caen al prefijo por defecto (ES).
  val prefijos = mapOf(
    "ES" to "34", "PT" to "351",
    "FR" to "33", "IT" to "39", "DE" to "49", "GB" to "44", "IE" to "353",
    "NL" to "31", "BE" to "32", "CH" to "41", "AT" to "43", "AD" to "376",
    "US" to "1", "CA" to "1",
    "MX" to "52", "AR" to "54", "CO" to "57", "CL" to "56", "PE" to "51", "VE" to "58",
    "EC" to "593", "UY" to "598", "BR" to "55", "MA" to "212",
  )

  // Prefijo telefónico a partir del código de país (con o sin minúsculas); ES si no.
  fun prefijo(region: String?): String =
    prefijos[region?.trim()?.uppercase()] ?: PREFIJO_DEFECTO

  // Cuántos identificadores se suben por tanda.
  const val POR_LOTE = 500

  // Correo → SHA-256 hex de "fitxo-agenda-v1|email:" + trim + lowercase. Devuelve null si no es un
  // email mínimamente válido.
  fun hashEmail(e: String?): String? {
    val em = normalizarEmail(e) ?: return null
    // Changing SAL or the "email:"/"tel:" tags changes every hash, so earlier uploaded hashes
    // would no longer match.
    return sha256("${SAL}email:$em")
  }

  // Teléfono → E.164 (+dígitos, con el código de país si no lo trae) y luego SHA-256 hex
  // de "fitxo-agenda-v1|tel:" + E.164. Devuelve null si no queda con forma de teléfono válido.
  fun hashTelefono(t: String?, prefijo: String = PREFIJO_DEFECTO): String? {
    val tel = telefonoE164(t, prefijo) ?: return null
    return sha256("${SAL}tel:$tel")
  }

  // Normaliza el correo (minúsculas + recorte) y valida mínimamente. null si no lleva '@'.
  fun normalizarEmail(e: String?): String? {
    // A null input becomes empty, fails the '@' check and returns null.
    val em = (e ?: "").trim().lowercase()
    return if ("@" in em) em else null
  }

  // Normaliza el teléfono a E.164 (+dígitos), inyectando el código de país si no trae '+'.
  fun telefonoE164(t: String?, prefijo: String = PREFIJO_DEFECTO): String? {
    val raw = (t ?: "").trim()
    // Only ASCII digits survive, so spaces, dashes, dots and brackets vanish; the '+' is checked
    // on raw instead.
    val dig = raw.filter { it in '0'..'9' }
    if (dig.isEmpty()) return null
    // Cuando el número no trae '+':
    //  · "00…" → código internacional con 00: se quita.
    //  · ya lleva el prefijo del país y tiene al menos 11 dígitos → se deja tal cual.
    //  · el resto: se antepone el prefijo del país (número nacional).
    val e164 = when {
      raw.startsWith("+") -> dig
      // For example, "0034 612 345 678" becomes "34612345678".
      dig.startsWith("00") -> dig.substring(2)
      else -> {
        // With prefix "34", "34612345678" (11 digits) is kept, while the 9-digit "612345678"
        // becomes "34612345678".
        val conPrefijo = dig.startsWith(prefijo) && dig.length >= 11
        // Se quita el 0 inicial del número nacional antes de anteponer el prefijo, salvo en
        // Italia ("39"), donde se conserva.
        val sinCero = if (dig.startsWith("0") && prefijo != "39") dig.substring(1) else dig
        // sinCero only matters for national numbers; a number that already carries the prefix
        // keeps any zero.
        if (conPrefijo) dig else prefijo + sinCero
      }
    }
    // E.164: entre 8 y 15 dígitos y sin un 0 inicial.
    return if (e164.length !in 8..15 || e164.startsWith("0")) null else "+$e164"
  }

  // SHA-256 en hexadecimal minúscula.
  fun sha256(texto: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(texto.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
