package com.belradex.fitxo

import android.content.Context

// marca que esta sesión ya ha ofrecido foto
suspend fun marcarFotoOfrecida(st: EstadoSesion, c: Context) {
    // the flag is set first, so it stays true even if marcar fails.
    st.fotoOfrecida = true
    FotoPendiente.marcar(c, st.id)
}
