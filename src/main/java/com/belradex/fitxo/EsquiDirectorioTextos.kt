/*
 * Translates Spanish interface strings into English by exact lookup in a fixed table keyed by the
 * Spanish text, and returns the Spanish text itself when there is no entry or English is not
 * wanted. Keys and values carry the same format placeholders such as %@, %ld and positional %1$@,
 * so the lookup must run on the unformatted template, not on a string that already has its values
 * filled in. The Context overload gets the language flag from Idioma.en and then uses the Boolean
 * overload. The composable wraps the same lookup in a lambda that Compose keeps for as long as
 * that flag stays the same.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * A singleton, so the table is built once, on first access, and every caller shares the same
 * read-only map.
 */
object EsquiDirectorioTextos {
    val EN: Map<String, String> = mapOf(
        "%1\$@ de %2\$@" to "%1\$@ %2\$@",
        "%@ en Tripadvisor" to "%@ on Tripadvisor", "%@ opiniones" to "%@ reviews",
        "%@ opinión" to "%@ review", "%@ y %@" to "%@ and %@",
        "%@ · compartida con %@" to "%@ · shared with %@",
        "%@ · federado en la %@" to "%@ · member of %@",
        "%ld %% lo recomiendan · %@ votos" to "%ld%% recommend it · %@ votes",
        "%ld alojamientos" to "%ld places to stay", "%ld apartamentos" to "%ld apartments",
        "%ld capítulos · ninguno leído aún" to "%ld chapters · none read yet",
        "%ld de %ld leídos" to "%ld of %ld read", "%ld escuelas" to "%ld schools",
        "%ld habitaciones" to "%ld rooms", "%ld restaurantes" to "%ld restaurants",
        "%ld tiendas" to "%ld shops", "1 alojamiento" to "1 place to stay",
        "1 apartamento" to "1 apartment", "1 escuela" to "1 school",
        "1 habitación" to "1 room", "1 restaurante" to "1 restaurant",
        "1 tienda" to "1 shop",
        "A" to "To", "A domicilio" to "Delivery", "A pie de pista" to "Ski-in/ski-out",
        "abr" to "Apr", "abril" to "April",
        "Acaba" to "Ends", "Acaba antes de empezar." to "It ends before it starts.",
        "Además" to "Also", "ago" to "Aug", "agosto" to "August",
        "Alojamiento" to "Accommodation", "Alquila" to "Rents", "Alquiler de material" to "Equipment rental",
        "Aparcamiento" to "Car park",
        "Añadido al calendario" to "Added to calendar", "Añadir a favoritos" to "Add to favourites",
        "Añadir al calendario" to "Add to calendar", "Añadir al calendario del móvil o de Google" to "Add to your phone's calendar or to Google Calendar",
        "Añadir evento" to "Add event",
        "Aún no hay alojamientos de esta estación." to "No accommodation for this resort yet.",
        "Aún no hay escuelas de esta estación." to "No schools for this resort yet.",
        "Aún no hay guía de esta estación." to "There's no guide for this resort yet.",
        "Aún no hay restaurantes de esta estación." to "No restaurants for this resort yet.",
        "Aún no hay tiendas de alquiler de esta estación." to "No rental shops for this resort yet.",
        "Aún no tengo los eventos de esta estación." to "I don't have this resort's events yet.",
        "Aún no tienes eventos en favoritos. Toca la estrella de un evento para guardarlo." to "You don't have any favourite events yet. Tap an event's star to save it.",
        "Aún sin puntuación" to "No rating yet",
        "Buscar" to "Search", "Buscar alojamientos" to "Search accommodation", "Buscar escuelas" to "Search schools",
        "Buscar eventos" to "Search events", "Buscar restaurantes" to "Search restaurants", "Buscar tiendas" to "Search shops",
        "Calendario del móvil" to "Phone calendar", "Cancelar" to "Cancel",
        "Caseta" to "Hut", "Caseta %@ · %@" to "Hut %@ · %@", "Caseta %@ · Borreguiles" to "Hut %@ · Borreguiles",
        "Aún no has marcado ninguno con «Quiero ir»." to "You haven’t marked any with “Want to go” yet.",
        "Cerrar" to "Close", "Fotos, carta, Instagram, dirección…" to "Photos, menu, Instagram, address…",
        "Mejorar esta ficha" to "Improve this listing",
        "Cerrar el buscador" to "Close search", "Clases en %@" to "Classes in %@", "Competiciones" to "Competitions",
        "Con hora" to "Set a time", "Contacto (correo o teléfono)" to "Contact (email or phone)", "Correo" to "Email",
        "Cuándo" to "When", "Cómo llegar" to "Directions", "Cómo llegar a %@" to "Directions to %@",
        "Cómo llegar a pie" to "Walking directions", "Cómo llegar en coche" to "Driving directions",
        "De" to "From", "De la estación" to "Resort-run",
        "Dentro del %@" to "Inside %@", "Di dónde es (la pista, la zona o el sitio)." to "Say where it is (the run, area or spot).",
        "dic" to "Dec", "diciembre" to "December",
        "Dónde" to "Where", "Dónde está" to "Location",
        "El evento" to "The event", "Elegir de la galería" to "Choose from library", "Empieza" to "Starts",
        "En Cetursa: %@" to "Registered with Cetursa as: %@", "En el mapa, el punto es aproximado (su edificio)" to "The map pin is approximate (their building)",
        "En favoritos" to "In favourites",
        "ene" to "Jan", "enero" to "January",
        "Enviado" to "Sent", "Enviar" to "Send", "Escribir a %@" to "Email %@", "Escribir una opinión" to "Write a review",
        "Escuela de esquí" to "Ski school", "Escuelas de esquí" to "Ski schools", "Especialidades" to "Specialities",
        "Esquí" to "Skiing", "Esquí y snowboard" to "Skiing and snowboarding",
        "Evento" to "Event",
        "Evento, lugar, categoría…" to "Event, place, category…",
        "Eventos" to "Events", "Favorito" to "Favourite", "Favoritos" to "Favourites",
        "feb" to "Feb", "febrero" to "February",
        "Filtros" to "Filters", "Filtros, %ld puestos" to "Filters, %ld applied", "Foto: Tripadvisor" to "Photo: Tripadvisor",
        "Fuentes" to "Sources", "Gimnasio" to "Gym", "Google Calendar" to "Google Calendar",
        "Gracias. Lo revisamos." to "Thanks. We'll review it.",
        "Gracias: la verás aquí y saldrá para todos cuando se revise." to "Thanks: you'll see it here, and it'll show for everyone once it's reviewed.",
        "Guardada, quitar" to "Saved, remove", "Guardaesquís" to "Ski storage", "Guardar" to "Save",
        "guardar" to "save",
        "Guía" to "Guide",
        "Guía para principiantes" to "Beginner's guide", "Hacer una foto" to "Take a photo", "He estado" to "Been there",
        "He estado, marcado" to "Been there, marked", "Hoteles" to "Hotels",
        "Hoy" to "Today", "Información de las escuelas" to "About the schools", "Información del alquiler" to "About rentals",
        "jul" to "Jul", "julio" to "July", "jun" to "Jun", "junio" to "June",
        "La escuela de %@" to "%@'s school",
        "Leídos" to "Read", "Lista" to "List", "Listo" to "Done",
        "Llamar" to "Call", "Llamar a %@" to "Call %@",
        "Lo ha propuesto alguien de FitXO y lo hemos revisado. Confirma los detalles con la organización." to "Suggested by someone on FitXO and reviewed by us. Check the details with the organisers.",
        "Lo que has propuesto" to "Your suggestions",
        "Lo revisamos antes de publicarlo. Si encaja, saldrá para todos en la lista de eventos." to "We review it before publishing. If it fits, it'll appear for everyone in the events list.",
        "Los eventos que propongas saldrán aquí cuando se publiquen." to "Events you suggest will show up here once they're published.",
        "Mapa" to "Map", "mar" to "Mar", "Marcar como no leído" to "Mark as unread", "Marcar en el mapa (opcional)" to "Mark on the map (optional)",
        "marzo" to "March", "may" to "May", "mayo" to "May",
        "Me gusta" to "Like", "Me gusta, %ld" to "Like, %ld", "Míos" to "Mine",
        "Ning\u00fan evento con \u00ab%@\u00bb." to "No events matching \"%@\".",
        "No encuentro esta escuela." to "Can't find this school.",
        "No encuentro esta tienda." to "Can't find this shop.",
        "No encuentro este alojamiento." to "Can't find this accommodation.",
        "No encuentro este restaurante." to "Can't find this restaurant.",
        "No hay eventos de esa categoría." to "No events in that category.",
        "No hay eventos próximos en el calendario." to "No upcoming events in the calendar.",
        "No he podido abrir el plano. Prueba con conexión." to "I couldn't open the map. Try again with a connection.",
        "No me gusta" to "Dislike", "No me gusta, %ld" to "Dislike, %ld",
        "No publicado" to "Not published", "No se ha podido enviar." to "Couldn't send.",
        "No se ha podido subir. Prueba otra vez." to "Couldn't upload. Try again.",
        "Nombre oficial: %@" to "Official name: %@", "Nombre, comida, calle…" to "Name, food, street…",
        "Nombre, edificio, taller, ropa…" to "Name, building, workshop, clothing…",
        "Nombre, snow, niños, idioma…" to "Name, snowboard, kids, language…",
        "Nombre, tipo, calle…" to "Name, type, street…", "nov" to "Nov",
        "Novedad" to "New", "noviembre" to "November", "oct" to "Oct", "octubre" to "October",
        "Oficina en Pradollano" to "Office in Pradollano", "Oficina en Pradollano: %@" to "Office in Pradollano: %@",
        "Otra tienda: %@" to "Other shop: %@", "Otros" to "Other", "Para llevar" to "Takeaway",
        "Para saber más (opcional)" to "More info (optional)", "Parking" to "Parking",
        "pendiente" to "pending", "Pendiente de revisar" to "Pending review", "Pendiente de revisión" to "Pending review",
        "Piscina" to "Pool", "Pista, zona o sitio de la estación" to "Run, area or spot at the resort",
        "pistas" to "runs", "Ponle un título." to "Give it a title.",
        "Por leer" to "Unread", "Premium" to "Premium", "Programa Navidad" to "Christmas programme",
        "Propuesto por la comunidad" to "Suggested by the community", "Publicado" to "Published",
        "Punto marcado · cambiar" to "Spot marked · change",
        "Puntuación de los viajeros de Tripadvisor" to "Tripadvisor traveller rating",
        "Quiero ir" to "Want to go",
        "Quiero ir, marcado" to "Want to go, marked",
        "Quitado de favoritos" to "Removed from favourites", "Quitado de He estado" to "Removed from Been there",
        "Quitado de Quiero ir" to "Removed from Want to go", "Quitado Me gusta" to "Like removed",
        "Quitado No me gusta" to "Dislike removed", "Quitar de favoritos" to "Remove from favourites",
        "Quitar el filtro %@" to "Remove filter %@", "Quitar todos" to "Clear all",
        "Qué es (opcional)" to "What it is (optional)", "Recomendada por la estación" to "Recommended by the resort",
        "Reserva online" to "Book online", "Reserva online en %@" to "Book online at %@",
        "Reserva por formulario en su web" to "Book via the form on their website",
        "Reservar" to "Book", "Reservar en %@" to "Book at %@", "Reservar mesa en %@" to "Book a table at %@",
        "Restaurante" to "Restaurant",
        "Restaurantes" to "Restaurants", "Sede: %@" to "Headquarters: %@", "Seguir: %@" to "Continue: %@",
        "sep" to "Sep", "septiembre" to "September",
        "Servicios" to "Amenities", "Siguiente: %@" to "Next: %@", "Sin oficina conocida" to "No known office",
        "Snowboard" to "Snowboarding", "Spa" to "Spa", "Su escuela" to "Their school",
        "Subiendo…" to "Uploading…", "Subir foto" to "Upload photo",
        "Taller: afilado, encerado y reparaciones" to "Workshop: sharpening, waxing and repairs",
        "También vende material o ropa" to "Also sells equipment or clothing", "Terraza" to "Terrace",
        "Tiendas" to "Shops",
        "Toca dónde es" to "Tap where it is",
        "Todo leído" to "All read", "Todos" to "All", "Título" to "Title",
        "Ubicación aproximada" to "Approximate location", "ver" to "show", "Ver %@" to "Show %@",
        "Ver en el mapa" to "View on map", "Ver en el mapa los %ld" to "Show the %ld on the map",
        "Ver en Tripadvisor" to "View on Tripadvisor",
        "Ver la guía de la estación" to "View the resort guide", "Ver la web de la estación" to "Visit the resort website",
        "Ver m\u00e1s" to "See more", "Ver más en la web de la estación" to "More on the resort's website",
        "Ver todas las fotos" to "See all photos",
        "Volver" to "Back", "Volver a la guía" to "Back to the guide", "Web" to "Website",
        "Web de %@" to "%@ website",
    )

