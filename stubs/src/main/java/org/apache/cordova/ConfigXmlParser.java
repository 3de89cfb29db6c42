// Stands in for Cordova's ConfigXmlParser: reads res/xml/config.xml.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ConfigXmlParser {
    /** Preferences read from the file. */
    public final CordovaPreferences prefs = new CordovaPreferences();
    /** Cordova plugin entries (the app has none). */
    public final ArrayList pluginEntries = new ArrayList();

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.w("CordovaConfig", "res/xml/config.xml missing, using defaults");
            return;
        }
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Only preference tags are read. Cordova's parser also collects feature entries,
                // the content src and other tags, so pluginEntries stays empty.
                if (event == XmlPullParser.START_TAG && "preference".equals(xml.getName())) {
                    String name = xml.getAttributeValue(null, "name");
                    String value = xml.getAttributeValue(null, "value");
                    if (name != null && value != null) {
                        prefs.set(name, value);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("CordovaConfig", "Unable to read config.xml, using defaults", e);
        }
    }
}
