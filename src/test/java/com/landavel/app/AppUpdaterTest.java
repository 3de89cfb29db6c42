/*
 * Robolectric tests of the AppUpdater plugin against a local HTTPS server from UpdateServer,
 * called through Page the way the web page calls it. Before each test the server starts and the
 * served APK is fetched. The package manager is then told both the archive's signer and the
 * installed app's signer. After each test the per-path handlers added with override are removed.
 * The tests cover the manifest check, download with progress and installer launch, and every
 * refusal, each of which must leave no APK in the update cache and start no activity.
 */
package com.landavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    static final String APK_PATH = "/downloads/LandaVel-Mobile.apk";
    /**
     * Paths the test has replaced, kept so removeOverrides can remove those handlers afterwards.
     */
    final List<String> overrides = new ArrayList<>();
    HttpsServer server;
    byte[] served;
    Page p;

    @Before
    public void start() throws Exception {
        server = UpdateServer.start();
        try (var in = new URL(UpdateServer.APK_URL).openStream()) {
            served = in.readAllBytes();
        }
        p = Page.start();
        hostKnows(served);
    }

    @After
    public void removeOverrides() {
        overrides.forEach(server::removeContext);
    }

    /** As the host knows them: the app's signer is the run's key, the pending archive is this APK. */
    void hostKnows(byte[] apk) throws Exception {
        // The bytes go to a temporary file so the package manager can parse them as an archive.
        File file = File.createTempFile("served", ".apk");
        Files.write(file.toPath(), apk);
        PackageManager pm = p.activity.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
        // A jar entry's certificates are only known after its bytes have been read to the end, so
        // the manifest is read fully before asking for them.
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            info.signatures = new Signature[] {new Signature(entry.getCertificates()[0].getEncoded())};
        }
        // The parsed info is registered at the pending APK path, and the installed app is given
        // the server key's certificate as signer. An APK signed with that key therefore passes the
        // signature check.
        shadowOf(pm).setPackageArchiveInfo(pending().getPath(), info);
        shadowOf(pm).getInternalMutablePackageInfo("com.landavel.app").signatures = new Signature[] {
                new Signature(UpdateServer.key(UpdateServer.KEY_STORE, "server").getCertificate().getEncoded())};
    }

    File pending() {
        return new File(p.activity.getCacheDir(), "app-updates/LandaVel-Mobile.pending.apk");
    }

    /** A handler of the run for one exact path on the same server, until the test ends. */
    void override(String path, int status, long length, byte[] body, String location) {
        // An earlier handler for the same path is removed first, because HttpServer refuses a
        // second context for one path.
        if (overrides.remove(path)) {
            server.removeContext(path);
        }
        server.createContext(path, exchange -> {
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            // With HttpExchange, length 0 means chunked with no Content-Length, -1 means no body,
            // and any other value is sent as Content-Length.
            exchange.sendResponseHeaders(status, length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        overrides.add(path);
    }

    JSONObject check(String url) throws Exception {
        // The options JSON is built by concatenation, so url must not contain a quote.
        return p.call("AppUpdater", "checkForUpdate", "{\"manifestUrl\":\"" + url + "\"}");
    }

    JSONObject download(String sha256, int versionCode) throws Exception {
        return p.call("AppUpdater", "downloadAndInstall", "{\"apkUrl\":\"" + UpdateServer.APK_URL
                + "\",\"sha256\":\"" + sha256 + "\",\"versionCode\":" + versionCode + "}");
    }

    void assertInstallerStarted() {
        Intent install = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a file-provider content URI for the final APK name, with the same URI
        // in the clip data and read permission granted.
        assertEquals("content://com.landavel.app.fileprovider/cache/app-updates/LandaVel-Mobile.apk", install.getDataString());
        assertEquals(UpdateServer.APK_TYPE, install.getType());
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void checkForUpdateGivesTheServedVersionAndRefusesOtherUrls() throws Exception {
        JSONObject update = check(UpdateServer.MANIFEST_URL).getJSONObject("data");
        assertTrue(update.getBoolean("updateAvailable"));
        // The manifest offers 49 while the installed build reports 48, so an update is available.
        assertEquals(48, update.getInt("currentVersionCode"));
        assertEquals(49, update.getInt("latestVersionCode"));
        assertEquals("3.3.0", update.getString("latestVersion"));
        assertEquals(UpdateServer.APK_URL, update.getString("apkUrl"));
        assertEquals(UpdateServer.sha256(served), update.getString("sha256"));
        assertEquals("修正已知問題", update.getJSONArray("notes").getString(1));

        // A manifest with no version field is served at the manifest path. Both it and a URL on
        // another host fail with the same generic message.
        byte[] noVersion = ("{\"apkUrl\":\"" + UpdateServer.APK_URL + "\",\"sha256\":\"" + UpdateServer.sha256(served) + "\"}").getBytes();
        override("/app-update.json", 200, noVersion.length, noVersion, null);
        for (String url : new String[] {"https://auth-server.example/app-update.json", UpdateServer.MANIFEST_URL}) {
            JSONObject reply = check(url);
            assertFalse(url, reply.getBoolean("success"));
            assertEquals("無法檢查 APP 更新", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void downloadAndInstallReportsProgressThenOpensTheInstaller() throws Exception {
        // Registers a downloadProgress listener, whose callback id is then used to pick its events
        // out of all replies.
        String listener = p.post("AppUpdater", "addListener", "{\"eventName\":\"downloadProgress\"}");
        JSONObject reply = download(UpdateServer.sha256(served), 49);
        // Without permission to install unknown apps the download still reaches 100% of the served
        // size. It then stops at permission_required and opens the settings screen for this
        // package.
        assertEquals("permission_required", reply.getJSONObject("data").getString("status"));
        JSONObject last = null;
        for (JSONObject event : p.replies()) {
            last = listener.equals(event.optString("callbackId")) ? event.getJSONObject("data") : last;
        }
        assertEquals(100, last.getInt("progress"));
        assertEquals(served.length, last.getInt("total"));
        Intent settings = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.landavel.app", settings.getDataString());

        // Granting the permission and resuming continues the held download: after pumping, the
        // installer starts and the pending file is gone.
        shadowOf(p.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        p.controller.pause().resume();
        p.pump(50);
        assertInstallerStarted();
        assertFalse(pending().exists());

        // With the permission already granted, a second download opens the installer directly.
        reply = download(UpdateServer.sha256(served), 49);
        assertEquals("installer_opened", reply.getJSONObject("data").getString("status"));
        assertInstallerStarted();
    }

    void assertRefused(String message, String sha256, int versionCode) throws Exception {
        JSONObject reply = download(sha256, versionCode);
        assertFalse(message, reply.getBoolean("success"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
        // The update cache directory must be empty or absent after every refusal.
        File[] left = pending().getParentFile().listFiles();
        assertTrue(message, left == null || left.length == 0);
        assertNull(shadowOf(p.activity).getNextStartedActivity());
    }

    @Test
    public void refusedDownloadsLeaveNoApk() throws Exception {
        String sha = UpdateServer.sha256(served);
        // The first refusals are a wrong hash, a version code equal to the installed 48, and a
        // code different from the served 49.
        assertRefused("更新檔完整性驗證失敗", "0".repeat(64), 49);
        assertRefused("更新版本號無效", sha, 48);
        assertRefused("更新檔版本號不符", sha, 50);

        // A declared length one byte over 120 MiB is refused, and so is the real APK sent chunked
        // with no declared length.
        override(APK_PATH, 200, 120L * 1024 * 1024 + 1, null, null);
        assertRefused("更新檔大小異常", sha, 49);
        override(APK_PATH, 200, 0, served, null);
        assertRefused("更新檔大小異常", sha, 49);
        // A 302 that points back to the same path loops until the updater's redirect limit is
        // reached.
        override(APK_PATH, 302, -1, null, APK_PATH);
        assertRefused("更新下載重新導向次數過多", sha, 49);

        // keytool creates a second RSA key in a temporary PKCS12 store. An APK signed with it has
        // a matching hash and version but a signer unlike the installed app's, so it is refused.
        File other = Files.createTempDirectory("other").resolve("other.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", other.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "other",
                "-keyalg", "RSA", "-dname", "CN=other").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        byte[] foreign = UpdateServer.buildApk(49, "3.3.0", UpdateServer.key(other.getPath(), "other"));
        hostKnows(foreign);
        override(APK_PATH, 200, foreign.length, foreign, null);
        assertRefused("更新檔簽章與目前 APP 不符", UpdateServer.sha256(foreign), 49);
    }
}
