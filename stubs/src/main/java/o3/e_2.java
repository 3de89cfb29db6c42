// Stands in for Cordova's ConfigXmlParser (org.apache.cordova): reads res/xml/config.xml.
package o3;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class e_2 {
    /** Preferences read from the file. */
    public final p_2 a = new p_2();
    /** Cordova plugin entries (the app has none). */
    public final ArrayList b = new ArrayList();

    public void c(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.w("CordovaConfig", "res/xml/config.xml missing, using defaults");
            return;
        }
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "preference".equals(xml.getName())) {
                    String name = xml.getAttributeValue(null, "name");
                    String value = xml.getAttributeValue(null, "value");
                    if (name != null && value != null) {
                        a.b(name, value);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("CordovaConfig", "Unable to read config.xml, using defaults", e);
        }
    }
}
