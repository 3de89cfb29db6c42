/*
 * Robolectric tests that pin the exact outputs of SupportUtils helpers: path parsing and copying,
 * font family XML and base64 certificate arrays, tooltips, crypto-object wrapping, colour parsing,
 * flushing a themed drawable cache, and parcel field writers. Each test calls the helpers directly
 * and compares returned values or encoded bytes, so any change in output format fails here.
 * Resources come from the Robolectric application, so the test XML and array resources must exist
 * in the app's resources.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.view.View;

import auth.CryptoHolder;
import com.landavel.app.R;
import compat.FontRequest;
import fonts.FontFamilyEntries;
import fonts.FontFamilyFiles;
import fonts.FontFileEntry;
import graphics.PathSegment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportUtilsTest {
    /**
     * Flattens the segments into each type letter followed by its bracketed params, so M with
     * {1,2} gives "M[1.0, 2.0]" and a whole parse compares as one string.
     */
    private static String text(PathSegment[] segments) {
        StringBuilder sb = new StringBuilder();
        for (PathSegment s : segments) {
            sb.append(s.type).append(Arrays.toString(s.params));
        }
        return sb.toString();
    }

    @Test
    public void pathData() {
        // Numbers may be separated by a comma or by a minus sign alone: "L3-4" yields 3 and -4,
        // and z carries no params.
        assertEquals("M[1.0, 2.0]L[3.0, -4.0]z[]", text(SupportUtils.parsePathData("M1,2L3-4z")));
        // A second decimal point starts a new number, so ".5.5" gives 0.5 then 0.5. A minus right
        // after an exponent belongs to that exponent, so "1e-5-2" gives 1.0E-5 and then -2.
        assertEquals("M[0.5, 0.5]L[1.0E-5, -2.0]", text(SupportUtils.parsePathData("M0.5.5L1e-5-2")));
        RectF bounds = new RectF();
        SupportUtils.createPath("M1,2L3,4z").computeBounds(bounds, true);
        assertEquals(new RectF(1, 2, 3, 4), bounds);
        // When createPath fails to parse, here an M with only one coordinate, it throws with
        // "Error in parsing" plus the whole input. A null string returns null instead of throwing.
        RuntimeException e = assertThrows(RuntimeException.class, () -> SupportUtils.createPath("M1"));
        assertEquals("Error in parsing M1", e.getMessage());
        assertNull(SupportUtils.createPath(null));
        // parsePathData uses a different message, in lower case and quoting only the failing
        // segment: here "L1e,2", whose exponent marker has no digits.
        assertEquals("error in parsing \"L1e,2\"",
                assertThrows(RuntimeException.class, () -> SupportUtils.parsePathData("M0,0L1e,2")).getMessage());
        PathSegment[] a = SupportUtils.parsePathData("M1,2L3,4");
        // M,L against M,L counts as compatible despite different numbers, while M,L against M,z
        // does not.
        assertTrue(SupportUtils.pathsAreCompatible(a, SupportUtils.parsePathData("M5,6L7,8")));
        assertFalse(SupportUtils.pathsAreCompatible(a, SupportUtils.parsePathData("M1,2z")));
        // copySegments copies the param arrays too, so writing 9 into the copy leaves the original
        // at 1.
        PathSegment[] copy = SupportUtils.copySegments(a);
        copy[0].params[0] = 9;
        assertEquals(1f, a[0].params[0], 0f);
        // copyFloats truncates or zero-pads to the requested length, and a negative length throws
        // IllegalArgumentException.
        assertArrayEquals(new float[] {1, 2}, SupportUtils.copyFloats(new float[] {1, 2, 3}, 2), 0f);
        assertArrayEquals(new float[] {1, 2, 0, 0}, SupportUtils.copyFloats(new float[] {1, 2}, 4), 0f);
        assertThrows(IllegalArgumentException.class, () -> SupportUtils.copyFloats(new float[0], -1));
    }

    @Test
    public void fontFamilies() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // A provider-backed family XML is read into FontFamilyFiles. Its request carries
        // authority, package and query, and the family also holds the fetch strategy and timeout
        // in milliseconds.
        FontFamilyFiles provider = (FontFamilyFiles) SupportUtils.readFontFamily(res.getXml(R.xml.test_font_provider), res);
        FontRequest request = provider.request;
        assertEquals("com.example.fonts|com.example|name=Serif", request.providerAuthority + "|"
                + request.providerPackage + "|" + request.query);
        assertEquals(1, provider.fetchStrategy);
        assertEquals(2500, provider.timeoutMs);
        // Certificates come back as a list of sets of byte arrays, indexed by set and then by
        // entry; there are two sets here.
        assertEquals(2, request.certificates.size());
        assertArrayEquals(new byte[] {1, 2, 3}, request.certificates.get(0).get(0));
        assertArrayEquals(new byte[] {6}, request.certificates.get(1).get(1));

        // A files-based family XML yields one FontFileEntry per font, each with its own weight,
        // italic flag, variation settings, ttc index and resource id.
        FontFileEntry[] fonts = ((FontFamilyEntries) SupportUtils.readFontFamily(res.getXml(R.xml.test_font_files), res)).entries;
        assertEquals(2, fonts.length);
        assertEquals("300 true 'wght' 300", fonts[0].weight + " " + fonts[0].italic + " " + fonts[0].variationSettings);
        assertEquals("700 false 2", fonts[1].weight + " " + fonts[1].italic + " " + fonts[1].ttcIndex);
        assertEquals(R.xml.test_font_provider, fonts[1].resourceId);

        // Resource id 0 gives an empty list rather than an error.
        assertEquals(1, SupportUtils.loadBase64Arrays(res, R.array.test_font_cert_b).size());
        assertEquals(0, SupportUtils.loadBase64Arrays(res, 0).size());
    }

    @Test
    public void viewAndCryptoHelpers() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        SupportUtils.setTooltipText(view, "hi");
        assertEquals("hi", view.getTooltipText());
        // An empty string clears the tooltip to null rather than setting empty text.
        SupportUtils.setTooltipText(view, "");
        assertNull(view.getTooltipText());

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        Signature signature = Signature.getInstance("SHA256withRSA");
        Mac mac = Mac.getInstance("HmacSHA256");
        // toCryptoObject wraps whichever cipher, signature or mac the CryptoHolder carries,
        // keeping the same instance. A holder with a null cipher, or a null holder, gives null.
        assertSame(cipher, SupportUtils.toCryptoObject(new CryptoHolder(cipher)).getCipher());
        assertSame(signature, SupportUtils.toCryptoObject(new CryptoHolder(signature)).getSignature());
        assertSame(mac, SupportUtils.toCryptoObject(new CryptoHolder(mac)).getMac());
        assertNull(SupportUtils.toCryptoObject(new CryptoHolder((Cipher) null)));
        assertNull(SupportUtils.toCryptoObject(null));

        // Eight hex digits are read as RRGGBBAA and reordered to ARGB, so "11223344" becomes
        // 0x44112233. "#" with six digits gets alpha 0xFF, and three digits are rejected.
        assertEquals(0x44112233, SupportUtils.parseColorSpec("11223344"));
        assertEquals(0xFF112233, SupportUtils.parseColorSpec("#112233"));
        assertThrows(IllegalArgumentException.class, () -> SupportUtils.parseColorSpec("123"));

        // Reflection builds a platform DrawableCache and puts one entry in its inherited
        // mUnthemedEntries array, so the test can show that flushThemedCache empties it.
        Constructor<?> ctor = Class.forName("android.content.res.DrawableCache").getDeclaredConstructor();
        ctor.setAccessible(true);
        Object cache = ctor.newInstance();
        Field entries = Class.forName("android.content.res.ThemedResourceCache").getDeclaredField("mUnthemedEntries");
        entries.setAccessible(true);
        LongSparseArray<Object> array = new LongSparseArray<>();
        array.put(1L, "entry");
        entries.set(cache, array);
        SupportUtils.flushThemedCache(cache);
        assertEquals(0, array.size());
    }

    @Test
    public void parcelWriters() {
        Parcel p = Parcel.obtain();
        SupportUtils.writeInt(p, 2, 7);
        SupportUtils.writeString(p, 3, "abc");
        int end = p.dataPosition();
        // A null string writes nothing, not even a header, so the data position does not move.
        SupportUtils.writeString(p, 4, null);
        assertEquals(end, p.dataPosition());
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        SupportUtils.writeBundle(p, 5, bundle);
        SupportUtils.writeParcelableArray(p, 6, new Parcelable[] {new Point(1, 2), null}, 0);
        end = p.dataPosition();

        p.setDataPosition(0);
        // The parcel is read back by hand to pin the wire format. Each field begins with a header
        // whose low 16 bits hold the field id and whose high 16 bits hold a small size, so int
        // field 2 of 4 bytes is 0x00040002.
        assertEquals(0x00040002, p.readInt());
        assertEquals(7, p.readInt());
        // For a string the high half is 0xFFFF and the size follows as its own int: 12 bytes for
        // the parcel form of "abc".
        assertEquals(0xFFFF0003, p.readInt());
        assertEquals(12, p.readInt());
        assertEquals("abc", p.readString());
        // The bundle and parcelable-array fields also use the long header. Each is skipped by
        // reading its size and jumping past it, and landing exactly at end shows every recorded
        // size is right.
        for (int id : new int[] {5, 6}) {
            int header = p.readInt();
            assertEquals(id, header & 0xFFFF);
            int size = p.readInt();
            p.setDataPosition(p.dataPosition() + size);
        }
        assertEquals(end, p.dataPosition());
        p.recycle();
    }
}
