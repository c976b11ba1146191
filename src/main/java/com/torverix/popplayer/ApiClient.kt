/*
 * Provides the app's shared OkHttp client, a size-limited asynchronous text download, and a device
 * configuration request posted to a backend whose JSON reply becomes a ConfigResult. The client
 * sits in a volatile field and is rebuilt whenever the DNS preference changes. Calls created after
 * a rebuild use the new client, while calls already running keep the old one. Both network paths
 * report through callbacks on OkHttp's threads, and exceptions are reduced to short Spanish
 * messages by safeMessage. The backend URL is checked before any request is built.
 */
package com.torverix.popplayer

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Implementing Call.Factory lets this object be passed wherever OkHttp expects a call factory, and
 * each call is delegated to whichever client is current.
 */
object ApiClient : Call.Factory {
    /** Límite de un M3U de lista de canales (8 MB). */
    const val MAX_M3U_BYTES = 8 * 1024 * 1024L
    /**
     * This is the limit get uses when the caller gives no maxBytes.
     */
    private const val DEFAULT_MAX_TEXT_BYTES = 16 * 1024 * 1024L

    /**
     * The field is volatile so a client replaced on one thread is seen by callers on other
     * threads. It uses system DNS until configureDns runs.
     */
    @Volatile private var httpClient: OkHttpClient = buildClient(Dns.SYSTEM)
    val http: OkHttpClient
        get() = httpClient

    override fun newCall(request: Request): Call = http.newCall(request)

    fun configureDns(context: Context) {
        // The preference is read on every call, so this method also serves to reload the stored
        // choice.
        val dns = if (Prefs.specialDnsEnabled(context)) SpecialDnsResolver() else Dns.SYSTEM
        httpClient = buildClient(dns)
    }

    fun setSpecialDnsEnabled(context: Context, enabled: Boolean) {
        // The preference must be saved first, because configureDns reads it back to choose the
        // resolver.
        Prefs.setSpecialDnsEnabled(context, enabled)
        configureDns(context)
    }

