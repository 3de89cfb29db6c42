/*
 * Receives the outcome of a biometric prompt for one plugin call, carrying the encrypt flag and
 * session that the background task needs. On error it calls resetBusy and resetPrompt on the
 * plugin and rejects the call. On success it calls only resetPrompt and passes the result to a
 * task on the AuthApi executor.
 */
package app.bridge;

import com.landavel.app.NativeBiometricAuth;

import androidx.biometric.BiometricPrompt;

import com.getcapacitor.PluginCall;

/**
 * 生物辨識回呼實作：將 plugin 與本次 session/encrypt/call 綁定。
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final PluginCall call;
    public final boolean encrypt;
    public final NativeBiometricAuth plugin;
    public final String session;

    public BiometricAuthCallback(NativeBiometricAuth plugin, PluginCall call, boolean encrypt, String session) {
        this.plugin = plugin;
        this.call = call;
        this.encrypt = encrypt;
        this.session = session;
    }

    @Override
    public void onAuthenticationError(CharSequence errString) {
        NativeBiometricAuth.resetBusy(this.plugin);
        NativeBiometricAuth.resetPrompt(this.plugin);
        // A null error text falls back to a fixed message, so reject always receives a non-null
        // string.
        String message = errString == null ? "\u751f\u7269\u8fa8\u8b58\u5df2\u53d6\u6d88" : errString.toString();
        this.call.reject(message, null, null);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        NativeBiometricAuth.resetPrompt(this.plugin);
        // resetBusy is not called here; the task posts it back to the main thread after its cipher
        // work and any server request.
        AuthApi.executor.execute(new BiometricAuthTask(this, result, this.encrypt, this.session, this.call));
    }
}
