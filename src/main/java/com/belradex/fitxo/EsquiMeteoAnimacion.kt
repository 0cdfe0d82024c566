/*
 * Six constants whose ordinals follow declaration order, so SOL is 0 and NINGUNA is 5.
 */
package com.belradex.fitxo

enum class EsquiMeteoAnimacion { SOL, NIEVE, LLUVIA, NIEBLA, VIENTO, NINGUNA }
