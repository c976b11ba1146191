package com.torverix.popplayer

/** Categoría de canales, películas o series: id del proveedor (o grupo M3U) y nombre visible. */
data class Category(val id: String, val name: String)
