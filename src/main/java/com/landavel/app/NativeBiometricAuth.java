/*
 * Capacitor plugin that gates login with a biometric prompt. storeSession and authenticate both go
 * through prompt, which runs on the UI thread. prompt checks busy, device support and either a
 * session to store or an existing ciphertext. It then obtains a cipher from AppSessionHelper and
 * shows a BiometricPrompt whose results go to BiometricAuthCallback. The busy flag and
 * activePrompt are shared state, and the static helpers let code outside the instance reset them
 * and clear the store. lockSession runs on AuthApi.executor, while status and clearSession only
 * read or clear the biometric store.
 */
package com.landavel.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.biometric.BiometricFragment;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.os.HandlerExecutor;
import androidx.fragment.app.FragmentManager;

import app.bridge.AuthSession;
import app.bridge.AuthApi;
import app.bridge.BiometricAuthCallback;
import app.bridge.SupportUtils;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import app.session.AppSessionHelper;

@CapacitorPlugin(name = "NativeBiometricAuth")
public class NativeBiometricAuth extends Plugin {

    /**
     * Set when a prompt is shown. handleOnDestroy cancels it while it is set, and resetPrompt
     * clears it.
     */
    private BiometricPrompt activePrompt;

    /**
     * Blocks a second prompt while one is open. It is set after the cipher is obtained and cleared
     * on failure or through resetBusy.
     */
    private boolean busy;

    /**
     * True only when canAuthenticate with authenticator mask 15 returns 0. The prompt below
     * requests the same mask 15, so this check matches what the prompt will ask for.
     */
    private boolean available() {
        Context context = getContext();
        return new BiometricManager(new BiometricManager.DefaultInjector(context, 0)).canAuthenticate(15) == 0;
    }

    /**
     * The whole body runs inside runOnUiThread, so busy is checked and set and the prompt is built
     * on the UI thread.
     */
    private void prompt(PluginCall call, boolean store) {
        getActivity().runOnUiThread(() -> {

            String token = null;

            // A second call while a prompt is open is rejected rather than stacking prompts.
            if (this.busy) {
                call.reject("生物辨識正在進行中", null, null);
                return;
            }

            // The session is only read when storing.
            if (store) {
                token = AuthSession.exportSession();
            }

            try {

                // Checks run in order: device support, then a session to store when enabling, then
                // existing ciphertext when unlocking. Each failure rejects without touching busy.
                if (!available()) {
                    call.reject("此裝置未設定支援安全金鑰的指紋或臉部辨識", null, null);
                    return;
                }

                if (store && token == null) {
                    call.reject("請先登入會員", null, null);
                    return;
                }

                if (!store && !AppSessionHelper.getBiometricPrefs(getContext()).contains("ciphertext")) {
                    call.reject("請先登入並啟用生物辨識", null, null);
                    return;
                }

                // Obtained before busy is set, so an exception here is caught below, where busy is
                // reset and the store is cleared.
                Cipher cipher = AppSessionHelper.obtainEncryptedCipher(getContext(), store);
                this.busy = true;

                // Main-thread executor for the prompt callbacks.
                Context context = getContext();
                Executor executor;
                // getMainExecutor exists from API 28; older versions wrap a Handler on the main
                // looper to run callbacks on the same thread.
                if (Build.VERSION.SDK_INT >= 28) {
                    executor = context.getMainExecutor();
                } else {
                    Looper mainLooper = context.getMainLooper();
                    executor = new HandlerExecutor(new Handler(mainLooper));
                }

                BiometricAuthCallback callback = new BiometricAuthCallback(this, call, store, token);
                this.activePrompt = new BiometricPrompt(getActivity(), executor, callback);
                BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder();
                info.mTitle = store ? "啟用快速登入" : "登入 Lumora";
                info.mSubtitle = "使用官網會員資料安全登入";
                info.mAllowedAuthenticators = 15;
                info.mNegativeButtonText = "取消";
                this.activePrompt.authenticate(info.build(), new auth.CryptoHolder(cipher));

            } catch (Exception e) {

                // Any exception from cipher or prompt setup resets busy and wipes the stored
                // biometric data, so quick login must be enabled again after a password login.
                this.busy = false;
                clearVaultSafely();
                call.reject("安全金鑰無法使用，請用帳密登入後重新啟用", null, null);

            }
        });
    }

