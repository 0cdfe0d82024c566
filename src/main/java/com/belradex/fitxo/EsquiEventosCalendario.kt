/*
 * Hands a ski event to an external calendar app. movil fills an insert intent with the title,
 * dates, place and notes that EsquiEventosLogica derives. If that launch throws, it falls back to
 * google, which opens the URL from urlGoogle. Each returns false when its data is missing or its
 * launch fails, and the new-task flag lets a non-activity Context start them.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract

object EsquiEventosCalendario {
    fun movil(c: Context, e: EsquiEventosVM.Evento): Boolean {
        // Without calendar dates nothing is launched and the google fallback is skipped too.
        val f = EsquiEventosLogica.fechasCalendario(e) ?: return false
        val intento = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, e.titulo)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, f.todoElDia)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, f.inicio)
            .putExtra(
                CalendarContract.EXTRA_EVENT_END_TIME,
                if (f.todoElDia) EsquiEventosLogica.finTodoElDia(f) else f.fin
            )
            .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Madrid")
            .putExtra(CalendarContract.Events.EVENT_LOCATION, EsquiEventosLogica.lugarCalendario(e))
            .putExtra(CalendarContract.Events.DESCRIPTION, EsquiEventosLogica.notasCalendario(e))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // google runs only when startActivity throws, for example when no app handles the insert
        // intent.
        return runCatching { c.startActivity(intento) }.isSuccess || google(c, e)
    }

    fun google(c: Context, e: EsquiEventosVM.Evento): Boolean {
        val url = EsquiEventosLogica.urlGoogle(e) ?: return false
        return runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }
}
