/*
 * Holds the English text for each Spanish string of the profile screens, in a single read-only
 * map. A lookup needs the Spanish text exactly as written, including accents, capitals, final
 * punctuation and the «» and ¿ marks. The placeholders %@ and %ld appear unchanged in both the key
 * and its value. Filling them in therefore still works after translating.
 */
package com.belradex.fitxo

/** Textos del perfil en inglés, con el texto en español como clave. */
object PerfilTextos {
    /**
     * mapOf keeps insertion order, and if a key were repeated the later pair would win. Calling
     * get with a string that isn't listed returns null, and the caller decides the fallback.
     * "Instagram" maps to itself, so that lookup still finds an entry. "Mi Perfil", with a capital
     * P, would not match "Mi perfil".
     */
    val en: Map<String, String> = mapOf(
        "Altura" to "Height",
        "Ajustes" to "Settings",
        "Así te verán tus amigos" to "This is how your friends will see you",
        "Cambiar foto" to "Change photo",
        "Cerrar sesión" to "Log out",
        "Datos personales" to "Personal details",
        "Descartar cambios" to "Discard changes",
        "Distancia" to "Distance",
        "El nombre no puede quedarse vacío." to "Your name can't be empty.",
        "Elegir" to "Choose",
        "Elegir foto" to "Choose photo",
        "Exportar, importar o borrar tu cuenta" to "Export, import or delete your account",
        "Fecha de nacimiento" to "Date of birth",
        "Guardado." to "Saved.",
        "Guardar cambios" to "Save changes",
        "Hacer foto" to "Take photo",
        "Hombre" to "Male",
        "Idioma" to "Language",
        "Instagram" to "Instagram",
        "Mi perfil" to "My profile",
        "Mis datos" to "My data",
        "Mujer" to "Female",
        "No se ha guardado (%@). Se intentará otra vez con «Guardar cambios»." to
            "Not saved (%@). It'll try again when you tap \"Save changes\".",
        "No se ha podido cargar tu perfil. Revisa la conexión." to
            "Couldn't load your profile. Check your connection.",
        "Nombre completo" to "Full name",
        "Opcional" to "Optional",
        "Pesa más de 25 MB." to "It's larger than 25 MB.",
        "Peso" to "Weight",
        "Poner una foto" to "Add a photo",
        "Quitar foto" to "Remove photo",
        "Sale como enlace en las clasificaciones de Comunidad" to
            "Shown as a link in Community leaderboards",
        "Seguir aquí" to "Stay here",
        "Seguridad" to "Security",
        "Sexo" to "Sex",
        "Siguiendo (%ld)" to "Following (%ld)",
        "Tienes cambios sin guardar" to "You have unsaved changes",
        "Tu apodo" to "Your nickname",
        "Tu foto. Toca para cambiarla o quitarla" to "Your photo. Tap to change or remove it",
        "Tu nombre" to "Your name",
        "Tus seguidores (%ld)" to "Your followers (%ld)",
        "Unidades" to "Units",
        "@usuario" to "@username",
        "¿Cerrar la sesión en este móvil?" to "Log out on this phone?",
    )
}
