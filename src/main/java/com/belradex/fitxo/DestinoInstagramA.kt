package com.belradex.fitxo

/**
 * Destino de compartir a Instagram: historia, publicación (feed) o Reel (vídeo).
 */
enum class DestinoInstagramA {
    HISTORIA, PUBLICACION, REEL;

    /** Clave de texto del destino. */
    val clave: String get() = when (this) {
        HISTORIA -> "instagram-historia"
        PUBLICACION -> "instagram-publicacion"
        REEL -> "instagram-reel"
    }

    /** Subtítulo del diálogo. */
    fun subtitulo(en: Boolean): String = when (this) {
        HISTORIA -> if (en) "Story" else "Historia"
        PUBLICACION -> if (en) "Post" else "Publicación"
        REEL -> if (en) "Reel with your video" else "Reel con tu vídeo"
    }

    companion object {
        /** Un "post" con vídeo es un Reel; sin vídeo, una publicación; otro formato, historia. */
        fun de(formato: String, conVideo: Boolean): DestinoInstagramA = when {
            // Any format other than "post" is a story, even with video, so this check must come
            // before the video one.
            formato != "post" -> HISTORIA
            conVideo -> REEL
            else -> PUBLICACION
        }
    }
}
