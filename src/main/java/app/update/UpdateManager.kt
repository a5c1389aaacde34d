/*
 * Keeps an install identifier and encrypted secrets in private preferences, and checks for and
 * downloads app updates over HTTPS. Each instance wraps either a Context or SharedPreferences in
 * target, so the preference methods need the preferences form and downloadRelease needs the
 * context form. fetchLatestRelease reads and validates the release manifest and returns it only
 * when it is newer than the installed build. downloadRelease then streams the APK into a cache
 * file, hashing it as it goes, and keeps the file only after the size and SHA-256 checks pass.
 * Both network paths retry through a fixed address from the build config when the host name cannot
 * be resolved.
 */
package app.update

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.api.FixedAddressSocketFactory
import app.api.UrlHostnameVerifier
import app.ui.DownloadProgressListener
import app.update.AppRelease
import org.json.JSONObject
import ru.mitatro.app.BuildConfig
import java.io.File
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection

/**
 * target holds either a Context or SharedPreferences, never both, and calling a member meant for
 * the other form fails with ClassCastException.
 */
class UpdateManager private constructor(val target: Any) {

    // Mode 2 keeps the context for downloads; any other mode keeps the secure preferences.
    constructor(context: Context, mode: Int) : this(
        if (mode == 2) context
        else context.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE)
    )

    // The cast selects the primary constructor instead of this one.
    constructor(items: Iterable<*>) : this(items as Any)

    /**
     * Casts on each access, so nothing is checked until a download needs the context.
     */
    private val context: Context
        get() = target as Context

    private val prefs: SharedPreferences
        get() = target as SharedPreferences

    /**
     * Creates a random UUID on the first call and persists it. apply writes in the background, but
     * the in-memory preferences hold the value at once, so later calls in the same process return
     * the same id.
     */
    fun getInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, created).apply()
        return created
    }

    // Stored value layout: IV length byte, IV, AES-GCM ciphertext; unreadable entries are dropped.
    fun readSecret(key: String): String? {
        // A missing key returns null without touching the stored preferences.
        val encoded = prefs.getString(key, null) ?: return null
        return runCatching {
            val packed = Base64.getDecoder().decode(encoded)
            val buffer = ByteBuffer.wrap(packed)
            // The mask reads the length byte as unsigned, from 0 to 255. The range check rejects
            // corrupt lengths before any allocation, and a failure falls through to getOrElse.
            val ivLength = buffer.get().toInt() and 0xff
            require(ivLength in 12..32)
            val iv = ByteArray(ivLength).also { buffer.get(it) }
            val encrypted = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the tag that storeSecret's cipher appended, or
            // doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }.getOrElse {
            // Any failure, such as bad Base64, a truncated buffer, a replaced keystore key or a
            // tag mismatch, removes the entry. Later reads of that key then return null instead of
            // failing again.
            prefs.edit().remove(key).apply()
            null
        }
    }

    fun storeSecret(key: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because the key requires randomized encryption, so the provider picks a
        // fresh IV that is read back through cipher.iv. Example: a 12-byte IV and a 5-byte value
        // give 5 + 16 tag = 21 bytes of ciphertext, packed as 1 + 12 + 21 = 34 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val packed = ByteBuffer.allocate(1 + cipher.iv.size + encrypted.size)
            .put(cipher.iv.size.toByte())
            .put(cipher.iv)
            .put(encrypted)
            .array()
        prefs.edit().putString(key, Base64.getEncoder().encodeToString(packed)).apply()
    }

    /**
     * Only these three keys are removed. The install id and the keystore key stay.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_PROFILE)
            .remove(KEY_TOKEN)
            .remove(KEY_ACCOUNT)
            .apply()
    }

    fun downloadRelease(release: AppRelease, progressListener: DownloadProgressListener): File {
        val baseUrl = getBaseUrl()
        // Checks the URL again, so any AppRelease passed in must meet the same host and .apk rules
        // as one from fetchLatestRelease.
        validateDownloadUrl(baseUrl, release.apkUrl)
        val outputDir = File(context.cacheDir, "updates").apply { mkdirs() }
        val partFile = File(outputDir, "1k-update.apk.part")
        val apkFile = File(outputDir, "1k-${release.versionName}.apk")
        // Removes leftovers from an earlier attempt, so an older APK with this version name is
        // never returned by mistake.
        partFile.delete()
        apkFile.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        val url = URL(release.apkUrl)
        var totalBytes = 0L

        fun HttpsURLConnection.download() {
            try {
                val code = responseCode
                if (code !in 200..299) throw IllegalStateException("Сервер загрузки вернул код $code")
                // Prefers Content-Length and falls back to the manifest size. If neither is
                // positive, no progress is reported until the final 100.
                val expectedBytes = contentLengthLong.takeIf { it > 0L } ?: release.sizeBytes.takeIf { it > 0L }
                inputStream.use { input ->
                    partFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            totalBytes += read
                            // The limit is tested before the chunk is written, so the part file
                            // never holds more than MAX_APK_BYTES.
                            if (totalBytes > MAX_APK_BYTES) throw IllegalStateException("Файл обновления слишком большой")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Example: 50 MB read of 200 MB expected reports 25. coerceIn holds
                            // the value at 100 if more arrives than expected.
                            if (expectedBytes != null) progressListener.invoke((totalBytes * 100 / expectedBytes).coerceIn(0L, 100L).toInt())
                        }
                    }
                }
            } finally {
                // Runs on success and on every failure, including a size or status exception.
                disconnect()
            }
        }

        // Retries through the fixed address when the host name cannot be resolved.
        try {
            (url.openConnection() as HttpsURLConnection).also { it.configureConnection(url) }.download()
        } catch (error: UnknownHostException) {
            // Any failure of the fallback attempt, including a missing fallback address,
            // propagates to the caller.
            url.openFallbackConnection(error).download()
        }

        // Only enforced when the manifest gave a positive size. The -1 default skips this check.
        if (release.sizeBytes > 0L && totalBytes != release.sizeBytes) {
            throw IllegalStateException("Размер обновления не совпадает")
        }
        // Formats the hash as lowercase hex so it matches the lowercased sha256 stored by
        // fetchLatestRelease.
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (actualSha256 != release.sha256) throw IllegalStateException("Контрольная сумма обновления не совпадает")
        // On any failure above, the part file stays in the cache until the next call deletes it.
        if (!partFile.renameTo(apkFile)) throw IllegalStateException("Не удалось сохранить обновление")
        progressListener.invoke(100)
        return apkFile
    }

    companion object {
        private const val KEY_PROFILE = "profile"
        private const val KEY_TOKEN = "token"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_INSTALL_ID = "install_id"
        private const val SECURE_PREFS_NAME = "mitatro.secure.v1"
        private const val KEY_STORAGE_ALIAS = "mitatro.storage.aes.v1"
        /**
         * Limits the manifest body to 128 KiB.
         */
        private const val MAX_RELEASE_BYTES = 128 * 1024
        private const val MAX_APK_BYTES = 200L * 1024 * 1024
        private val SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}")

        @JvmStatic
        fun fetchLatestRelease(): AppRelease? {
            val baseUrl = getBaseUrl()
            val url = URL("$baseUrl/downloads/latest.json")
            // Retries through the fixed address when the host name cannot be resolved.
            val body = try {
                (url.openConnection() as HttpsURLConnection).also { it.configureConnection(url) }.readBody()
            } catch (error: UnknownHostException) {
                url.openFallbackConnection(error).readBody()
            }
            val json = JSONObject(body)
            val release = AppRelease(
                json.getInt("versionCode"),
                json.getString("versionName").trim(),
                json.getString("apkUrl").trim(),
                json.getString("sha256").trim().lowercase(Locale.ROOT),
                json.optLong("sizeBytes", -1L),
                json.optString("notes").trim().take(2_000),
                json.optBoolean("mandatory", false),
            )
            require(release.versionCode > 0 && release.versionName.isNotEmpty()) { "Сервер вернул неверную версию" }
            require(SHA256_PATTERN.matcher(release.sha256).matches()) { "Сервер вернул неверную контрольную сумму" }
            validateDownloadUrl(baseUrl, release.apkUrl)
            // Returns null when the release is not newer than the installed build. Malformed JSON,
            // invalid fields or a non-2xx status throw instead.
            return release.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        }

        @JvmStatic
        fun getBaseUrl(): String {
            val baseUrl = BuildConfig.updateBaseUrl().trim().trimEnd('/')
            val uri = URI(baseUrl)
            // A null scheme or host fails this require and throws IllegalArgumentException.
            require(uri.scheme.equals("https", true) && !uri.host.isNullOrBlank()) {
                "Сервер обновлений должен использовать HTTPS"
            }
            return baseUrl
        }

        // The download must use HTTPS on the same host as the update server and point to an APK.
        @JvmStatic
        fun validateDownloadUrl(baseUrl: String, downloadUrl: String) {
            val base = URI(baseUrl)
            val download = URI(downloadUrl)
            // Hosts are compared exactly with ==, so ports and paths may differ from the base URL.
            require(download.scheme.equals("https", true) && download.host == base.host) { "Адрес обновления не прошёл проверку" }
            require(download.path.endsWith(".apk")) { "Сервер вернул неверный файл обновления" }
        }

        @JvmStatic
        fun HttpsURLConnection.configureConnection(url: URL) {
            // With redirects off, a 3xx response cannot move the request to another host; it
            // simply fails the 2xx status check.
            instanceFollowRedirects = false
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
            setRequestProperty("User-Agent", "1k/${BuildConfig.VERSION_NAME} Android")
            // Checks the original URL, which matters for fallback connections whose own URL
            // carries the address.
            check(url.protocol.equals("https", true)) { "Обновления доступны только по HTTPS" }
        }

        // Connects to the fixed address while still presenting and verifying the original host name.
        @JvmStatic
        fun URL.openFallbackConnection(error: UnknownHostException): HttpsURLConnection {
            val fallbackIp = BuildConfig.fallbackAddress().trim()
            if (fallbackIp.isEmpty()) throw error
            // Keeps the protocol, port, path and query, and swaps only the host for the fallback
            // address.
            return (URL(protocol, fallbackIp, port, file).openConnection() as HttpsURLConnection)
                .also {
                    it.configureConnection(this)
                    it.sslSocketFactory = FixedAddressSocketFactory(
                        HttpsURLConnection.getDefaultSSLSocketFactory(),
                        host,
                        fallbackIp,
                    )
                    it.hostnameVerifier = UrlHostnameVerifier(
                        HttpsURLConnection.getDefaultHostnameVerifier(),
                        this,
                        1,
                    )
                    // Sends the original host name instead of the address.
                    it.setRequestProperty("Host", host)
                }
        }

        /**
         * Reads the entire body first and only then compares its UTF-8 size with
         * MAX_RELEASE_BYTES.
         */
        private fun HttpsURLConnection.readBody(): String {
            try {
                val code = responseCode
                if (code !in 200..299) throw IllegalStateException("Сервер обновлений вернул код $code")
                return inputStream.bufferedReader().use { reader ->
                    reader.readText().also {
                        check(it.toByteArray(Charsets.UTF_8).size <= MAX_RELEASE_BYTES) { "Ответ сервера обновлений слишком большой" }
                    }
                }
            } finally {
                disconnect()
            }
        }

        @JvmStatic
        fun getOrCreateKey(): SecretKey {
            // load(null) must run before the Android keystore can be queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_STORAGE_ALIAS, null) as? SecretKey)?.let { return it }

            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    KEY_STORAGE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            // The generated key is stored under KEY_STORAGE_ALIAS, so later calls return it
            // through the lookup above.
            return keyGenerator.generateKey()
        }
    }
}
