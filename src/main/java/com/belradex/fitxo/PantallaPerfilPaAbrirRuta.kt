package com.belradex.fitxo

// Abre la ruta del entreno de la entrada, si la tiene.
internal class PantallaPerfilPaAbrirRuta(
    val e: com.belradex.fitxo.EntradaMuro,
    val nav: com.belradex.fitxo.Navegador,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // If entreno or its ruta is null, it returns without navigating.
        val ruta: String = e.entreno?.ruta ?: return
        nav.abrir(ruta)
    }
}
