/*
 * Defines a fixed catalogue of group class types, each with Spanish and English names and examples
 * and a length in minutes; the companion holds the list and looks entries up by id.
 */
package com.belradex.fitxo

/** Catálogo tipado de clases dirigidas (grupales). */
data class ClaseTipo(val id: String, val nombre: String, val nombreEn: String,
                     val ejemplo: String, val ejemploEn: String,
                     val minutos: Int = 60) {
    companion object {
        /**
         * Entries that omit the last argument, such as yoga, get the default 60 minutes; every id
         * here is distinct, so a lookup matches at most one entry.
         */
        val tipos = listOf(
            ClaseTipo("pilates", "Pilates", "Pilates", "Reformer, suelo, máquina…", "Reformer, mat, machine…", 55),
            ClaseTipo("yoga", "Yoga", "Yoga", "Hatha, vinyasa, yin…", "Hatha, vinyasa, yin…"),
            ClaseTipo("clase-cardio", "Clase de cardio", "Cardio class", "Body pump, step, aeróbic…", "Body pump, step, aerobics…", 55),
            ClaseTipo("baile", "Baile", "Dance", "Zumba, salsa, bachata…", "Zumba, salsa, bachata…"),
            ClaseTipo("hiit", "HIIT", "HIIT", "Tabata, circuito…", "Tabata, circuit…", 45),
            ClaseTipo("spinning", "Spinning", "Spinning", "RPM, ciclo indoor…", "RPM, indoor cycling…", 45),
            ClaseTipo("funcional", "Funcional", "Functional", "Cross training, TRX…", "Cross training, TRX…", 50),
            ClaseTipo("boxeo", "Boxeo", "Boxing", "Body combat, kickboxing…", "Body combat, kickboxing…"),
            ClaseTipo("artes-marciales", "Artes marciales", "Martial arts", "Kárate, judo, taekwondo…", "Karate, judo, taekwondo…"),
            ClaseTipo("natacion", "Natación", "Swimming", "Cursillo, aquagym…", "Lessons, aqua aerobics…", 45)
        )
        /**
         * Scans the list for an exact, case-sensitive id match and returns null for unknown ids;
         * for example, de("hiit") yields the 45-minute entry.
         */
        fun de(id: String) = tipos.firstOrNull { it.id == id }
    }
}
