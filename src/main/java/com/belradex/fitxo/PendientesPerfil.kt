package com.belradex.fitxo

/* Cambios del perfil pendientes de mandar al servidor. */
data class PendientesPerfil(
    val peso: UnidadesPerfil.Peso? = null,
    val distancia: UnidadesPerfil.Distancia? = null,
    val idioma: String? = null,
) {
    val vacio get() = peso == null && distancia == null && idioma == null

    /* Los envíos pendientes: unidades (peso y distancia) antes que idioma. */
    val envios: List<EnvioPerfil>
        get() {
            val lista = mutableListOf<EnvioPerfil>()
            // Null fields are left out, so an empty map means no unidades.guardar call at all.
            val unidades = buildMap {
                peso?.let { put("peso", it.clave) }
                distancia?.let { put("distancia", it.clave) }
            }
            if (unidades.isNotEmpty()) lista += EnvioPerfil("unidades.guardar", unidades)
            idioma?.let { lista += EnvioPerfil("idiomaVoz.guardar", mapOf("idioma" to it)) }
            return lista
        }

    /* Un envío ya entregado: quita esos campos de lo pendiente —o, si
     * entre envío y confirmación el usuario cambió el valor, lo deja
     * para reenviar. */
    fun hecho(envio: EnvioPerfil): PendientesPerfil =
        if (envio.accion == "unidades.guardar") {
            // A sent key that no longer matches the current clave, or is missing, keeps that field
            // pending; an already null field stays null.
            copy(
                peso = if (envio.campos["peso"] == peso?.clave) null else peso,
                distancia = if (envio.campos["distancia"] == distancia?.clave) null else distancia,
            )
        } else if (envio.accion == "idiomaVoz.guardar" && envio.campos["idioma"] == idioma) {
            copy(idioma = null)
        } else this
}
