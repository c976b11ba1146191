package com.torverix.popplayer

/** Resultado de pedir la configuración de la lista. */
sealed class ConfigResult {
    /**
     * A playlist is assigned; plan and expiresAt may be null.
     */
    data class Ok(
        val deviceName: String,
        val playlist: PlaylistConfig,
        val plan: String?,
        val expiresAt: String?
    ) : ConfigResult()
    /** Aún sin lista asignada. */
    data class Pending(val plan: String?, val expiresAt: String?) : ConfigResult()
    /** Error con su mensaje. */
    data class Error(val message: String) : ConfigResult()
    /** La llave no es válida. */
    object InvalidKey : ConfigResult()
    /** Todavía no hay llave configurada. */
    object NotConfigured : ConfigResult()
    /** La suscripción está vencida; expiresAt = fecha de fin. */
    data class Expired(val plan: String?, val expiresAt: String?) : ConfigResult()
}
