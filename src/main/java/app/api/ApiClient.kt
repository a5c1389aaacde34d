/*
 * Sends JSON requests over HTTPS to a configured server and turns the replies into app values.
 * authenticate and getProfile both go through sendRequest, which checks the base URL, and
 * executeRequest, which makes one connection. If the first attempt fails with UnknownHostException
 * and a fallback address is configured, the request is repeated against that address. The original
 * host name is then kept in the Host header and passed to the socket factory and hostname
 * verifier. The device identity is an EC secp256r1 key pair in AndroidKeyStore, and
 * buildDeviceInfo sends its public key with install and build details.
 */
package app.api

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.update.VpnUtilsKt.parseUserAccount
import app.update.VpnUtilsKt.readAllText
import org.json.JSONObject
import ru.mitatro.app.BuildConfig
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

class ApiClient {
    /**
     * A missing accessToken or account field throws JSONException from getString or getJSONObject,
     * while a missing profile just yields null.
     */
    fun authenticate(path: String, payload: JSONObject): AuthResult {
        val response = sendRequest(path, payload)
        val accessToken = response.getString("accessToken")
        // The check throws IllegalArgumentException, so a 10-character token is rejected before
        // the account is parsed.
        require(accessToken.length in 16..4096) { "сервер вернул неверный токен" }
        return AuthResult(
            accessToken,
            parseUserAccount(response.getJSONObject("account").toString()),
            response.optJSONObject("profile")?.toString(),
        )
    }

    /**
     * The token is sent as a Bearer header with the default POST method, and a reply without a
     * profile object throws JSONException.
     */
    fun getProfile(token: String, installId: String, devicePublicKey: String, androidId: String): String =
        sendRequest("/v1/account/profile", buildDeviceInfo(installId, devicePublicKey, androidId), token)
            .getJSONObject("profile")
            .toString()

    /**
     * An existing pair is reused only when both the private key and its certificate are found
     * under the alias. Otherwise a new pair is generated under that alias.
     */
    fun getOrCreateDeviceKey(): String {
        val alias = "mitatro.device.ec.v1"
        // An AndroidKeyStore instance must be loaded with a null parameter before it can be read.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = keyStore.getKey(alias, null)
        val certificate = keyStore.getCertificate(alias)
        val keyPair = if (key != null && certificate != null) {
            KeyPair(certificate.publicKey, key as PrivateKey)
        } else {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            // The key is limited to signing and verifying with SHA-256 and needs no user
            // authentication to use.
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generator.generateKeyPair()
        }
        // Returns the standard padded Base64 of the public key's encoded bytes.
        return Base64.getEncoder().encodeToString(keyPair.public.encoded)
    }

    fun sendRequest(path: String, payload: JSONObject?, token: String? = null, method: String = "POST"): JSONObject {
        // Trailing slashes are removed so that a base ending in "/api/" plus "/v1/account/profile"
        // gives "/api/v1/account/profile".
        val baseUrl = BuildConfig.apiBaseUrl().trim().trimEnd('/')
        require(baseUrl.isNotEmpty()) { "Сервер активации не настроен" }
        require(URI(baseUrl).scheme.equals("https", ignoreCase = true)) { "Сервер активации должен использовать HTTPS" }
        val url = URL(baseUrl + path)
        return try {
            // The first attempt uses normal name resolution, with no fallback address.
            executeRequest(url, payload, token, method, null)
        } catch (exception: UnknownHostException) {
            // DNS failed: retry through the fixed server address
            val fallbackAddress = BuildConfig.fallbackAddress().trim()
            // Only a DNS failure leads to the retry, and any failure of the retry itself
            // propagates to the caller.
            if (fallbackAddress.isEmpty()) throw exception
            executeRequest(url, payload, token, method, fallbackAddress)
        }
    }

    fun executeRequest(url: URL, payload: JSONObject?, token: String?, method: String, fallbackAddress: String?): JSONObject {
        // Only the host is swapped, while protocol, port and file (path plus query) are kept, so a
        // port of -1 still means the default port.
        val targetUrl = fallbackAddress?.let { URL(url.protocol, it, url.port, url.file) } ?: url
        val connection = targetUrl.openConnection() as HttpsURLConnection
        try {
            if (fallbackAddress != null) {
                connection.sslSocketFactory = FixedAddressSocketFactory(
                    HttpsURLConnection.getDefaultSSLSocketFactory(),
                    url.host,
                    fallbackAddress,
                )
                connection.hostnameVerifier = UrlHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier(), url, 0)
                // The original host name goes in the Host header because the URL now carries the
                // fallback address.
                connection.setRequestProperty("Host", url.host)
            }
            connection.requestMethod = method
            // Timeouts are in milliseconds, so this allows 10 s to connect and 15 s to read.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            payload?.let {
                // doOutput must be set before outputStream is requested, and use closes the stream
                // after the UTF-8 body is written.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output -> output.write(it.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode completes the request. The status decides whether the body
            // comes from inputStream or errorStream.
            val code = connection.responseCode
            // A null errorStream becomes an empty body. The text is read in full and then cut to
            // its first 1,000,000 characters.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { readAllText(it).take(1_000_000) }
                .orEmpty()
            if (code !in 200..299) {
                // If the error body is not JSON or its message is blank, the message falls back to
                // the status code.
                val serverMessage = runCatching { JSONObject(body).optString("message").takeIf { it.isNotBlank() } }.getOrNull()
                throw ApiException(serverMessage ?: "сервер вернул код $code", code)
            }
            // An empty success body, such as from a 204 reply, gives an empty object. A body that
            // is not JSON throws JSONException.
            return JSONObject(body.ifBlank { "{}" })
        } finally {
            // Runs after success and after every exception, so the connection is always released.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The model is cut to 80 characters and the release to 24 before being sent.
         */
        fun buildDeviceInfo(installId: String, devicePublicKey: String, androidId: String): JSONObject =
            JSONObject()
                .put("installId", installId)
                .put("devicePublicKey", devicePublicKey)
                .put("androidId", androidId)
                .put("deviceModel", Build.MODEL.take(80))
                .put("androidVersion", Build.VERSION.RELEASE.take(24))
                .put("appVersion", BuildConfig.VERSION_NAME)
    }
}
