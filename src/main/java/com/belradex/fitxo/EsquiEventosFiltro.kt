package com.belradex.fitxo

// ── FILTROS ──────────────────────────────────────────────────────────
data class EsquiEventosFiltro(val id: String, val titulo: String, val emoji: String? = null)
