/*
 * Runs the device-activation screen. While the screen is visible it asks the backend for this
 * device's configuration every 30 seconds and shows the pending, expired, invalid-key, unassigned
 * or connection-error state. Once a playlist arrives it fills DataHolder and opens HomeActivity.
 * Alternatively, the user can pick a local M3U file, which a background thread reads under a size
 * cap and parses, then installs into DataHolder as a one-off local playlist before the same
 * hand-off. The checking and done flags keep at most one config request in flight and stop polling
 * after success. importGeneration and importCancelled let a newer import, or onDestroy, silence
 * older import threads.
 */
package com.torverix.popplayer

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class ActivationActivity : AppCompatActivity() {
    companion object {
        /**
         * The 8 MiB cap is applied twice in readM3u: first to the length the provider declares,
         * then to the bytes actually read.
         */
        private const val MAX_M3U_BYTES = 8L * 1024L * 1024L
    }

    private lateinit var tvStatus: TextView
    private lateinit var tvDetail: TextView
    private lateinit var tvPlan: TextView
    private lateinit var tvKey: TextView
    private lateinit var btnCopyKey: Button
    private lateinit var progress: ProgressBar
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a fetchConfig call is outstanding. It is cleared on the UI thread when the
     * callback runs, so the retry button and the timer cannot overlap requests.
     */
    private var checking = false
    /**
     * Set once a configuration is received. After that, checkConfig does nothing and onStart no
     * longer restarts the timer.
     */
    private var done = false
    /**
     * Incremented for every import and in onDestroy. Each import thread captures its own value and
     * treats any mismatch as meaning its work is obsolete.
     */
    private var importGeneration = 0
    private var importJob: Thread? = null
    /**
     * Written on the UI thread and polled by the import thread inside the read loop, so it is
     * marked volatile.
     */
    @Volatile private var importCancelled = false
    /**
     * Stays empty when the key could not be read. An empty key disables the copy button, and tvKey
     * then shows a dash.
     */
    private var fullKey = ""

    /**
     * Reposts itself 30 seconds after each check. onStart posts the first run, and onStop,
     * onDestroy and a successful config remove it. Because checkConfig returns early while a
     * request is pending, a slow request simply skips ticks.
     */
    private val retryRunnable = object : Runnable {
        override fun run() {
            checkConfig()
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * OpenDocument yields null when the user backs out of the picker, so an import starts only for
     * a chosen file.
     */
    private val pickM3u = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importM3u(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        ApiClient.configureDns(this)
        tvStatus = findViewById(R.id.tvStatus)
        tvDetail = findViewById(R.id.tvDetail)
        tvPlan = findViewById(R.id.tvPlan)
        tvKey = findViewById(R.id.tvKey)
        progress = findViewById(R.id.progress)
        btnCopyKey = findViewById(R.id.btnCopyKey)
        findViewById<TextView>(R.id.tvCode).text = DeviceInfo.code(this)
        // If the device key cannot be obtained, an error state is shown and an empty key is kept
        // instead of crashing.
        fullKey = runCatching { Prefs.deviceKey(this) }.getOrElse {
            showState(
                "No se pudo proteger la clave",
                "Revisa el almacenamiento seguro del dispositivo e inténtalo de nuevo."
            )
            ""
        }
        tvKey.text = fullKey.ifEmpty { "—" }
        btnCopyKey.isEnabled = fullKey.isNotEmpty()
        btnCopyKey.setOnClickListener { copyFullKey() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener { checkConfig() }
        findViewById<Button>(R.id.btnTryPlaylist).setOnClickListener {
            // The MIME filters include generic octet-stream, so playlist files that the provider
            // reports only as binary can still be picked.
            pickM3u.launch(arrayOf(
                "text/*",
                "application/x-mpegurl",
                "audio/x-mpegurl",
                "application/octet-stream"
            ))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { showBackendSettings() }
        findViewById<Button>(R.id.btnDnsMode).setOnClickListener { toggleDnsModeAndRetry() }
        findViewById<Button>(R.id.btnDnsHelp).setOnClickListener { DnsFallbackDialogs.showHelp(this) }
        findViewById<Button>(R.id.btnRetry).requestFocus()
        findViewById<Button>(R.id.btnTryPlaylist).isVisible = true
    }

    private fun copyFullKey() {
        if (fullKey.isEmpty()) {
            Toast.makeText(this, "No hay una clave válida para copiar.", Toast.LENGTH_LONG).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // On Android 13 and later, the clip is flagged with EXTRA_IS_SENSITIVE so the system can
        // hide the key in clipboard previews.
        val clip = ClipData.newPlainText("Clave de activación de LockAllNotes Player", fullKey).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
        }
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            this,
            "Clave completa copiada. Pégala en el portal «Mi dispositivo» y no la compartas.",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun importM3u(uri: Uri) {
        // The new generation makes any earlier thread stop at its next read check and discard its
        // result. The cancel flag is reset so that it cannot abort this import.
        val generation = ++importGeneration
        importCancelled = false
        importJob?.interrupt()
        progress.isVisible = true
        tvStatus.text = "Leyendo lista local…"
        val thread = Thread {
            runCatching {
                // The persistable grant is attempted in its own runCatching, so a URI that does
                // not offer one still gets imported.
                runCatching {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val content = readM3u(uri, generation)
                // Parsing uses the URI string as the playlist location. A parse with no entries is
                // turned into an exception so it reaches the failure toast.
                M3uParser.parse(content, uri.toString()).also {
                    if (it.all.isEmpty()) throw IllegalStateException("El archivo no contiene entradas M3U reproducibles.")
                }
            }.onSuccess { parsed ->
                runOnUiThread {
                    // Checked again on the UI thread, because a newer import or destruction may
                    // happen between posting this block and running it.
                    if (isFinishing || isDestroyed || generation != importGeneration) return@runOnUiThread
                    progress.isGone = true
                    // Local relative references only trigger a warning for content or file URIs;
                    // the import still proceeds.
                    if ((uri.scheme == "content" || uri.scheme == "file") && M3uParser.hasUnresolvedLocalReferences(parsed)) {
                        Toast.makeText(
                            this,
                            "La lista contiene rutas relativas locales; para reproducir usa URLs absolutas.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Replaces any remote state with the local import: the parse goes into both
                    // local fields, cached content is cleared, the Xtream client is dropped, and
                    // the playlist becomes an m3u config with null fields. A successful
                    // checkConfig later does the reverse.
                    DataHolder.importedPlaylistUri = uri.toString()
                    DataHolder.importedLocalParsed = parsed
                    DataHolder.localParsed = parsed
                    DataHolder.clearContent()
                    DataHolder.oneTimePlaylistImport = true
                    DataHolder.playlist = PlaylistConfig(type = "m3u", null, null, null, null)
                    DataHolder.deviceName = "Prueba local"
                    DataHolder.xtream = null
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                }
            }.onFailure { error ->
                if (!importCancelled && generation == importGeneration) runOnUiThread {
                    if (isFinishing || isDestroyed || generation != importGeneration) return@runOnUiThread
                    progress.isGone = true
                    val message = when (error) {
                        is SecurityException -> "Sin permiso para leer el archivo seleccionado."
                        is InterruptedException -> return@runOnUiThread
                        else -> error.message ?: "No se pudo leer la lista."
                    }
                    Toast.makeText(this, "No se pudo leer la lista: $message", Toast.LENGTH_LONG).show()
                }
            }
        }
        importJob = thread
        thread.start()
    }

    private fun readM3u(uri: Uri, generation: Int): String {
        // The declared length is only a hint; any failure to obtain it counts as unknown (-1).
        val declaredLength = runCatching {
            // Any failure here, or a null descriptor, counts as unknown length (-1).
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        // An unknown or negative length never trips this check, so such files rely on the byte
        // count in the loop.
        if (declaredLength > MAX_M3U_BYTES) throw IllegalStateException("La lista supera el límite de 8 MB.")
        contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            val output = ByteArrayOutputStream()
            var total = 0L
            while (true) {
                // Checked before every read, so cancellation takes effect between chunks. A read
                // that is already blocking is not cut short by this check.
                if (importCancelled || generation != importGeneration) throw InterruptedException("Importación cancelada")
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The limit is checked before the chunk is written, so the buffer never holds more
                // than MAX_M3U_BYTES. One byte over 8,388,608 throws.
                if (total > MAX_M3U_BYTES) throw IllegalStateException("La lista supera el límite de 8 MB.")
                output.write(buffer, 0, read)
            }
            // The bytes are always decoded as UTF-8, whatever charset the file uses.
            return output.toString("UTF-8")
        }
        // Reached only when openInputStream returns null.
        throw IllegalStateException("No se pudo abrir el archivo.")
    }

    override fun onStart() {
        super.onStart()
        if (!done) {
            // The callback is removed before posting, so returning to the foreground starts one
            // immediate check instead of a second timer chain.
            handler.removeCallbacks(retryRunnable)
            handler.post(retryRunnable)
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(retryRunnable)
    }

    override fun onDestroy() {
        // Cancelling and bumping the generation makes a running import stop at its next read and
        // discard any posted result.
        importCancelled = true
        importGeneration++
        importJob?.interrupt()
        importJob = null
        handler.removeCallbacks(retryRunnable)
        super.onDestroy()
    }

    private fun checkConfig() {
        // Ignores calls while a request is pending or after activation succeeded, whether they
        // come from the timer, the retry button, settings or the DNS toggle.
        if (checking || done) return
        checking = true
        ApiClient.fetchConfig(this) { result ->
            runOnUiThread {
                // Cleared before the done check, so a later tick can send a new request after any
                // non-Ok result.
                checking = false
                if (done || isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is ConfigResult.Ok -> {
                        // done is set and the timer removed before navigating, so no further check
                        // is started for this activity.
                        done = true
                        handler.removeCallbacks(retryRunnable)
                        DataHolder.localParsed = null
                        DataHolder.importedLocalParsed = null
                        DataHolder.playlist = result.playlist
                        DataHolder.deviceName = result.deviceName
                        // An XtreamClient is created only when the type equals "xtream"; any other
                        // type leaves it null.
                        DataHolder.xtream =
                            if (result.playlist.type == "xtream") XtreamClient(result.playlist) else null
                        // A failed save only shows a toast; navigation still uses the in-memory
                        // DataHolder values.
                        if (!Prefs.savePlaylist(this, result.deviceName, result.playlist)) {
                            Toast.makeText(
                                this,
                                "No se pudieron guardar de forma segura las credenciales de la lista.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                    is ConfigResult.Pending -> {
                        showState("Pendiente de activación",
                            "Copia la clave completa con el botón «Copiar clave completa» de esta pantalla y pégala en el portal web, en «Mi dispositivo». Se comprueba solo cada 30 segundos.")
                        showPlan(result.plan, result.expiresAt)
                    }
                    is ConfigResult.Expired -> {
                        showState("Activación caducada",
                            "Tu activación caducó${formatExpiry(result.expiresAt)}. La renovación se gestiona manualmente en el portal tras verificar el pago; se comprueba sola cada 30 segundos.")
                        showPlan(result.plan, result.expiresAt)
                    }
                    ConfigResult.InvalidKey ->
                        showState("Clave no válida",
                            "La clave completa no coincide con la del panel. Usa «Copiar clave completa» y pégala en el portal. Si borraste el dispositivo en el panel, deja que se registre de nuevo.")
                    ConfigResult.NotConfigured ->
                        showState("Sin lista asignada",
                            "El dispositivo está activo, pero aún no tiene lista (Xtream o M3U) asignada en el panel.")
                    is ConfigResult.Error -> {
                        showState("Sin conexión con el servidor",
                            "No se pudo contactar con el backend (${result.message}). Revisa la red o la URL en Ajustes; se reintenta solo.")
                        // Runs after showState, which hides the DNS buttons unless special DNS is
                        // on, so that connection errors always offer the DNS controls.
                        syncDnsControls(alwaysVisible = true)
                    }
                }
            }
        }
    }

    /**
     * Only the first 19 characters (date and time to the second) are parsed. Any zone or fraction
     * suffix is ignored, and the time is read in the device's default zone. Null, empty, too-short
     * or unparsable input yields an empty string, so callers can splice the result in directly.
     */
    private fun formatExpiry(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val date = parser.parse(iso.substring(0, 19)) ?: return ""
            val fmt = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es", "ES"))
            " el ${fmt.format(date)}"
        } catch (_: Exception) {
            ""
        }
    }

    private fun showState(title: String, detail: String) {
        tvStatus.text = title
        tvDetail.text = detail
        progress.isGone = true
        syncDnsControls(alwaysVisible = false)
    }

    /**
     * Both buttons show when special DNS is on or when the caller forces them. The mode button's
     * label names the switch it would make.
     */
    private fun syncDnsControls(alwaysVisible: Boolean) {
        val special = Prefs.specialDnsEnabled(this)
        findViewById<Button>(R.id.btnDnsMode).apply {
            isVisible = special || alwaysVisible
            text = if (special) "Volver al DNS habitual" else "Probar DNS alternativo"
        }
        findViewById<Button>(R.id.btnDnsHelp).isVisible = special || alwaysVisible
    }

    /**
     * Turning special DNS off retries immediately. Turning it on first asks for confirmation and
     * retries only from the dialog's callback.
     */
    private fun toggleDnsModeAndRetry() {
        if (Prefs.specialDnsEnabled(this)) {
            ApiClient.setSpecialDnsEnabled(this, false)
            checkConfig()
        } else DnsFallbackDialogs.askToEnable(this) {
            ApiClient.setSpecialDnsEnabled(this, true)
            checkConfig()
        }
    }

    private fun showPlan(plan: String?, expiresAt: String?) {
        // Any unrecognised plan value, including null, is labelled as the free trial.
        val label = when (plan) {
            "annual" -> "Plan: Anual"
            "quarterly" -> "Plan: Tres meses"
            "lifetime" -> "Plan: Lifetime (sin caducidad)"
            else -> "Plan: Prueba gratuita de 15 días"
        }
        // The expiry suffix is omitted for lifetime plans and when no expiry date was sent.
        val expiry = if (plan == "lifetime" || expiresAt.isNullOrEmpty()) "" else " · caduca${formatExpiry(expiresAt)}"
        tvPlan.text = "$label$expiry\nTras la prueba: 3 € por tres meses, 5 €/año o 9,95 € lifetime. Pago y activación manuales en el portal."
        tvPlan.isVisible = true
    }

    private fun showBackendSettings() {
        val input = EditText(this).apply {
            setText(Prefs.backendUrl(this@ActivationActivity))
            hint = "https://player-api.example"
            isSingleLine = true
        }
        AlertDialog.Builder(this)
            .setTitle("URL del backend")
            .setMessage("Worker HTTPS de LockAllNotes Player. Solo se permite HTTP para loopback de pruebas.")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val value = input.text.toString().trim()
                // Blank input is ignored and the stored URL stays. A URL that fails
                // isSecureBackendUrl is rejected with a toast and nothing is saved.
                if (value.isNotEmpty()) {
                    if (!ApiClient.isSecureBackendUrl(value)) {
                        Toast.makeText(this,
                            "Usa una URL HTTPS sin usuario, contraseña, parámetros ni fragmentos.",
                            Toast.LENGTH_LONG).show()
                        return@setPositiveButton
                    }
                    Prefs.setBackendUrl(this, value)
                    // Saving a new URL triggers an immediate check against it instead of waiting
                    // for the next 30-second tick.
                    checkConfig()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
