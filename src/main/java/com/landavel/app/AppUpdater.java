/*
 * Lets the web layer check a JSON manifest for a newer app build, then download, verify and hand
 * that APK to the Android installer. Each plugin call is queued onto one background thread, and
 * every call is settled on the UI thread. Every network URL, including each redirect target, must
 * be HTTPS on one fixed host and one exact path. The APK must match the manifest's SHA-256, carry
 * this app's package name and a higher version code, and have the same signing certificates as the
 * running app. When the user must first allow installs from this app, the verified file waits in
 * pendingInstallFile, and the installer opens on the next resume.
 */
package com.landavel.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdater extends Plugin {
    /**
     * requireTrustedUrl accepts only this host, compared ignoring case, and only with the https
     * scheme.
     */
    private static final String TRUSTED_HOST = "app-updates.example";
    private static final int NETWORK_TIMEOUT_MS = 15000;
    /**
     * Manifest cap of 131072 bytes, checked against the declared Content-Length and again against
     * the bytes actually read.
     */
    private static final long MAX_MANIFEST_BYTES = 128 * 1024;
    /**
     * APK cap of 125829120 bytes; the L suffix makes the product a long.
     */
    private static final long MAX_APK_BYTES = 120L * 1024 * 1024;
    /**
     * URL.getPath excludes the query string, so only the path part has to match these values
     * exactly.
     */
    private static final String MANIFEST_PATH = "/app-update.json";
    private static final String APK_PATH = "/downloads/LandaVel-Mobile.apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Version code of the running build; an update is offered or accepted only when its code is
     * strictly greater, so manifest code 49 gives updateAvailable true and 48 gives false.
     */
    private static final int CURRENT_VERSION_CODE = 48;
    private static final String CURRENT_VERSION_NAME = "3.2.7";

    /**
     * One worker thread, so checks and downloads never overlap and run in the order they were
     * called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Verified APK waiting to be installed; written on the worker thread and read on the UI
     * thread, hence volatile.
     */
    private volatile File pendingInstallFile;
    /**
     * Set when the unknown-sources settings screen was opened, so handleOnResume knows to retry
     * the installer once permission is granted.
     */
    private volatile boolean waitingForInstallPermission;

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // Arguments are read on the calling thread before the hand-off; a missing value stays null
        // and is rejected by requireTrustedUrl.
        String manifestUrl = call.getString("manifestUrl", null);
        executor.execute(() -> checkForUpdateInBackground(call, manifestUrl));
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String apkUrl = call.getString("apkUrl", null);
        String sha256 = call.getString("sha256", null);
        // getInt yields null when the key is absent, and the background step rejects null.
        Integer versionCode = call.getInt("versionCode");
        executor.execute(() -> downloadAndInstallInBackground(call, apkUrl, sha256, versionCode));
    }

    private void checkForUpdateInBackground(PluginCall call, String manifestUrl) {
        try {
            URL url = requireTrustedUrl(manifestUrl, MANIFEST_PATH);
            JSONObject manifest = readJson(url);
            // A missing or non-numeric versionCode becomes 0, which the check below rejects.
            int latestVersionCode = manifest.optInt("versionCode", 0);
            String latestVersionName = manifest.optString("versionName", "").trim();
            String apkUrl = manifest.optString("apkUrl", "").trim();
            String sha256 = manifest.optString("sha256", "").trim().toLowerCase(Locale.ROOT);

            // The APK URL and hash are validated here so that a bad manifest fails the check
            // itself, not a later download.
            requireTrustedUrl(apkUrl, APK_PATH);
            requireSha256(sha256);
            if (latestVersionCode <= 0 || latestVersionName.isEmpty()) {
                throw new IllegalArgumentException("更新資料缺少版本資訊");
            }

            JSObject result = new JSObject();
            // The result carries the manifest data even when no update is available, letting the
            // caller show both versions.
            result.put(
                    "updateAvailable",
                    latestVersionCode > CURRENT_VERSION_CODE
            );
            result.put("currentVersion", CURRENT_VERSION_NAME);
            result.put("currentVersionCode", CURRENT_VERSION_CODE);
            result.put("latestVersion", latestVersionName);
            result.put("latestVersionCode", latestVersionCode);
            result.put("apkUrl", apkUrl);
            result.put("sha256", sha256);
            // Missing notes become an empty array; present notes are copied into a JSArray by
            // reparsing their JSON text.
            JSONArray noteArray = manifest.optJSONArray("notes");
            result.put("notes", noteArray == null ? new JSArray() : new JSArray(noteArray.toString()));
            resolveOnMainThread(call, result);
        } catch (Exception e) {
            // Any failure, including a SecurityException from URL validation, rejects the call
            // with one generic message.
            rejectOnMainThread(call, "無法檢查 APP 更新", e);
        }
    }

    private void downloadAndInstallInBackground(
            PluginCall call,
            String apkUrl,
            String sha256,
            Integer versionCode
    ) {
        // Declared outside the try so the catch block can delete a partial or rejected download.
        File temporary = null;
        try {
            URL url = requireTrustedUrl(apkUrl, APK_PATH);
            String expectedSha256 = requireSha256(sha256);
            // The requested code must exceed the built-in one; verifyDownloadedPackage later
            // checks that the APK itself carries exactly this code.
            if (versionCode == null || versionCode <= CURRENT_VERSION_CODE) {
                throw new IllegalArgumentException("更新版本號無效");
            }

            File directory = new File(getContext().getCacheDir(), "app-updates");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("無法建立更新暫存目錄");
            }

            temporary = new File(directory, "LandaVel-Mobile.pending.apk");
            File apk = new File(directory, "LandaVel-Mobile.apk");
            // Leftovers from an earlier attempt are removed first, so a failed run never leaves an
            // older APK under the final name.
            deleteQuietly(temporary);
            deleteQuietly(apk);

            // The hash is computed while streaming and compared with the normalized lowercase hex
            // from requireSha256.
            String actualSha256 = downloadApk(url, temporary);
            if (!expectedSha256.equals(actualSha256)) {
                throw new SecurityException("更新檔完整性驗證失敗");
            }
            // The archive is inspected while it still has its temporary name, so a failed check
            // leaves only the temporary file, which the catch block deletes.
            verifyDownloadedPackage(temporary, versionCode);

            // If renameTo fails, the file is copied instead and the temporary copy removed.
            if (!temporary.renameTo(apk)) {
                copyFile(temporary, apk);
                deleteQuietly(temporary);
            }
            // Published before the installer opens, because handleOnResume also reads this field
            // after the permission detour.
            pendingInstallFile = apk;

            // Activities are started on the UI thread, and the call is resolved or rejected there.
            getActivity().runOnUiThread(() -> {
                    openInstallerOrPermissionAndResolve(call);
            });
        } catch (Exception e) {
            deleteQuietly(temporary);
            // The exception's own message is passed to the caller, with a generic text when it has
            // none.
            rejectOnMainThread(call, e.getMessage() == null ? "APP 更新失敗" : e.getMessage(), e);
        }
    }

    private void openInstallerOrPermissionAndResolve(PluginCall call) {
        try {
            call.resolve(openInstallerOrPermission());
        } catch (Exception e) {
            call.reject("無法開啟 Android 安裝畫面", null, e);
        }
    }

    private String downloadApk(URL url, File destination) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = openTrustedConnection(url, APK_PATH);
        try {
            // A positive Content-Length is required, so a response without that header, which
            // reports -1, is rejected before any bytes are read.
            long contentLength = connection.getContentLengthLong();
            if (contentLength <= 0 || contentLength > MAX_APK_BYTES) {
                throw new IllegalArgumentException("更新檔大小異常");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0;
            int lastReportedProgress = -1;
            try (
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))
            ) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    // The cap is also checked against the bytes actually read, in case more arrive
                    // than the header declared.
                    if (downloaded > MAX_APK_BYTES) {
                        throw new IllegalArgumentException("更新檔超過大小限制");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Whole percent of the declared length, for example 16 MiB of 64 MiB gives 25;
                    // Math.min holds it at 100 if extra bytes arrive. An event is sent only when
                    // the value changes, so at most 101 are sent from the loop.
                    int progress = (int) Math.min(100, downloaded * 100 / contentLength);
                    if (progress != lastReportedProgress) {
                        lastReportedProgress = progress;
                        notifyDownloadProgress(progress, downloaded, contentLength);
                    }
                }
                output.flush();
            }
            // A final 100 event is always sent, even if the loop already reported 100, so
            // listeners see completion with the declared total.
            notifyDownloadProgress(100, contentLength, contentLength);
            // Lowercase hex, in the same form that requireSha256 produces.
            return toHex(digest.digest());
        } finally {
            connection.disconnect();
        }
    }

    private void notifyDownloadProgress(int progress, long downloadedBytes, long totalBytes) {
        JSObject data = new JSObject();
        data.put("progress", progress);
        data.put("downloaded", downloadedBytes);
        data.put("total", totalBytes);
        // Emitted from the worker thread to JS listeners registered for downloadProgress.
        notifyListeners("downloadProgress", data);
    }

    private JSObject openInstallerOrPermission() {
        JSObject result = new JSObject();
        // Without install permission, the per-app settings screen opens and the call resolves with
        // permission_required; the installer then opens from handleOnResume.
        if (!canRequestPackageInstalls()) {
            waitingForInstallPermission = true;
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            getActivity().startActivity(settings);
            result.put("status", "permission_required");
            return result;
        }

        openInstaller();
        result.put("status", "installer_opened");
        return result;
    }

    private void openInstaller() {
        File apkFile = pendingInstallFile;
        // Throws if nothing was verified in this session or the cached file has since disappeared.
        if (apkFile == null || !apkFile.isFile()) {
            throw new IllegalStateException("找不到已下載的更新檔");
        }

        // The installer receives a content URI rather than a file path; the authority is the
        // package name plus .fileprovider.
        Uri apkUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apkFile
        );
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, APK_MIME_TYPE);
        // ClipData together with the read flag lets the URI permission grant reach the installer
        // activity.
        install.setClipData(ClipData.newRawUri("LandaVel update", apkUri));
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(install);
        // The flag is cleared only after startActivity returns without throwing.
        waitingForInstallPermission = false;
    }

    /**
     * Used on the resume path, where no plugin call remains to reject, so any failure is dropped.
     */
    private void openInstallerSilently() {
        try {
            openInstaller();
        } catch (Exception ignored) {
            // 無法開啟安裝器時略過，不中斷 APP 恢復流程。
        }
    }

    private void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Fallback for a failed rename; the target is overwritten if it exists.
     */
    private void copyFile(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    private void verifyDownloadedPackage(File apkFile, int expectedVersionCode)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager packageManager = getContext().getPackageManager();
        // On API 28 and later both signing flags are requested, so signingInfo and the legacy
        // signatures array can both be filled.
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;

        // getPackageArchiveInfo returns null for a file it cannot parse, and the check below
        // rejects that.
        PackageInfo apkInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), signatureFlags);
        PackageInfo currentInfo = packageManager.getPackageInfo(getContext().getPackageName(), signatureFlags);
        if (apkInfo == null || !getContext().getPackageName().equals(apkInfo.packageName)) {
            throw new SecurityException("更新檔套件名稱不符");
        }

        long apkVersionCode = getVersionCode(apkInfo);
        // The APK's code must equal the requested code and also exceed the built-in code.
        if (apkVersionCode != expectedVersionCode || apkVersionCode <= CURRENT_VERSION_CODE) {
            throw new SecurityException("更新檔版本號不符");
        }

        // Both sides are reduced to sets of SHA-256 certificate digests, and the sets must be
        // equal, not merely overlap.
        Set<String> apkSignatures = signatureDigests(apkInfo, "更新檔");
        Set<String> currentSignatures = signatureDigests(currentInfo, "目前 APP");
        if (!apkSignatures.equals(currentSignatures)) {
            throw new SecurityException("更新檔簽章與目前 APP 不符");
        }
    }

    private long getVersionCode(PackageInfo packageInfo) {
        // Long version code on API 28 and later, the int field before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    @SuppressWarnings("deprecation")
    private Set<String> signatureDigests(PackageInfo packageInfo, String label)
            throws NoSuchAlgorithmException {
        Signature[] signatures = null;
        // With several signers the current signer set is used; otherwise the certificate history
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signingInfo.getSigningCertificateHistory();
            }
        }
        // Falls back to the legacy signatures array when signingInfo gives nothing.
        if (signatures == null || signatures.length == 0) {
            signatures = packageInfo.signatures;
        }

        Set<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                // A new digest instance per certificate, so no state carries over between entries.
                result.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        }
        // An empty set means nothing could be compared, so verification fails instead of two empty
        // sets counting as a match.
        if (result.isEmpty()) {
            throw new SecurityException("無法驗證" + label + "簽章");
        }
        return result;
    }

    /**
     * Background work never touches the call directly; both outcomes are posted to the UI thread.
     */
    private void resolveOnMainThread(PluginCall call, JSObject result) {
        getActivity().runOnUiThread(() -> {
                    resolveCall(call, result);
        });
    }

    private void rejectOnMainThread(PluginCall call, String message, Exception error) {
        getActivity().runOnUiThread(() -> {
                    rejectCall(call, message, error);
        });
    }

    private static void resolveCall(PluginCall call, JSObject result) {
        call.resolve(result);
    }

    private static void rejectCall(PluginCall call, String message, Exception error) {
        call.reject(message, null, error);
    }

    private JSONObject readJson(URL url) throws IOException, JSONException {
        HttpURLConnection connection = openTrustedConnection(url, MANIFEST_PATH);
        try {
            // getContentLength returns -1 when the length is unknown, so only an oversized
            // declared length is rejected here, and the loop enforces the cap.
            long contentLength = connection.getContentLength();
            if (contentLength > MAX_MANIFEST_BYTES) {
                throw new IllegalArgumentException("更新資料過大");
            }

            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                long downloaded = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    if (downloaded > MAX_MANIFEST_BYTES) {
                        throw new IllegalArgumentException("更新資料過大");
                    }
                    output.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8, and text that is not a JSON object throws
                // JSONException.
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection openTrustedConnection(URL url, String expectedPath) throws IOException {
        URL currentUrl = requireTrustedUrl(url.toString(), expectedPath);
        // At most four requests: the first plus three redirects; a fourth redirect ends the loop
        // and throws below.
        for (int redirect = 0; redirect <= 3; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are followed by hand so each target can be checked by requireTrustedUrl.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(
                    "Accept",
                    expectedPath.endsWith(".json") ? "application/json" : APK_MIME_TYPE
            );
            connection.setRequestProperty("User-Agent", "LandaVel-Android/" + CURRENT_VERSION_NAME);

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) {
                    throw new IllegalStateException("更新下載重新導向無效");
                }
                // Location is resolved against the current URL, so a relative redirect works but
                // must still land on the same host and path.
                URL redirected = new URL(currentUrl, location);
                currentUrl = requireTrustedUrl(redirected.toString(), expectedPath);
                continue;
            }
            // Any other status, including 304, fails after the connection is closed.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IllegalStateException("更新伺服器回應 " + status);
            }
            return connection;
        }
        throw new IllegalStateException("更新下載重新導向次數過多");
    }

    private URL requireTrustedUrl(String value, String expectedPath) throws MalformedURLException {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("更新網址不可為空");
        }
        URL url = new URL(value.trim());
        // Scheme, host and path must all match; any one mismatch rejects the URL.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !TRUSTED_HOST.equalsIgnoreCase(url.getHost())
                || !expectedPath.equals(url.getPath())) {
            throw new SecurityException("更新網址未通過安全驗證");
        }
        return url;
    }

    private String requireSha256(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // After trimming and lowercasing, exactly 64 hex digits are required.
        if (!normalized.matches("^[a-f0-9]{64}$")) {
            throw new IllegalArgumentException("更新檔雜湊格式無效");
        }
        return normalized;
    }

    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // For a byte, %02x adds 256 to negative values, so -1 prints as ff, and each byte
            // gives exactly two digits.
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    private boolean canRequestPackageInstalls() {
        // Before Android 8 there is no per-app install permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // The retry needs all three conditions; clearing the flag first stops repeated resumes
        // from reopening the installer.
        if (waitingForInstallPermission && pendingInstallFile != null && canRequestPackageInstalls()) {
            waitingForInstallPermission = false;
            getActivity().runOnUiThread(this::openInstallerSilently);
        }
    }

    @Override
    public void handleOnDestroy() {
        // shutdownNow interrupts a running check or download when the plugin is destroyed.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
