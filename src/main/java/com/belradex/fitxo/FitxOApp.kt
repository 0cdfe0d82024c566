package com.belradex.fitxo

import androidx.compose.runtime.Composable

// La app entera: el tema de FitXO alrededor de la raíz (login o pestañas).
@Composable
fun FitxOApp() = TemaFitXO { Raiz() }
