package com.belradex.fitxo

import android.content.Context

/** Índice hash->apodo desde los contactos de la agenda. */
internal suspend fun cargarIndice(c: Context, prefijo: String): IndiceAgendaPA =
    IndiceAgendaPA.de(leerAgendaPA(c), prefijo)
