package com.belradex.fitxo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** Sube por los ContextWrapper hasta la Activity; null si no hay ninguna. */
internal fun Context.esquiRepeticionActividad(): Activity? {
    var contexto: Context? = this
    while (contexto != null) {
        if (contexto is Activity) return contexto
        // A context that is not a ContextWrapper yields null, ending the loop.
        contexto = (contexto as? ContextWrapper)?.baseContext
        if (contexto is Activity) return contexto
    }
    return null
}
