/*
 * Keeps a biometric-locked login session, schedules expiry reminders, reads the process name, and
 * creates saved-state handles, proxies and a component dependency check. The session path runs
 * obtainEncryptedCipher(true) then saveSession to store it, and obtainEncryptedCipher(false) then
 * decryptCiphertext to read it back; both sides share the "iv" and "ciphertext" entries in the
 * current biometric preferences. For reminders, scheduleReminders parses each service's expiry and
 * hands it to scheduleReminder, which uses the REMINDER_PREFS file to tell whether the expiry
 * changed or was already notified. For saved state, enableSavedStateHandles must run on the owner
 * before createSavedStateHandle, or the latter throws.
 */
package app.session;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleAttacher;
import androidx.lifecycle.SavedStateHandlesProvider;
import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistryOwner;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.util.IOUtils;
import com.landavel.app.ExpiryNotificationScheduler$ReminderReceiver;

import urlcheck.UrlChecker;

import com.google.firebase.components.Component;
import com.google.firebase.components.CycleDetector.ComponentNode;
import com.google.firebase.components.CycleDetector.Dep;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyCycleException;
import com.google.firebase.components.Qualified;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.lifecycle.viewmodel.InitializerViewModelFactory;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;

import notification.ExpiryChannel;

import org.json.JSONObject;

import androidx.savedstate.SavedStateRegistry;

