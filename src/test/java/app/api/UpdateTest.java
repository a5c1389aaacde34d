/*
 * Tests UpdateManager against the release JSON the test server publishes. The first test covers
 * the checks fetchLatestRelease makes on version, checksum, version name, download URL, response
 * size and notes. The second covers the size and hash checks in downloadRelease, and the third
 * covers how hosts that do not resolve are reached through a fallback address. Each refusal is
 * identified by its exact Russian message. The base URL for updates is switched through the
 * mitatro.update.base system property.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import app.ui.DownloadProgressListener;
import app.update.UpdateManager;
import app.update.AppRelease;
import ru.mitatro.app.BuildConfig;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StandInTest {

    /**
     * Closes the stream whether or not reading throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void latestReleaseChecks() throws Exception {
        // An unchanged copy of the published release, from which each case builds a new modified
        // one.
        JSONObject good = new JSONObject(server.release.toString());
        assertEquals(42, UpdateManager.fetchLatestRelease().versionCode);
        // Lowering versionCode to 41 makes fetchLatestRelease return null instead of a release.
        server.release = new JSONObject(good.toString()).put("versionCode", 41);
        assertNull(UpdateManager.fetchLatestRelease());
        // An uppercase hash with a trailing space is accepted and comes back trimmed and
        // lower-cased, equal to the original.
        server.release = new JSONObject(good.toString()).put("sha256", good.getString("sha256").toUpperCase() + " ");
        assertEquals(good.getString("sha256"), UpdateManager.fetchLatestRelease().sha256);
        // Each row gives a field, a bad value and the expected message. The rows are a short hash,
        // a blank version name, a download URL whose host name or scheme differs from the
        // server's, a non-.apk file, and notes long enough to make the response too large.
        String[][] refusals = {
            {"sha256", "abc", "Сервер вернул неверную контрольную сумму"},
            {"versionName", " ", "Сервер вернул неверную версию"},
            {"apkUrl", good.getString("apkUrl").replace("127.0.0.1", "localhost"), "Адрес обновления не прошёл проверку"},
            {"apkUrl", good.getString("apkUrl").replace("https:", "http:"), "Адрес обновления не прошёл проверку"},
            {"apkUrl", good.getString("apkUrl").replace(".apk", ".zip"), "Сервер вернул неверный файл обновления"},
            {"notes", "x".repeat(140_000), "Ответ сервера обновлений слишком большой"},
        };
        for (String[] refusal : refusals) {
            server.release = new JSONObject(good.toString()).put(refusal[0], refusal[1]);
            // Any RuntimeException subtype matches, so only the message tells the cases apart.
            assertEquals(refusal[2], assertThrows(RuntimeException.class, UpdateManager::fetchLatestRelease).getMessage());
        }
        server.release = new JSONObject(good.toString()).put("notes", "y".repeat(3000));
        // Notes of 3000 characters are cut to 2000 instead of being refused.
        assertEquals(2000, UpdateManager.fetchLatestRelease().notes.length());
        // another port of the same host passes
        UpdateManager.validateDownloadUrl("https://127.0.0.1:1", "https://127.0.0.1:2/d/1k-1.apk");
        // A base URL path that the server does not serve produces an IllegalStateException
        // reporting the returned status code.
        System.setProperty("mitatro.update.base", server.baseUrl() + "/nothing");
        assertTrue(assertThrows(IllegalStateException.class, UpdateManager::fetchLatestRelease).getMessage().startsWith("Сервер обновлений вернул код"));
        // An http base URL is refused with the message that HTTPS is required.
        System.setProperty("mitatro.update.base", server.baseUrl().replace("https:", "http:"));
        assertEquals("Сервер обновлений должен использовать HTTPS", assertThrows(IllegalArgumentException.class, UpdateManager::fetchLatestRelease).getMessage());
    }

    @Test
    public void downloadRefusesSizeOrHashMismatch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateManager downloads = new UpdateManager(activity, 2);
        DownloadProgressListener progress = new DownloadProgressListener(activity, 0);
        JSONObject r = server.release;
        long size = r.getLong("sizeBytes");
        String sha = r.getString("sha256");
        // Declaring one byte more than the published size fails the size check.
        AppRelease wrongSize = new AppRelease(42, "0.4.37", r.getString("apkUrl"), sha, size + 1, "", false);
        assertEquals("Размер обновления не совпадает", assertThrows(IllegalStateException.class,
            () -> downloads.downloadRelease(wrongSize, progress)).getMessage());
        // Replacing every occurrence of the hash's first character with another letter changes the
        // hash. Size -1, as in the successful download below, keeps the size from causing the
        // failure.
        AppRelease wrongHash = new AppRelease(42, "0.4.37", r.getString("apkUrl"), sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), -1, "", false);
        assertEquals("Контрольная сумма обновления не совпадает", assertThrows(IllegalStateException.class,
            () -> downloads.downloadRelease(wrongHash, progress)).getMessage());
        File apk = new File(activity.getCacheDir(), "updates/1k-0.4.37.apk");
        // The failed downloads leave no file at the target path under the cache's updates folder.
        assertFalse(apk.exists());
        AppRelease unsized = new AppRelease(42, "0.4.37", r.getString("apkUrl"), sha, -1, "", false);
        // With size -1 and the right hash, the download returns that cache file at its full
        // published length.
        assertEquals(apk, downloads.downloadRelease(unsized, progress));
        assertEquals(size, apk.length());
        // The progress listener writes 100 percent into MainActivity's update button text.
        assertEquals(activity.getString(R.string.action_downloading_update, 100), activity.updateButton.getText().toString());
    }

    @Test
    public void unresolvedHostIsReachedThroughTheFallbackAddress() throws Exception {
        int port = new URL(server.baseUrl()).getPort();
        // The fallback address is the loopback address the test server listens on. That lets a
        // host under .invalid, which cannot resolve, still reach it on the server's port.
        assertEquals("127.0.0.1", BuildConfig.fallbackAddress());
        URL api = new URL("https://api.mitatro.invalid:" + port + "/v1/auth/login");
        JSONObject login = new JSONObject().put("identifier", "owner").put("password", "wrong-pass-1");
        // The wrong password makes the server answer 401, which shows the request got through the
        // fallback to the server.
        ApiException refused = assertThrows(ApiException.class,
            () -> repo.apiClient.executeRequest(api, login, null, "POST", BuildConfig.fallbackAddress()));
        assertEquals(401, refused.code);
        // only the server name itself goes to the fixed address, not a host that ends with it
        FixedAddressSocketFactory factory = new FixedAddressSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory(), api.getHost(), "127.0.0.1");
        // matchesFixedHost compares the whole host name, so a subdomain of it does not match.
        assertTrue(factory.matchesFixedHost(api.getHost()));
        assertFalse(factory.matchesFixedHost("x." + api.getHost()));
        URL latest = new URL("https://updates.mitatro.invalid:" + port + "/downloads/latest.json");
        // openFallbackConnection receives the UnknownHostException a normal lookup would raise. It
        // still fetches the release JSON with status 200.
        HttpsURLConnection connection = UpdateManager.openFallbackConnection(latest, new UnknownHostException(latest.getHost()));
        assertEquals(200, connection.getResponseCode());
        assertEquals(server.release.getString("sha256"), new JSONObject(new String(read(connection.getInputStream()), "UTF-8")).getString("sha256"));
    }
}
