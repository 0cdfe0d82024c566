package com.belradex.fitxo

// ─────────────────────────────────────────────────────────────────────────────
// Índice de hashes de la agenda: cada hash (de email o de teléfono) apunta a los
// nombres de los contactos que lo tienen.
//
// Qué incluye:
//   - email con AgendaHashPA.hashEmail
//   - telefono con AgendaHashPA.hashTelefono y el prefijo indicado
//
// Qué nunca incluye:
//   - email/telefono en claro.
// ─────────────────────────────────────────────────────────────────────────────
class IndiceAgendaPA(val nombres: Map<String, List<String>> = emptyMap()) {

    // Hashes ordenados
    val hashes: List<String>
        get() = nombres.keys.sorted()

    // Hashes ordenados en lotes de n; con n <= 0 no hay lotes.
    fun lotes(n: Int = 500): List<List<String>> =
        if (n <= 0) emptyList() else hashes.chunked(n)

    companion object {
        fun de(contactos: List<ContactoAgendaPA>, prefijo: String): IndiceAgendaPA {
            val salida = LinkedHashMap<String, MutableList<String>>()

            for (c in contactos) {
                // Values the hash functions return as null are skipped, not indexed.
                val deEmails = c.emails.mapNotNull { AgendaHashPA.hashEmail(it) }
                val deTelefonos = c.telefonos.mapNotNull { AgendaHashPA.hashTelefono(it, prefijo) }
                // Contacts sharing a phone or email end up under one hash, with names in contact
                // order.
                for (hash in deEmails + deTelefonos) {
                    // The key is created before the name check, so a contact with an empty name
                    // still adds its hash with an empty list.
                    val lista = salida.getOrPut(hash) { ArrayList() }
                    // Sin nombres vacíos ni repetidos por hash
                    if (c.nombre.isNotEmpty() && c.nombre !in lista) lista.add(c.nombre)
                }
            }
            return IndiceAgendaPA(salida)
        }
    }
}
