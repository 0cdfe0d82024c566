package com.belradex.fitxo

// Fases del entrenamiento guiado.
internal enum class FaseGuiado { PREPARADOS, TRABAJO, DESCANSO, FIN }
