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

import j2.c_2;
import j2.l_2;
import j2.m_2;
import j2.u_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionHelperTest {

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
        AppSessionHelper.setSurroundingText(info, "hello", 1, 3);
        String prefix = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_";
        assertEquals("hello", info.extras.getCharSequence(prefix + "SURROUNDING_TEXT").toString());
        assertEquals(1, info.extras.getInt(prefix + "SELECTION_HEAD"));
        assertEquals(3, info.extras.getInt(prefix + "SELECTION_END"));

        AppSessionHelper.processName = null;
        assertEquals("com.landavel.app", AppSessionHelper.getProcessName());
        assertEquals("com.landavel.app", AppSessionHelper.processName);

        boolean[] ran = new boolean[1];
        Runnable proxy = (Runnable) AppSessionHelper.createProxy(Runnable.class, (p, m, args) -> ran[0] = m.getName().equals("run"));
        proxy.run();
        assertTrue(ran[0]);
        assertNull(AppSessionHelper.createProxy(Runnable.class, null));
    }

    @Test
    public void savedStateHandles() {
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

        assertThrows(IllegalStateException.class, () -> AppSessionHelper.createSavedStateHandle2(extras));
        AppSessionHelper.enableSavedStateHandles2(owner);
        AppSessionHelper.enableSavedStateHandles2(owner);
        SavedStateHandle handle = AppSessionHelper.createSavedStateHandle2(extras);
        assertEquals(5, handle.get("x"));
        assertSame(handle, AppSessionHelper.createSavedStateHandle2(extras));
        owner.store = new ViewModelStore();
        assertEquals(9, AppSessionHelper.createSavedStateHandle2(extras).get("x"));

        Owner started = new Owner(null);
        started.lifecycle.b(Lifecycle.State.STARTED);
        assertThrows(IllegalArgumentException.class, () -> AppSessionHelper.enableSavedStateHandles2(started));
        Owner fresh = new Owner(null);
        AppSessionHelper.enableSavedStateHandles2(fresh);
        fresh.lifecycle.b(Lifecycle.State.CREATED);
        assertTrue(((SavedStateHandlesProvider) fresh.registry.b()).b);
    }

    private static c_2 component(Class<?> provides, int type, l_2... needs) {
        return new c_2(Set.of(new u_2(provides)), new HashSet<>(Arrays.asList(needs)), type);
    }

    private static void sort(c_2... components) {
        AppSessionHelper.sortComponents(new ArrayList<>(Arrays.asList(components)));
    }

    @Test
    public void componentGraph() {
        u_2 runnable = new u_2(Runnable.class);
        u_2 comparable = new u_2(Comparable.class);
        c_2 a = component(Runnable.class, 0, new l_2(comparable, 1, 0));
        c_2 b = component(Comparable.class, 0, new l_2(runnable, 1, 0));
        c_2 c = component(String.class, 0, new l_2(runnable, 1, 0));
        m_2 cycle = assertThrows(m_2.class, () -> sort(a, b, c));
        assertEquals(Set.of(a, b), new HashSet<>(cycle.a));
        sort(c, a);
        sort(a, component(Comparable.class, 0, new l_2(runnable, 1, 1)), c);
        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class,
                () -> sort(a, component(Runnable.class, 0)));
        assertEquals("Multiple components provide java.lang.Runnable.", twice.getMessage());
        sort(component(Runnable.class, 1), component(Runnable.class, 1));
    }
}