    /**
     * The persistent session is cleared first; if that fails, the call is rejected and the
     * in-memory session is left intact. Reminder cleanup errors are only logged, and the call
     * still resolves.
     */
    private void lockActiveSession(PluginCall call) {

		if (!SupportUtils.clearPersistentSession(getContext())) {
			call.reject("無法清除登入資料，請稍後再試", null, null);
			return;
		}

		AuthSession.clearSession();

		try {
			AppSessionHelper.cancelReminders(getContext());
		} catch (RuntimeException e) {
			Log.w("LumoraAuth", "Reminder cleanup failed: " + e.getClass().getSimpleName());
		}

        call.resolve();

    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        try {
            // Only RuntimeException is turned into a rejection; other throwables propagate.
            AppSessionHelper.clearBiometricStore(getContext());
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("無法清除快速登入設定，請稍後再試", null, null);
        }
    }

    @Override
    public void handleOnDestroy() {
        // Cancels a prompt that is still showing.
        BiometricPrompt activePrompt = this.activePrompt;
        if (activePrompt != null) {
            // The BiometricFragment is found by tag through the prompt's client fragment manager;
            // if either is missing, only an error is logged.
            FragmentManager fragmentManager = activePrompt.mClientFragmentManager;
            if (fragmentManager == null) {
                Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            } else {
                BiometricFragment fragment = (BiometricFragment) fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
                if (fragment != null) {
                    fragment.cancelAuthentication(3);
                } else {
                    Log.e("BiometricPromptCompat", "Unable to cancel authentication. BiometricFragment not found.");
                }
            }
        }
        // Runs whether or not a prompt was cancelled.
        super.handleOnDestroy();
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Always resolves; a RuntimeException while checking reports both available and hasSession
        // as false.
        com.getcapacitor.JSObject result = new com.getcapacitor.JSObject();
        try {
            result.put("available", available());
            // hasSession means a ciphertext entry exists in the biometric preferences, the same
            // test prompt uses before unlocking.
            result.put("hasSession", AppSessionHelper.getBiometricPrefs(getContext()).contains("ciphertext"));
        } catch (RuntimeException e) {
            Log.w("LumoraAuth", "Biometric status failed: " + e.getClass().getSimpleName());
            result.put("available", false);
            result.put("hasSession", false);
        }
        call.resolve(result);
    }

    private void clearVaultSafely() {
        try {
            AppSessionHelper.clearBiometricStore(getContext());
        } catch (RuntimeException e) {
            // Only the exception's class name is logged, and the failure is swallowed so the
            // caller's own rejection still goes out.
            Log.w("LumoraAuth", "Biometric cleanup failed: " + e.getClass().getSimpleName());
        }
    }

    public static void resetPrompt(NativeBiometricAuth auth) {
        // Drops the reference only; a prompt still showing is not cancelled by this.
        auth.activePrompt = null;
    }

    public static void resetBusy(NativeBiometricAuth auth) {
        auth.busy = false;
    }

    public static void discardVault(NativeBiometricAuth auth) {
        auth.clearVaultSafely();
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        prompt(call, false);
    }

    @PluginMethod
    public void lockSession(PluginCall call) {
            // lockActiveSession runs on AuthApi.executor rather than the calling thread and
            // resolves or rejects the call from there.
            AuthApi.executor.execute(() -> lockActiveSession(call));
    }

    @PluginMethod
    public void storeSession(PluginCall call) {
        prompt(call, true);
    }
}