    /**
     * callTimeout limits the whole call to 45 s, even when connecting and reading each stay within
     * their own limits.
     */
    private fun buildClient(dns: Dns): OkHttpClient {
        return OkHttpClient.Builder()
            .dns(dns)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * This uses form encoding, so a space becomes '+', which suits query values.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** A GET request for [url] as the app sends it; throws IllegalArgumentException for an unusable URL. */
    fun request(url: String): Request = Request.Builder().url(url).header("User-Agent", "LockAllNotesPlayer/1.0").build()

    /**
     * GET de texto con tamaño máximo. La descarga se corta durante la lectura
     * en cuanto se supera [maxBytes].
     */
    fun get(url: String, maxBytes: Long = DEFAULT_MAX_TEXT_BYTES, cb: (Result<String>) -> Unit): Call? {
        // Building fails with IllegalArgumentException for a malformed URL. The callback then runs
        // synchronously on the caller's thread, and null is returned because there is no call to
        // cancel.
        val request = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "LockAllNotesPlayer/1.0")
                .build()
        } catch (_: IllegalArgumentException) {
            cb(Result.failure(IOException("Dirección de lista no válida")))
            return null
        }
        val call = http.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb(Result.failure(IOException(safeMessage(e))))
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val body = resp.body
                    // The length is -1 when it is unknown, as with chunked bodies, so only
                    // declared sizes are rejected here; readLimited enforces the limit on
                    // everything else.
                    val declaredLength = body?.contentLength() ?: -1L
                    // Size is checked before status, so an oversized error page is reported as too
                    // large rather than as its HTTP code.
                    if (declaredLength > maxBytes) {
                        cb(Result.failure(IOException("Respuesta demasiado grande")))
                        return
                    }
                    if (!resp.isSuccessful) {
                        cb(Result.failure(IOException("HTTP ${resp.code}")))
                        return
                    }
                    try {
                        // A missing body is treated as a successful empty string.
                        val text = body?.byteStream()?.use { readLimited(it, maxBytes) } ?: ""
                        cb(Result.success(text))
                    } catch (e: Exception) {
                        // The "demasiado grande" IOException from readLimited passes through
                        // safeMessage, which keeps that message.
                        cb(Result.failure(IOException(safeMessage(e))))
                    }
                }
            }
        })
        return call
    }

    @Throws(IOException::class)
    internal fun readLimited(input: InputStream, maxBytes: Long): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            // For example, with maxBytes 10 and two reads of 8 bytes, total reaches 16 after the
            // second read and the method throws before writing it, so memory never holds more than
            // maxBytes.
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (total > maxBytes) throw IOException("Respuesta demasiado grande")
            output.write(buffer, 0, read)
        }
        // Decoding happens only after the whole stream is read, so multi-byte UTF-8 characters
        // split across buffer reads stay intact.
        return output.toString("UTF-8")
    }

    /**
     * The specific exceptions are subclasses of IOException, so their branches must stay above the
     * IOException branch or they would never match.
     */
    private fun safeMessage(error: Throwable): String = when (error) {
        is SocketTimeoutException        -> "Tiempo de espera agotado"
        is UnknownHostException          -> "No se pudo resolver el servidor"
        is SSLException                  -> "Error de conexión segura"
        is IOException -> when {
            // This matches the text thrown by readLimited and get, so a size failure keeps its own
            // message.
            error.message?.contains("demasiado grande") == true -> "Respuesta demasiado grande"
            else -> "Error de conexión"
        }
        else -> "Error de conexión"
    }

    fun fetchConfig(ctx: Context, cb: (ConfigResult) -> Unit) {
        // Both the require check and toHttpUrl throw IllegalArgumentException, and either one ends
        // here without a network call.
        val request = try {
            buildConfigRequest(
                backendUrl = Prefs.backendUrl(ctx),
                code = DeviceInfo.code(ctx),
                key = Prefs.deviceKey(ctx)
            )
        } catch (_: Exception) {
            cb(ConfigResult.Error("No se pudo preparar una conexión segura"))
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb(ConfigResult.Error(safeMessage(e)))
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Un 403 también se interpreta a partir de su cuerpo.
                    if (!resp.isSuccessful && resp.code != 403) {
                        cb(ConfigResult.Error("HTTP ${resp.code}")); return
                    }
                    // A 403 body also reaches parseConfig, so a status such as invalid_key is
                    // reported as that status rather than as an HTTP error.
                    cb(parseConfig(text))
                }
            }
        })
    }

    /** Construye y valida la petición del backend antes de enviarla por la red. */
    internal fun buildConfigRequest(backendUrl: String, code: String, key: String): Request {
        require(isSecureBackendUrl(backendUrl)) {
            "El servidor debe usar una URL HTTPS segura"
        }
        val endpoint = backendUrl.trim().trimEnd('/').toHttpUrl()
            .newBuilder()
            .addPathSegments("api/config")
            .build()
        // The code and key travel in the JSON body, not in the URL.
        val body = JSONObject().put("code", code).put("key", key)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        return Request.Builder()
            .url(endpoint)
            .post(body)
            .header("User-Agent", "LockAllNotesPlayer/1.0")
            .build()
    }

    /** HTTPS obligatorio, salvo HTTP hacia loopback. */
    fun isSecureBackendUrl(value: String): Boolean {
        val url = try {
            value.trim().toHttpUrl()
        } catch (_: IllegalArgumentException) {
            return false
        }
        val localAllowed = url.scheme == "http" && url.host in setOf("localhost", "127.0.0.1", "::1")
        return (url.isHttps || localAllowed) &&
            url.host.isNotBlank() &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.encodedQuery == null &&
            url.encodedFragment == null
    }

    /** Indica si la URL usa `http://` sin cifrar. */
    fun isInsecureProviderUrl(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        // Null or blank input counts as not insecure.
        if (trimmed.isEmpty()) return false
        return trimmed.startsWith("http://", ignoreCase = true)
    }

    /** Convierte la respuesta JSON del backend en un [ConfigResult]. */
    internal fun parseConfig(body: String): ConfigResult {
        return try {
            val o = JSONObject(body)
            // optString returns "" for a missing key, and that empty string is turned into null
            // here.
            val plan = o.optString("plan").takeIf { it.isNotEmpty() }
            val expiresAt = o.optString("expires_at").takeIf { it.isNotEmpty() }
            when (o.optString("status")) {
                "invalid_key" -> ConfigResult.InvalidKey
                "expired"     -> ConfigResult.Expired(plan, expiresAt)
                "ok" -> {
                    // getJSONObject throws when "playlist" is absent; the catch below turns that
                    // into an error result.
                    val p = o.getJSONObject("playlist")
                    // Any type other than "xtream", including a missing one, is treated as m3u.
                    val cfg = if (p.optString("type") == "xtream") {
                        PlaylistConfig("xtream", host = p.optString("host"),
                            user = p.optString("user"), pass = p.optString("pass"), m3uUrl = null)
                    } else {
                        PlaylistConfig("m3u", null, null, null, m3uUrl = p.optString("url"))
                    }
                    ConfigResult.Ok(deviceName = o.optString("name"), playlist = cfg,
                        plan = plan, expiresAt = expiresAt)
                }
                "pending"        -> ConfigResult.Pending(plan, expiresAt)
                "not_configured" -> ConfigResult.NotConfigured
                else             -> ConfigResult.Error("Respuesta desconocida del servidor")
            }
        } catch (e: Exception) {
            // Any failure, such as an empty or non-JSON body, gives this generic error.
            ConfigResult.Error("Respuesta no válida del servidor")
        }
    }
}
