/*
 * Stores each received PedirDenunciaPA in denuncia; because the argument is non-null, the state is
 * non-null afterwards.
 */
package com.belradex.fitxo

internal class PantallaPerfilPaDenuncia(
    val denuncia: androidx.compose.runtime.MutableState<com.belradex.fitxo.PedirDenunciaPA?>,
) : kotlin.jvm.functions.Function1<com.belradex.fitxo.PedirDenunciaPA, Unit> {
    override fun invoke(it: com.belradex.fitxo.PedirDenunciaPA) {
        denuncia.value = it
    }
}
