/*
 * Shows two dialogs about an alternative DNS option: a confirmation that runs the caller's
 * callback when accepted, and a help text about the resolvers. The confirmation's neutral button
 * opens the help dialog and passes the same callback on, so the option can still be enabled from
 * there. Neither dialog saves the choice itself; any saving is left to the callback.
 */
package com.torverix.popplayer

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object DnsFallbackDialogs {
    /**
     * Asks the user to enable the alternative DNS; [onAccepted] runs on confirmation.
     */
    fun askToEnable(activity: AppCompatActivity, onAccepted: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Probar DNS alternativo")
            .setMessage("Al aceptar, LockAllNotes Player enviará las consultas para resolver los dominios de la lista y del reproductor a los servidores DNS descritos en Ayuda. El vídeo y el resto del contenido seguirán conectándose directamente al servidor indicado por tu proveedor. La opción queda guardada hasta que vuelvas al DNS habitual.")
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Ver Ayuda") { _, _ -> showHelp(activity, onAccepted) }
            .setPositiveButton("Aceptar y probar") { _, _ -> onAccepted() }
            .show()
    }

    /**
     * With a null onEnable, the help dialog only offers its close button, so it becomes read-only.
     */
    fun showHelp(activity: AppCompatActivity, onEnable: (() -> Unit)? = null) {
        val message = "DNS alternativo de LockAllNotes Player\n\n" +
            "Resolutores utilizados, en este orden:\n" +
            "• 203.0.113.10\n" +
            "• 203.0.113.11\n\n" +
            "Cuando activas la opción, las consultas DNS de la app para la API del reproductor, las listas Xtream/M3U, la guía, las imágenes y las direcciones de vídeo se envían a esos resolutores por DNS convencional. Los nombres de dominio consultados son visibles para dichos resolutores. El contenido de listas, credenciales y vídeo no pasa por ellos: la conexión de datos sigue directa desde el dispositivo al servidor de la URL.\n\n" +
            "Puede ayudar si el DNS habitual devuelve una respuesta distinta o no resuelve un dominio. No aumenta el ancho de banda ni garantiza mejorar un servidor lento. La selección se guarda en este dispositivo y puedes volver al DNS habitual desde el aviso de error."
        val builder = AlertDialog.Builder(activity)
            .setTitle("Ayuda de conexión y DNS")
            .setMessage(message)
            .setNegativeButton("Cerrar", null)
        if (onEnable != null) {
            // This runs the same callback as accepting the confirmation, so either path enables
            // the option in the same way.
            builder.setPositiveButton("Activar y reintentar") { _, _ -> onEnable() }
        }
        builder.show()
    }
}
