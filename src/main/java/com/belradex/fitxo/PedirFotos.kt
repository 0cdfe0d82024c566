package com.belradex.fitxo

/* Acciones para pedir fotos: de la cámara o de la galería. */
class PedirFotos(val camara: () -> Unit, val galeria: (Int) -> Unit)
