// Stands in for the update server https://app-updates.example (GET /app-update.json and /downloads/LandaVel-Mobile.apk): a JDK HttpsServer on 127.0.0.2:443.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

public final class UpdateServer {
    public static final String MANIFEST_URL = "https://app-updates.example/app-update.json";
    public static final String APK_URL = "https://app-updates.example/downloads/LandaVel-Mobile.apk";
    public static final String APK_TYPE = "application/vnd.android.package-archive";
    /** The servers' key, also the key the run signs the app and its update with. */
    public static final String KEY_STORE = "stubs/test-server.p12";
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    private UpdateServer() {
    }

    /**
     * Starts the server once per JVM and returns it; a run may add a handler for a more specific
     * path and remove it again. Robolectric loads this class anew in every sandbox, so all copies
     * go through the system class loader's copy, which holds the one server.
     */
    public static HttpsServer start() throws Exception {
        Class<?> shared = ClassLoader.getSystemClassLoader().loadClass(UpdateServer.class.getName());
        if (shared != UpdateServer.class) {
            return (HttpsServer) shared.getMethod("start").invoke(null);
        }
        synchronized (UpdateServer.class) {
            if (server == null) {
                KeyStore store = load(KEY_STORE);
                Path dir = Files.createTempDirectory("app-updates");
                Files.write(dir.resolve("LandaVel-Mobile.apk"), buildApk(49, "3.3.0",
                        (KeyStore.PrivateKeyEntry) store.getEntry("server", new KeyStore.PasswordProtection(PASSWORD))));
                Files.write(dir.resolve("notes.txt"), List.of("下載更新時顯示進度", "修正已知問題"));

                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, PASSWORD);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), null, null);
                HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
                created.setHttpsConfigurator(new HttpsConfigurator(tls));
                created.createContext("/", exchange -> serve(exchange, dir));
                created.start();
                server = created;
            }
            return server;
        }
    }

    private static void serve(HttpExchange exchange, Path dir) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Path apk = dir.resolve("LandaVel-Mobile.apk");
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if ("/app-update.json".equals(path)) {
                send(exchange, 200, "application/json; charset=utf-8", manifest(apk, dir.resolve("notes.txt")));
            } else if ("/downloads/LandaVel-Mobile.apk".equals(path)) {
                send(exchange, 200, APK_TYPE, Files.readAllBytes(apk));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The update manifest of the served APK: its version (aapt reads the APK), the sha256 of its bytes, the notes. */
    private static byte[] manifest(Path apk, Path notes) throws IOException {
        Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'")
                .matcher(run("aapt", "dump", "badging", apk.toString()));
        if (!version.find()) {
            throw new IOException("no version in " + apk);
        }
        StringBuilder json = new StringBuilder("{\"versionCode\":").append(version.group(1))
                .append(",\"versionName\":").append(quote(version.group(2)))
                .append(",\"apkUrl\":").append(quote(APK_URL))
                .append(",\"sha256\":").append(quote(sha256(Files.readAllBytes(apk))))
                .append(",\"notes\":[");
        List<String> lines = Files.readAllLines(notes);
        for (int i = 0; i < lines.size(); i++) {
            json.append(i == 0 ? "" : ",").append(quote(lines.get(i)));
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore load(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** A signing key from a PKCS12 store with password changeit. */
    public static KeyStore.PrivateKeyEntry key(String keyStore, String alias) throws Exception {
        return (KeyStore.PrivateKeyEntry) load(keyStore).getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
    }

    /** A tiny APK of package com.landavel.app with that version, packaged by aapt and v1-signed with the key. */
    public static byte[] buildApk(int versionCode, String versionName, KeyStore.PrivateKeyEntry signer) throws Exception {
        Path work = Files.createTempDirectory("apk");
        Path manifest = work.resolve("AndroidManifest.xml");
        Path unsigned = work.resolve("unsigned.apk");
        try {
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.landavel.app\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionName + "\"><application/></manifest>");
            run("aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK_RES, "-F", unsigned.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned.toFile())) {
                new JarSigner.Builder(signer.getPrivateKey(), CertificateFactory.getInstance("X.509")
                        .generateCertPath(Arrays.asList(signer.getCertificateChain())))
                        .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT")
                        .build().sign(zip, out);
            }
            return out.toByteArray();
        } finally {
            Files.deleteIfExists(manifest);
            Files.deleteIfExists(unsigned);
            Files.deleteIfExists(work);
        }
    }

    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return output;
    }
}
