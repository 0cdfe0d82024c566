package com.belradex.fitxo

/**
 * Lo que el usuario teclea al editar su perfil. La altura vive en `alturaCm`
 * (en cm) o en `pies`/`pulgadas` según lo que elija. [exacta] lleva el cm en
 * origen (sin redondeo si los pies no se tocaron), para que guardar sin tocar
 * nada no cambie el número.
 */
data class FormPerfil(
    val nombre: String = "",
    val apodo: String = "",
    val instagram: String = "",
    val sexo: String = "",
    val nacimiento: String = "",
    val alturaCm: String = "",
    val pies: String = "",
    val pulgadas: String = "",
    val libras: Boolean = false,
    val exacta: Double? = null,
) {
    /** El nombre es el único campo obligatorio; el resto se puede dejar vacío. */
    val error: String? get() = if (PerfilModelo.limpio(nombre).length < 2) "El nombre no puede quedarse vacío." else null

    /** Cambia la unidad conservando el valor. Sin tocar el número, la altura
     * exacta en cm sobrevive a los cambios de unidad. */
    fun conLibras(conLibras: Boolean, en: Boolean = false): FormPerfil {
        if (conLibras == libras) return this
        return if (conLibras) {
            val cm = PerfilModelo.numero(alturaCm)
            // An empty, unreadable or non-positive cm clears every height field and the exact
            // value, instead of converting it.
            if (cm == null || cm <= 0.0) copy(alturaCm = "", pies = "", pulgadas = "", libras = true, exacta = null)
            else {
                // The saved exact value is reused only if it still rounds to the same cm text as
                // the field. If the user edited the cm, the typed number wins.
                val preciso = if (exacta != null && PerfilModelo.textoCm(exacta, en) == PerfilModelo.textoCm(cm, en)) exacta else cm
                val (ft, inch) = UnidadesPerfil.piesPulgadas(preciso)
                copy(alturaCm = "", pies = ft.toString(), pulgadas = inch.toString(), libras = true, exacta = preciso)
            }
        } else {
            val cm = PerfilModelo.cmDe(pies, pulgadas)
            if (cm == null) copy(alturaCm = "", pies = "", pulgadas = "", libras = false, exacta = null)
            else {
                // If feet and inches still match the exact value, it is kept, so switching back
                // does not drift from rounding through inches.
                val preciso = if (exacta != null && PerfilModelo.mismosPies(exacta, pies, pulgadas)) exacta else cm
                copy(alturaCm = PerfilModelo.textoCm(preciso, en), pies = "", pulgadas = "", libras = false, exacta = preciso)
            }
        }
    }

    /** Los campos del formulario listos para enviar. */
    val campos: Map<String, String>
        get() = linkedMapOf<String, String>(
            "name" to PerfilModelo.limpio(nombre),
            "apodo" to PerfilModelo.limpio(apodo),
            "instagram" to PerfilModelo.limpio(instagram),
            "sex" to sexo,
            "birthDate" to nacimiento,
        ).apply {
            if (libras) {
                val preciso = exacta
                // Untouched feet and inches send the exact cm as heightCm. Edited ones are sent
                // raw for the other side to convert.
                if (preciso != null && PerfilModelo.mismosPies(preciso, pies, pulgadas)) {
                    this["heightCm"] = PerfilModelo.campoCm(preciso)
                } else {
                    // Commas become dots so a comma-decimal entry like "5,5" is sent as "5.5".
                    this["alturaPies"] = pies.trim().replace(",", ".")
                    this["alturaPulgadas"] = pulgadas.trim().replace(",", ".")
                }
            } else {
                this["heightCm"] = alturaCm.trim().replace(",", ".")
            }
        }

    companion object {
        /** Rellena el formulario desde un perfil, en la unidad elegida. */
        fun de(p: MiPerfil, libras: Boolean, en: Boolean = false): FormPerfil {
            val cm = p.alturaCm
            return FormPerfil(
                nombre = p.nombre,
                apodo = p.apodo,
                instagram = if (p.instagram.isEmpty()) "" else "@" + p.instagram,
                sexo = p.sexo,
                nacimiento = p.nacimiento,
                alturaCm = if (libras || cm == null) "" else PerfilModelo.textoCm(cm, en),
                pies = if (libras && cm != null) UnidadesPerfil.piesPulgadas(cm).first.toString() else "",
                pulgadas = if (libras && cm != null) UnidadesPerfil.piesPulgadas(cm).second.toString() else "",
                libras = libras,
                exacta = cm,
            )
        }
    }
}
