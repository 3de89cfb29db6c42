/*
 * Runs on the AuthApi executor after a successful biometric prompt, using the cipher that the
 * prompt's crypto object holds. In encrypt mode it checks that the live session still equals the
 * one this task was built with, then saves it through that cipher. Otherwise it decrypts the
 * stored ciphertext, imports it as the session and asks the server to verify it. Any exception
 * discards the vault and rejects the call. After success or failure it posts a
 * BiometricStateRunnable to the main thread.
 */
package app.bridge;

import com.landavel.app.NativeBiometricAuth;

import javax.crypto.Cipher;

import org.json.JSONObject;

import androidx.biometric.BiometricPrompt;

import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import auth.CryptoHolder;
import app.session.AppSessionHelper;

/**
 * 在背景執行緒完成金鑰操作與伺服器驗證。
 */
public final class BiometricAuthTask implements Runnable {
    public final BiometricAuthCallback callback;
    public final BiometricPrompt.AuthenticationResult cryptoObject;
    public final boolean encrypt;
    public final String session;
    public final PluginCall call;

    public BiometricAuthTask(
        BiometricAuthCallback callback, BiometricPrompt.AuthenticationResult cryptoObject, boolean encrypt, String session, PluginCall call
    ) {
        this.callback = callback;
        this.cryptoObject = cryptoObject;
        this.encrypt = encrypt;
        this.session = session;
        this.call = call;
    }

    @Override
    public void run() {
        NativeBiometricAuth plugin = this.callback.plugin;
        // 0：成功，1：失敗並已回報，2：非預期錯誤
        int state;
        try {
            try {
                CryptoHolder crypto = this.cryptoObject.mCryptoObject;
                Cipher cipher = crypto == null ? null : crypto.cipher;
                // Without a cipher from the authentication nothing can be encrypted or decrypted,
                // so this is sent to the catch below like any other failure.
                if (cipher == null) throw new IllegalStateException("Missing CryptoObject");
                if (this.encrypt) {
                    String currentSession = AuthSession.exportSession();
                    // A session that differs from the one taken when this task was built is not
                    // saved; the mismatch is handled as a failure and the vault is discarded.
                    if (!this.session.equals(currentSession)) throw new IllegalStateException("Session changed");
                    AppSessionHelper.saveSession(plugin.getContext(), cipher, this.session);
                    this.call.resolve();
                } else {
                    AuthSession.importSession(AppSessionHelper.decryptCiphertext(plugin.getContext(), cipher));
                    JSONObject response = AuthApi.request(plugin.getContext(), "verify", new JSONObject(), "app_biometric");
                    // A failed verify clears the imported session but still resolves with the
                    // server's response, so the caller reads the outcome from that payload.
                    if (!response.optBoolean("success")) AuthSession.clearSession();
                    this.call.resolve(JSObject.fromJSONObject(response));
                }
                state = 0;
            } catch (Exception error) {
                // Cipher, decrypt, session-mismatch and request errors all reach here alike, and
                // the stored vault is dropped so a later attempt does not reuse it.
                NativeBiometricAuth.discardVault(plugin);
                this.call.reject("\u5b89\u5168\u767b\u5165\u8cc7\u6599\u5df2\u5931\u6548\uff0c\u8acb\u7528\u5e33\u5bc6\u767b\u5165\u5f8c\u91cd\u65b0\u555f\u7528", null, null);
                state = 1;
            }
        } catch (Throwable fatal) {
            plugin.getBridge().executeOnMainThread(new BiometricStateRunnable(this.callback, 2));
            throw fatal;
        }
        plugin.getBridge().executeOnMainThread(new BiometricStateRunnable(this.callback, state));
    }
}
