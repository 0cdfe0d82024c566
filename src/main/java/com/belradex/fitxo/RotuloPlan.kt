package com.belradex.fitxo

/** Etiqueta y sesión del "en directo". Sin Android — testeable a pelo. */
internal object RotuloPlan {
    /** "Plan" antepuesto a los nombres que no empiezan por la palabra. */
    fun titulo(nombre: String): String {
        val t = nombre.trim()
        // Case-insensitive prefix test, so "Planes" also gets no "Plan ".
        return if (t.lowercase().startsWith("plan")) t else "Plan $t"
    }

    /** "Semana 2" / "Week 2": lo que sigue a ": " cae, y lo que sigue a " · " también
     *  ("Semana 2 · Empuje" → "Semana 2"), salvo un día ("Semana 2 · día 3", "… · Day 3"),
     *  que se conserva entero. Otra sesión da null. */
    fun etiqueta(sesion: String?): String? {
        if (sesion == null) return null
        var t = sesion.trim()
        if (!t.startsWith("Semana ") && !t.startsWith("Week ")) return null
        // Checked before " · ", so "Semana 2: Empuje · día 3" becomes "Semana 2".
        t.indexOf(": ").takeIf { it >= 0 }?.let { return t.substring(0, it) }
        t.indexOf(" · ").takeIf { it >= 0 }?.let { i ->
            val dia = t.substring(i + 3)
            // Only "day " ignores case; "Día 3" is cut like any other suffix.
            if (!dia.startsWith("día ") && !dia.lowercase().startsWith("day ")) {
                t = t.substring(0, i)
            }
        }
        return t
    }

    /** Rótulo completo del en directo, en MAYÚSCULAS: "PLAN FERRO · SEMANA 2". */
    fun directo(nombre: String, sesion: String?): String =
        (listOf(titulo(nombre)) + listOfNotNull(etiqueta(sesion)))
            .joinToString(" · ").uppercase()
}
