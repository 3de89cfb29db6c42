package host;

import android.app.Application;

import standin.AndroidHttpsHandler;
import standin.AndroidKeyStoreProvider;
import standin.AuthServer;

/**
 * The tests' application: at every start it installs the AndroidKeyStore stand-in afresh (Android
 * classes differ per Robolectric sandbox) with no keys, gives https the Android-like handling of
 * 4xx bodies, and starts the auth-server stand-in once per JVM, emptied for each test.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        AndroidHttpsHandler.install();
        AuthServer.start();
        // Clearing after start empties whatever an earlier test left on the one shared server.
        AuthServer.clear();
    }
}