    /**
     * When en is false the map is never read and es comes back unchanged. When en is true, a
     * missing key falls back to es through the elvis operator, so the result is never null. Worked
     * cases: t(true, "Hoy") gives "Today", t(true, "Mañana") gives "Mañana" because there is no
     * such key, and t(false, "Hoy") gives "Hoy".
     */
    fun t(en: Boolean, es: String): String = if (en) EN[es] ?: es else es

    /**
     * Reads the language flag again on every call and caches nothing, so a change reported by
     * Idioma.en shows up on the very next lookup.
     */
    fun t(c: Context, es: String): String = t(Idioma.en(c), es)
}

/** Traductor ES→EN de la guía, recordado mientras no cambie el idioma. */
@Composable
fun esquiDirectorioTraductor(): (String) -> String {
    // LocalContext can only be read during composition, so the composable must be called from
    // composable code, not from a callback.
    val context = LocalContext.current
    // This flag is worked out again on every recomposition, and it is the only input that decides
    // whether the lambda below is rebuilt.
    val en = Idioma.en(context)
    // remember(en) hands back the same lambda instance across recompositions while the flag is
    // unchanged, so composables that receive it see a stable parameter. The lambda captures the
    // Boolean, not the Context. It does not check the language when it runs. It only picks up a
    // change once this composable recomposes and remember sees a different en, which then builds a
    // new lambda.
    return remember(en) { { s: String -> EsquiDirectorioTextos.t(en, s) } }
}
