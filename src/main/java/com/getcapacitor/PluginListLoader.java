// The bridge's plugin-list loader: reads assets/capacitor.plugins.json.
package com.getcapacitor;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Reads the classes named in capacitor.plugins.json through the AssetManager held in arg.
 */
public class PluginListLoader {
    private final int kind;
    private final Object arg;

    /** kind 17: arg is the AssetManager holding the plugin list. */
    public PluginListLoader(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    /** The classes listed as [{classpath}]; any failure throws and adds nothing. */
    public ArrayList<Class> loadPluginClasses() throws PluginLoadException {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = ((AssetManager) arg).open("capacitor.plugins.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The asset must be a top-level JSON array of objects, each with a "classpath" string,
            // decoded as UTF-8.
            JSONArray list = new JSONArray(out.toString(StandardCharsets.UTF_8));
            ArrayList<Class> classes = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                // Class.forName loads and initializes each class; one unknown name fails the whole
                // load, so no partial list is returned.
                classes.add(Class.forName(list.getJSONObject(i).getString("classpath")));
            }
            return classes;
        } catch (Exception e) {
            // IO, JSON, cast and class lookup failures are all wrapped the same way, with the
            // cause attached.
            throw new PluginLoadException("Could not load the plugin list", e);
        }
    }
}
