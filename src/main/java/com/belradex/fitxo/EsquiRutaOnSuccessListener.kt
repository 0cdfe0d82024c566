/*
 * Wraps a Kotlin function as a Play services success listener, ignoring its return value.
 */
package com.belradex.fitxo

import com.google.android.gms.tasks.OnSuccessListener

internal class EsquiRutaOnSuccessListener(private val function: (Any?) -> Any?) : OnSuccessListener<Any?> {
    override fun onSuccess(obj: Any?) {
        function(obj)
    }
}