public abstract class AppSessionHelper {
    /**
     * The only abstract member, so a concrete subclass needs to implement just this method.
     */
    public abstract Api.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Api.ApiOptions apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener);

    /**
     * Alias of the AES key in AndroidKeyStore; obtainEncryptedCipher replaces it each time it
     * encrypts.
     */
    private static final String BIOMETRIC_KEY_ALIAS = "landavel_biometric_session_v2";
    private static final String BIOMETRIC_PREFS = "landavel_biometric_v2";
    /**
     * Older preferences file; getBiometricPrefs empties it on every call.
     */
    private static final String LEGACY_BIOMETRIC_PREFS = "landavel_secure_auth";
    /**
     * Holds the current user under "user", the last expiry per reminder key, and a
     * "<key>_delivered" flag per key.
     */
    private static final String REMINDER_PREFS = "landavel_expiry_reminders";
    /**
     * Cached by getProcessName; null means not yet found, so a failed lookup is tried again on the
     * next call.
     */
    public static String processName;
    public static int processId;
    /**
     * The three keys are compared by identity, so callers must fill CreationExtras with these same
     * instances.
     */
    public static final CreationExtras.Key SAVED_STATE_REGISTRY_OWNER_KEY = new CreationExtras.Key();
    public static final CreationExtras.Key VIEW_MODEL_STORE_OWNER_KEY = new CreationExtras.Key();
    public static final CreationExtras.Key DEFAULT_ARGS_KEY = new CreationExtras.Key();
    /**
     * Parallel arrays indexed by service: index i pairs REMINDER_KEYS[i] with ACTIVE_KEYS[i] and
     * EXPIRY_KEYS[i] in the session JSON, and uses i + 1 as both alarm request code and
     * notification id.
     */
    public static final String[] REMINDER_KEYS = {"gm", "bj"};
    public static final String[] SERVICE_NAMES = {"電子輔助", "21點輔助"};
    public static final String[] ACTIVE_KEYS = {"isActivated", "bjActivated"};
    public static final String[] EXPIRY_KEYS = {"expiryDate", "bjExpiryDate"};
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final UrlChecker URL_CHECKER = new UrlChecker(3);

    public static void setSurroundingText(
            EditorInfo editorInfo,
            CharSequence charSequence,
            int selectionHead,
            int selectionEnd
    ) {
        // Extras may be null on a fresh EditorInfo, so a Bundle is created before any put.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // A SpannableStringBuilder copies the text, so later edits to the caller's text do not
        // change what the editor receives; a null text is stored as null.
        CharSequence content = charSequence != null ? new SpannableStringBuilder(charSequence) : null;
        editorInfo.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                content
        );
        // The head and end offsets are stored as given, without checking them against the text
        // length.
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    // With encrypt set, a new biometric-bound key replaces the old one and the stored session is cleared.
    public static Cipher obtainEncryptedCipher(Context context, boolean encrypt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        // The AndroidKeyStore must be loaded with a null parameter before entries can be read or
        // deleted.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (encrypt) {
            // Clearing the stored IV and ciphertext first matters because the old ciphertext can
            // no longer be decrypted once the old key is deleted.
            clearBiometricStore(context);
            ks.deleteEntry(BIOMETRIC_KEY_ALIAS);
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // 256-bit AES in GCM without padding, usable for both directions, and every use needs
            // user authentication.
            KeyGenParameterSpec.Builder specb = new KeyGenParameterSpec.Builder(BIOMETRIC_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true);
            // From API 30 a timeout of 0 with strong biometrics means each cipher operation needs
            // its own biometric check; older releases get the same per-use rule through a validity
            // duration of -1.
            if (Build.VERSION.SDK_INT >= 30) {
                specb.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                specb.setUserAuthenticationValidityDurationSeconds(-1);
            }
            if (Build.VERSION.SDK_INT >= 24) {
                // Enrolling a new fingerprint or face makes the key permanently unusable, so the
                // stored session then cannot be read.
                specb.setInvalidatedByBiometricEnrollment(true);
            }
            gen.init(specb.build());
            gen.generateKey();
        }
        // A key that was never generated, or was removed, yields null here and the caller is told
        // to sign in again.
        SecretKey key = (SecretKey) ks.getKey(BIOMETRIC_KEY_ALIAS, null);
        if (key == null) {
            throw new IllegalStateException("Please sign in again");
        }
        Cipher session = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) {
            // No IV is passed, so the cipher creates a random one; saveSession later reads it back
            // with getIV.
            session.init(Cipher.ENCRYPT_MODE, key);
        } else {
            byte[] iv = Base64.decode(getBiometricPrefs(context).getString("iv", ""), Base64.NO_WRAP);
            // Decryption must reuse the IV saved by saveSession, with the same 128-bit GCM tag
            // length.
            session.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        }
        return session;
    }

    // Clears the legacy store before handing out the current one.
    public static SharedPreferences getBiometricPrefs(Context context) {
        // apply writes the clear in the background, so the legacy file may still hold data briefly
        // after this returns.
        context.getSharedPreferences(LEGACY_BIOMETRIC_PREFS, 0).edit().clear().apply();
        return context.getSharedPreferences(BIOMETRIC_PREFS, 0);
    }

    public static String decryptCiphertext(Context context, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        // The cipher must come from obtainEncryptedCipher(false); a key or IV that does not match
        // the stored data makes doFinal throw because the GCM tag check fails.
        byte[] encrypted = Base64.decode(getBiometricPrefs(context).getString("ciphertext", ""), Base64.NO_WRAP);
        byte[] plain = cipher.doFinal(encrypted);
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static void saveSession(Context context, Cipher cipher, String sessionJson) throws BadPaddingException, IllegalBlockSizeException {
        // The cipher must be in encrypt mode from obtainEncryptedCipher(true), and normally
        // already authorized by a biometric prompt.
        byte[] encrypted = cipher.doFinal(sessionJson.getBytes(StandardCharsets.UTF_8));
        // Both values are Base64 without line breaks, matching how obtainEncryptedCipher and
        // decryptCiphertext decode them; commit is synchronous so a failed write is reported here
        // and not lost.
        boolean stored = getBiometricPrefs(context).edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit();
        if (!stored) {
            throw new IllegalStateException("Unable to save session");
        }
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        compat.NotificationChannels.ensure();
        NotificationChannel channel = ExpiryChannel.newChannel();
        ExpiryChannel.describe(channel);
        // Calling this again with an existing channel id does not create a duplicate, so it can
        // run before each round of scheduling.
        notificationManager.createNotificationChannel(channel);
    }

    public static void scheduleReminders(Context context, JSONObject session) {
        // Logged-out sessions and sessions without a username leave existing reminders untouched.
        if (!session.optBoolean("isLoggedIn")) {
            return;
        }
        String username = session.optString("username", "");
        if (username.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(REMINDER_PREFS, 0);
        // A different user than the one last stored cancels every pending reminder and clears the
        // reminder state first, so one account's alarms never carry over to the next.
        if (!username.equals(prefs.getString("user", ""))) {
            cancelReminders(context);
            prefs.edit().putString("user", username).apply();
        }
        createNotificationChannel(context);
        for (int i = 0; i < REMINDER_KEYS.length; i++) {
            // Stays 0 when the service is inactive or no pattern matches; scheduleReminder then
            // cancels any earlier alarm and schedules nothing.
            long expiryMillis = 0L;
            if (session.optBoolean(ACTIVE_KEYS[i])) {
                String expiryDate = session.optString(EXPIRY_KEYS[i], "");
                if (expiryDate != null && !expiryDate.isEmpty()) {
                    // Tried in order and the first match wins: the first four accept a zone offset
                    // in the text, while the last two have no offset and are read as Asia/Taipei
                    // time.
                    String[] patterns = {
                            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                            "yyyy-MM-dd'T'HH:mm:ssXXX",
                            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                            "yyyy-MM-dd'T'HH:mm:ssX",
                            "yyyy-MM-dd HH:mm:ss",
                            "yyyy-MM-dd'T'HH:mm:ss"
                    };
                    for (String pattern : patterns) {
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                            // Strict parsing rejects out-of-range fields such as month 13 instead
                            // of rolling them over, so a bad value falls through to the next
                            // pattern.
                            formatter.setLenient(false);
                            formatter.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                            Date date = formatter.parse(expiryDate);
                            if (date != null) {
                                expiryMillis = date.getTime();
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Runs for every index, even with 0, so that deactivating a service cancels its
            // reminder.
            scheduleReminder(context, prefs, i, expiryMillis);
        }
    }

    public static void scheduleReminder(Context context, SharedPreferences prefs, int i, long expiryMillis) {
        String key = REMINDER_KEYS[i];
        // A changed expiry, including a change to 0, cancels the old alarm, resets the delivered
        // flag and removes any shown notification for this service.
        if (expiryMillis != prefs.getLong(key, 0L)) {
            // PendingIntent matching ignores extras, so an intent built with 0 still matches the
            // alarm scheduled with the real expiry under the same request code.
            PendingIntent removeIntent = buildReminderIntent(context, i, 0L);
            AlarmManager removeAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (removeAlarmManager != null) {
                removeAlarmManager.cancel(removeIntent);
            }
            // Cancelling the PendingIntent itself makes the next getBroadcast create a new one
            // instead of reusing the old.
            removeIntent.cancel();
            prefs.edit()
                    .putLong(key, expiryMillis)
                    .putBoolean(key + "_delivered", false)
                    .apply();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(i + 1);
            }
        }
        // Past expiries and reminders already marked delivered schedule nothing.
        if (expiryMillis <= System.currentTimeMillis() || prefs.getBoolean(key + "_delivered", false)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // One day before expiry, but never sooner than five seconds from now.
        long desiredReminder = expiryMillis - TimeUnit.DAYS.toMillis(1);
        // Example: with expiry 36 hours away the alarm fires 12 hours from now; with expiry 10
        // hours away the day-before time is already past, so it fires in 5,000 ms.
        long when = Math.max(System.currentTimeMillis() + 5_000, desiredReminder);
        PendingIntent broadcast = buildReminderIntent(context, i, expiryMillis);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and setAndAllowWhileIdle lets the
        // alarm fire during Doze, though the system may delay it.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, broadcast);
    }

    public static void cancelReminders(Context context) {
        for (int i = 0; i < REMINDER_KEYS.length; i++) {
            // The expiry extra is irrelevant to matching, so 0 finds the alarm whatever expiry it
            // was scheduled with.
            PendingIntent broadcast = buildReminderIntent(context, i, 0L);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(broadcast);
            }
            broadcast.cancel();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(i + 1);
            }
        }
        // Clearing the whole file also drops "user", so the next scheduleReminders treats any
        // username as a new user.
        context.getSharedPreferences(REMINDER_PREFS, 0).edit().clear().apply();
    }

    public static PendingIntent buildReminderIntent(Context context, int index, long expiryMillis) {
        // The key and expiry extras let the receiver know which service and which expiry the alarm
        // belongs to.
        Intent intent = new Intent(context, ExpiryNotificationScheduler$ReminderReceiver.class);
        intent.putExtra("key", REMINDER_KEYS[index]);
        intent.putExtra("expiry", expiryMillis);
        // Request code index + 1 keeps the two services' PendingIntents apart; FLAG_UPDATE_CURRENT
        // swaps in the new extras, and FLAG_IMMUTABLE meets the mutability flag that API 31 and
        // later require.
        return PendingIntent.getBroadcast(
                context,
                index + 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void clearBiometricStore(Context context) {
        // Goes through getBiometricPrefs, so the legacy file is emptied too; apply makes the clear
        // asynchronous.
        getBiometricPrefs(context).edit().clear().apply();
    }

    public static String getProcessName() {
        // The name is looked up once and cached; only a null result leads to another lookup on a
        // later call.
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
            } else {
                // The pid is cached too, and a positive pid is needed to build the /proc path.
                if (processId == 0) {
                    processId = android.os.Process.myPid();
                }
                String cmdline = null;
                if (processId > 0) {
                    BufferedReader reader = null;
                    try {
                        String path = "/proc/" + processId + "/cmdline";
                        // Disk reads are allowed only while the file is opened, and the earlier
                        // thread policy is restored even if opening fails.
                        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
                        try {
                            reader = new BufferedReader(new FileReader(path));
                        } finally {
                            StrictMode.setThreadPolicy(policy);
                        }
                        String line = reader.readLine();
                        java.util.Objects.requireNonNull(line);
                        // cmdline separates arguments with NUL bytes, and trim removes those at
                        // the end along with whitespace.
                        cmdline = line.trim();
                    } catch (IOException ignored) {
                    } finally {
                        // An IOException leaves cmdline null, so processName stays null; the
                        // reader is closed quietly either way, including when it was never opened.
                        IOUtils.closeQuietly(reader);
                    }
                }
                processName = cmdline;
            }
        }
        return processName;
    }

    public static <K> Object createProxy(Class<K> proxyClass, InvocationHandler invocationHandler) {
        // A null handler gives null instead of a proxy.
        if (invocationHandler == null) {
            return null;
        }
        ClassLoader classLoader = AppSessionHelper.class.getClassLoader();
        // Proxy.newProxyInstance accepts only interfaces, so proxyClass must be an interface type
        // visible to this class's loader.
        Class<?>[] interfacesToProxy = {proxyClass};
        Object proxy = Proxy.newProxyInstance(classLoader, interfacesToProxy, invocationHandler);
        return proxyClass.cast(proxy);
    }

    public static final SavedStateHandle createSavedStateHandle(CreationExtras extras) {
        // The registry owner, the store owner and the view-model key are required; default args
        // are optional and may be null.
        SavedStateRegistryOwner registryOwner = (SavedStateRegistryOwner) extras.a(SAVED_STATE_REGISTRY_OWNER_KEY);
        if (registryOwner == null) {
            throw new IllegalArgumentException("CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`");
        }
        ViewModelStoreOwner store = (ViewModelStoreOwner) extras.a(VIEW_MODEL_STORE_OWNER_KEY);
        if (store == null) {
            throw new IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`");
        }
        Bundle defaults = (Bundle) extras.a(DEFAULT_ARGS_KEY);
        String key = (String) extras.a(CreationExtras.Key.VIEW_MODEL_KEY);
        if (key == null) {
            throw new IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_KEY`");
        }
        // The object reached through registryOwner.b().b() must be the SavedStateHandlesProvider
        // registered by enableSavedStateHandles.
        SavedStateRegistry.SavedStateProvider registeredProvider = registryOwner.b().b();
        SavedStateHandlesProvider provider = registeredProvider instanceof SavedStateHandlesProvider
                ? (SavedStateHandlesProvider) registeredProvider
                : null;
        if (provider == null) {
            throw new IllegalStateException("enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call");
        }
        // Handles are cached per view-model key in the shared SavedStateHandlesVM, so a second
        // request with the same key returns the same handle.
        LinkedHashMap handles = savedStateHandlesViewModel(store).d;
        SavedStateHandle handle = (SavedStateHandle) handles.get(key);
        if (handle == null) {
            Class[] acceptableClasses = SavedStateHandle.f;
            // Restore the saved state once, on first use.
            if (!provider.b) {
                provider.c = provider.a.a("androidx.lifecycle.internal.SavedStateHandlesProvider");
                provider.b = true;
                provider.d.a();
            }
            Bundle restored = provider.c;
            // Each key's saved bundle is taken out once, so only the first handle made for that
            // key after a restore receives the old state.
            Bundle restoredState = restored != null ? restored.getBundle(key) : null;
            if (provider.c != null) {
                provider.c.remove(key);
            }
            // When every saved entry has been handed out, the restored bundle is dropped.
            if (provider.c != null && provider.c.isEmpty()) {
                provider.c = null;
            }
            // Restored values come first and defaults fill in; with neither, the handle starts
            // empty.
            handle = SavedStateHandle.createHandle(restoredState, defaults);
            handles.put(key, handle);
        }
        return handle;
    }

    public static final SavedStateHandlesVM savedStateHandlesViewModel(ViewModelStoreOwner viewModelStoreOwner) {
        java.util.Objects.requireNonNull(viewModelStoreOwner, "<this>");
        ArrayList arrayList = new ArrayList();
        // A factory with a single initializer can build only SavedStateHandlesVM.
        arrayList.add(new ViewModelInitializer(SavedStateHandlesVM.class));
        ViewModelInitializer[] initializerArr = (ViewModelInitializer[]) arrayList.toArray(new ViewModelInitializer[0]);
        InitializerViewModelFactory factory = new InitializerViewModelFactory(Arrays.copyOf(initializerArr, initializerArr.length));
        ViewModelStore store = viewModelStoreOwner.e();
        // Owners with a default factory provide their own CreationExtras; others use EMPTY.
        CreationExtras extras = viewModelStoreOwner instanceof HasDefaultViewModelProviderFactory
                ? ((HasDefaultViewModelProviderFactory) viewModelStoreOwner).a()
                : CreationExtras.EMPTY;
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        // The fixed key makes every call on the same store return the same SavedStateHandlesVM
        // instance.
        return (SavedStateHandlesVM) provider.get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM.class);
    }

    public static final void enableSavedStateHandles(SavedStateRegistryOwner owner) {
        java.util.Objects.requireNonNull(owner, "<this>");
        // Registration is allowed only while the lifecycle is INITIALIZED or CREATED, before the
        // registry restores state; any later state throws.
        Lifecycle.State s = owner.h().r;
        if (!(s == Lifecycle.State.INITIALIZED || s == Lifecycle.State.CREATED)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // A second call finds a provider already registered and does nothing, so no second
        // attacher is added.
        if (owner.b().b() == null) {
            SavedStateHandlesProvider savedStateHandlesProvider = new SavedStateHandlesProvider(owner.b(), (ViewModelStoreOwner) owner);
            owner.b().d("androidx.lifecycle.internal.SavedStateHandlesProvider", savedStateHandlesProvider);
            // The SavedStateHandleAttacher is added to the owner's lifecycle through owner.h().a,
            // with the provider it works with.
            owner.h().a(new SavedStateHandleAttacher(savedStateHandlesProvider));
        }
    }

    // Links every component to the components it depends on and throws if they form a cycle.
    public static void sortComponents(ArrayList list) {
        // Maps each provided Dep to the nodes that provide it; a node is made for each component,
        // even one that provides nothing.
        HashMap<Dep, Set<ComponentNode>> hashMap = new HashMap<>(list.size());
        for (Object item : list) {
            Component component = (Component) item;
            ComponentNode node = new ComponentNode(component);
            Iterator<Qualified> provides = component.b.iterator();
            while (provides.hasNext()) {
                Qualified provided = provides.next();
                // When component.e is nonzero the Dep is flagged as a set, and several nodes may
                // share it; otherwise a second provider of the same Dep throws.
                boolean isSet = component.e != 0;
                Dep providedKey = new Dep(provided, isSet);
                if (!hashMap.containsKey(providedKey)) {
                    hashMap.put(providedKey, new HashSet<>());
                }
                Set<ComponentNode> set = hashMap.get(providedKey);
                if (set.isEmpty() || isSet) {
                    set.add(node);
                } else {
                    throw new IllegalArgumentException(String.format("Multiple components provide %s.", provided));
                }
            }
        }
        for (Set<ComponentNode> set : hashMap.values()) {
            for (ComponentNode node : set) {
                Iterator<Dependency> it = node.a.c.iterator();
                while (it.hasNext()) {
                    Dependency dependency = it.next();
                    // Only dependencies whose c field is 0 are linked; the rest add no edge and
                    // cannot be part of a cycle.
                    if (dependency.c == 0) {
                        // A b value of 2 looks up the set form of the Dep, so it matches only
                        // providers that registered it as a set.
                        boolean z = dependency.b == 2;
                        Set<ComponentNode> providers = hashMap.get(new Dep(dependency.a, z));
                        if (providers != null) {
                            for (ComponentNode provider : providers) {
                                // Each node's b set gains its providers, and each provider's c set
                                // gains the node.
                                node.b.add(provider);
                                provider.c.add(node);
                            }
                        }
                    }
                }
            }
        }
        // Gathers the nodes from the map, so only nodes listed under some provided Dep take part
        // in the count below.
        HashSet<ComponentNode> hashSet = new HashSet<>();
        Iterator<Set<ComponentNode>> iterator = hashMap.values().iterator();
        while (iterator.hasNext()) {
            hashSet.addAll(iterator.next());
        }
        HashSet<ComponentNode> hashSet2 = new HashSet<>();
        Iterator<ComponentNode> it2 = hashSet.iterator();
        while (it2.hasNext()) {
            ComponentNode node = it2.next();
            // The pass starts from nodes whose c set is empty.
            if (node.c.isEmpty()) {
                hashSet2.add(node);
            }
        }
        int i = 0;
        // Kahn-style pass: each node taken is counted and removed from the c sets of the nodes in
        // its b set, and a node whose c set empties joins the queue.
        while (!hashSet2.isEmpty()) {
            ComponentNode node = hashSet2.iterator().next();
            hashSet2.remove(node);
            i++;
            Iterator<ComponentNode> it3 = ((Set<ComponentNode>) node.b).iterator();
            while (it3.hasNext()) {
                ComponentNode dependent = it3.next();
                dependent.c.remove(node);
                if (dependent.c.isEmpty()) {
                    hashSet2.add(dependent);
                }
            }
        }
        // Processing as many nodes as there are components means no cycle was found.
        if (i == list.size()) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        Iterator<ComponentNode> it4 = hashSet.iterator();
        while (it4.hasNext()) {
            ComponentNode node = it4.next();
            // Nodes still linked in both directions are reported as the cycle members in the
            // exception.
            if (!node.c.isEmpty() && !node.b.isEmpty()) {
                arrayList.add(node.a);
            }
        }
        throw new DependencyCycleException(arrayList);
    }
}
