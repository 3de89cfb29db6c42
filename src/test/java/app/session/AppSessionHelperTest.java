/*
 * Robolectric tests for AppSessionHelper: editor surrounding-text extras, process-name caching,
 * proxy creation, saved-state handle creation, and dependency sorting of Firebase components with
 * cycle and duplicate detection. Owner is a minimal object serving as both registry owner and view
 * model store owner. The saved-state test drives it through creation extras and swaps its store to
 * start a new view model scope.
 */
package app.session;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandlesProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyCycleException;
import com.google.firebase.components.Qualified;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionHelperTest {

    /**
     * The restored bundle goes straight into the SavedStateRegistry. store is not final so a test
     * can replace it.
     */
    static final class Owner implements SavedStateRegistryOwner, ViewModelStoreOwner {
        final SavedStateRegistry registry;
        final Lifecycle lifecycle = new Lifecycle();
        ViewModelStore store = new ViewModelStore();

        Owner(Bundle restored) {
            registry = new SavedStateRegistry(restored);
        }

        public SavedStateRegistry b() {
            return registry;
        }

        public Lifecycle h() {
            return lifecycle;
        }

        public ViewModelStore e() {
            return store;
        }
    }

    @Test
    public void platformHelpers() throws Exception {
        EditorInfo info = new EditorInfo();
        // The text and selection bounds are stored in EditorInfo extras under the androidx
        // EditorInfoCompat key names, so the compat library can read them back.
        AppSessionHelper.setSurroundingText(info, "hello", 1, 3);
        String prefix = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_";
        assertEquals("hello", info.extras.getCharSequence(prefix + "SURROUNDING_TEXT").toString());
        assertEquals(1, info.extras.getInt(prefix + "SELECTION_HEAD"));
        assertEquals(3, info.extras.getInt(prefix + "SELECTION_END"));

        // Clearing the cached field makes getProcessName resolve the name again and store it back
        // into processName.
        AppSessionHelper.processName = null;
        assertEquals("com.landavel.app", AppSessionHelper.getProcessName());
        assertEquals("com.landavel.app", AppSessionHelper.processName);

        boolean[] ran = new boolean[1];
        // The handler records in ran whether the invoked method is run. A null handler gives null
        // instead of a proxy.
        Runnable proxy = (Runnable) AppSessionHelper.createProxy(Runnable.class, (p, m, args) -> ran[0] = m.getName().equals("run"));
        proxy.run();
        assertTrue(ran[0]);
        assertNull(AppSessionHelper.createProxy(Runnable.class, null));
    }

    @Test
    public void savedStateHandles() {
        // The restored state holds x=5 for key k1 under the provider's registry key, while the
        // default args hold x=9, so the source of each handle's value can be told apart.
        Bundle x = new Bundle();
        x.putInt("x", 5);
        Bundle saved = new Bundle();
        saved.putBundle("k1", x);
        Bundle restored = new Bundle();
        restored.putBundle("androidx.lifecycle.internal.SavedStateHandlesProvider", saved);
        Owner owner = new Owner(restored);
        Bundle defaults = new Bundle();
        defaults.putInt("x", 9);
        CreationExtras extras = new CreationExtras();
        extras.b(AppSessionHelper.SAVED_STATE_REGISTRY_OWNER_KEY, owner);
        extras.b(AppSessionHelper.VIEW_MODEL_STORE_OWNER_KEY, owner);
        extras.b(AppSessionHelper.DEFAULT_ARGS_KEY, defaults);
        extras.b(CreationExtras.Key.VIEW_MODEL_KEY, "k1");

        // Creating a handle before enableSavedStateHandles has been called throws
        // IllegalStateException. Enabling the same owner twice is accepted.
        assertThrows(IllegalStateException.class, () -> AppSessionHelper.createSavedStateHandle(extras));
        AppSessionHelper.enableSavedStateHandles(owner);
        AppSessionHelper.enableSavedStateHandles(owner);
        // The first handle for k1 takes x=5 from restored state and is kept, so a second call
        // returns the same object.
        SavedStateHandle handle = AppSessionHelper.createSavedStateHandle(extras);
        assertEquals(5, handle.get("x"));
        assertSame(handle, AppSessionHelper.createSavedStateHandle(extras));
        // With a new view model store the handle is built again, and x now comes from the default
        // args as 9 instead of the restored 5.
        owner.store = new ViewModelStore();
        assertEquals(9, AppSessionHelper.createSavedStateHandle(extras).get("x"));

        // After lifecycle.b is given STARTED, enabling throws IllegalArgumentException. An owner
        // that is enabled first and then given CREATED ends with the provider's b set to true.
        Owner started = new Owner(null);
        started.lifecycle.b(Lifecycle.State.STARTED);
        assertThrows(IllegalArgumentException.class, () -> AppSessionHelper.enableSavedStateHandles(started));
        Owner fresh = new Owner(null);
        AppSessionHelper.enableSavedStateHandles(fresh);
        fresh.lifecycle.b(Lifecycle.State.CREATED);
        assertTrue(((SavedStateHandlesProvider) fresh.registry.b()).b);
    }

    /**
     * Builds a component that provides one class, needs the given dependencies and has the given
     * type int.
     */
    private static Component component(Class<?> provides, int type, Dependency... needs) {
        return new Component(Set.of(new Qualified(provides)), new HashSet<>(Arrays.asList(needs)), type);
    }

    private static void sort(Component... components) {
        AppSessionHelper.sortComponents(new ArrayList<>(Arrays.asList(components)));
    }

    @Test
    public void componentGraph() {
        Qualified runnable = new Qualified(Runnable.class);
        Qualified comparable = new Qualified(Comparable.class);
        // a provides Runnable and needs Comparable, b provides Comparable and needs Runnable, and
        // c only needs Runnable. The reported cycle therefore holds a and b but not c.
        Component a = component(Runnable.class, 0, new Dependency(comparable, 1, 0));
        Component b = component(Comparable.class, 0, new Dependency(runnable, 1, 0));
        Component c = component(String.class, 0, new Dependency(runnable, 1, 0));
        DependencyCycleException cycle = assertThrows(DependencyCycleException.class, () -> sort(a, b, c));
        assertEquals(Set.of(a, b), new HashSet<>(cycle.componentsInCycle));
        // Sorting c and a alone succeeds even though nothing provides Comparable.
        sort(c, a);
        // With the third Dependency argument of the Comparable component's need set to 1 instead
        // of 0, the same three-node graph sorts without a cycle error.
        sort(a, component(Comparable.class, 0, new Dependency(runnable, 1, 1)), c);
        // Two type-0 components providing Runnable are refused with a message naming the class,
        // while two type-1 components providing Runnable are accepted.
        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class,
                () -> sort(a, component(Runnable.class, 0)));
        assertEquals("Multiple components provide java.lang.Runnable.", twice.getMessage());
        sort(component(Runnable.class, 1), component(Runnable.class, 1));
    }
}
