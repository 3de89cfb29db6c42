/*
 * Static helpers for several separate jobs: keeping a session string encrypted under an
 * AndroidKeyStore AES-GCM key in SharedPreferences, parsing path data into PathSegment arrays and
 * Path objects, reading font-family XML resources, writing sized fields into a Parcel, setting
 * tooltips across API levels, wrapping crypto objects for BiometricPrompt, flushing a themed
 * resource cache by reflection, and parsing hex colors. The Parcel field writers bracket each
 * payload with beginObjectHeader and finishObjectHeader, which must be called as a pair. Each
 * themed-cache reflection lookup is attempted once, with its result and a flag kept in static
 * fields.
 */
package app.bridge;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Path;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.identity.IdentityCredential;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import auth.CryptoHolder;

import compat.FontRequest;
import compat.TooltipApi26;
import compat.TooltipPopup;

import fonts.FontFamilyEntries;
import fonts.FontFamilyFiles;
import fonts.FontFileEntry;
import fonts.FontResult;
import fonts.ResourceTypeReader;

import graphics.PathSegment;

import res.ResourceCacheFlusher;

import styleable.FontFamilyStyleable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SupportUtils {

    /**
     * Name of the preferences file that holds the iv and ciphertext entries. The identical string
     * also serves as the key alias.
     */
    private static final String PERSISTENT_SESSION_PREFERENCES = "landavel_persistent_session_v1";

    /**
     * KeyStore alias of the AES key. Its UTF-8 bytes are also bound as GCM associated data, so
     * decrypting needs the same bytes.
     */
    private static final String PERSISTENT_SESSION_KEY = "landavel_persistent_session_v1";

    public static Field cacheField;
    public static boolean cacheFieldFetched;
    /**
     * Class found by flushThemedCache, or null if the lookup failed. themedCacheClassFetched keeps
     * the lookup from running again.
     */
    public static Class themedCacheNameTemplate;
    public static boolean themedCacheClassFetched;
    /**
     * Reflective handle on mUnthemedEntries. themedCacheFlag records that the lookup ran, whether
     * or not it succeeded.
     */
    public static Field unthemedCacheField;
    public static boolean themedCacheFlag;
    public static Field extraCacheField;
    public static boolean extraCacheFieldFetched;

    /**
     * Removes both the stored preferences and the key. Because it is static synchronized, like
     * saveEncryptedSession, the two share one lock and cannot interleave. It returns true when key
     * deletion completes; otherwise it returns whether the preference clear was committed.
     */
    public static synchronized boolean clearPersistentSession(Context context) {
        boolean preferencesCleared = false;
        try {
            preferencesCleared = context.getSharedPreferences(PERSISTENT_SESSION_PREFERENCES, 0).edit().clear().commit();
        } catch (RuntimeException ignored) {
            // Retain the KeyStore cleanup attempt below.
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(PERSISTENT_SESSION_KEY);
            // A completed key deletion reports success even if the preference clear failed or
            // threw.
            return true;
        } catch (Exception unused) {
            return preferencesCleared;
        }
    }

    /**
     * Splits the string at each command letter and parses the numbers after each letter into one
     * PathSegment. Null input gives null, and an empty string gives an empty array. Example:
     * "M1,2L3-4" gives M with [1,2] and L with [3,-4], because the minus sign ends 3 and begins
     * -4.
     */
    public static PathSegment[] parsePathData(String str) {
        if (str == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        int start = 0;
        int end;
        // Starting one past start steps over the command letter that opens the current segment, so
        // the inner scan stops at the next letter.
        for (end = 1; end < str.length(); end++) {
            // Advance to the next command letter; 'e' and 'E' belong to exponents.
            for (; end < str.length(); end++) {
                char charAt = str.charAt(end);
                // (c-'Z')*(c-'A') <= 0 holds exactly when c lies from 'A' to 'Z'. The second
                // product does the same for lowercase.
                if (((charAt - 'Z') * (charAt - 'A') <= 0 || (charAt - 'z') * (charAt - 'a') <= 0) && charAt != 'e'
                        && charAt != 'E') {
                    break;
                }
            }
            // A span that is only whitespace produces no segment.
            String substring = str.substring(start, end).trim();
            if (substring.length() > 0) {
                float[] vals;
                // Close commands take no numbers.
                if (substring.charAt(0) == 'z' || substring.charAt(0) == 'Z') {
                    vals = new float[0];
                } else {
                    try {
                        // A segment cannot hold more numbers than characters, so its length bounds
                        // the count. copyFloats trims the array to the numbers actually read.
                        float[] parsed = new float[substring.length()];
                        int length = substring.length();
                        int count = 0;
                        int numberEnd;
                        // Index 1 skips the command letter. Each pass reads one number from
                        // numberStart up to numberEnd.
                        for (int numberStart = 1; numberStart < length; numberStart = numberEnd) {
                            boolean separatorStartsNext = false;
                            boolean seenDot = false;
                            boolean numberEnded = false;
                            boolean afterExponent = false;
                            for (numberEnd = numberStart; numberEnd < substring.length(); numberEnd++) {
                                char current = substring.charAt(numberEnd);
                                if (current != ' ') {
                                    if (current == 'E' || current == 'e') {
                                        afterExponent = true;
                                    } else {
                                        switch (current) {
                                            case ',':
                                                numberEnded = true;
                                                break;
                                            case '-':
                                                // A minus sign not following an exponent starts the next number.
                                                if (numberEnd != numberStart && !afterExponent) {
                                                    separatorStartsNext = true;
                                                    numberEnded = true;
                                                }
                                                break;
                                            case '.':
                                                // A second dot starts the next number.
                                                if (!seenDot) {
                                                    seenDot = true;
                                                    break;
                                                }
                                                separatorStartsNext = true;
                                                numberEnded = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        afterExponent = false;
                                    }
                                } else {
                                    // A space ends the number and is consumed like a comma.
                                    numberEnded = true;
                                    afterExponent = false;
                                }
                                if (numberEnded) {
                                    break;
                                }
                            }
                            // Empty spans, such as a second separator in a row, are skipped rather
                            // than parsed.
                            if (numberStart < numberEnd) {
                                parsed[count] = Float.parseFloat(substring.substring(numberStart, numberEnd));
                                count++;
                            }
                            // A comma or space is stepped over, but a minus sign or a second dot
                            // is kept because it begins the next number. Example: "1.5.5" reads
                            // 1.5 and then .5.
                            if (!separatorStartsNext) {
                                numberEnd++;
                            }
                        }
                        vals = copyFloats(parsed, count);
                    } catch (NumberFormatException e) {
                        // The failure is rethrown with the segment text that could not be parsed.
                        throw new RuntimeException("error in parsing \"" + substring + "\"", e);
                    }
                }
                char charAt = substring.charAt(0);
                arrayList.add(new PathSegment(charAt, vals));
            }
            start = end;
        }
        // The outer increment steps past a single command letter at the very end, so it is added
        // here. Example: "M1Z" splits off "M1", then start is 2 and end is 3, and Z is added with
        // no numbers. A one-character string such as "Z" takes the same path.
        if (end - start == 1 && start < str.length()) {
            char charAt = str.charAt(start);
            float[] vals = new float[0];
            arrayList.add(new PathSegment(charAt, vals));
        }
        PathSegment[] pathSegmentArr = new PathSegment[arrayList.size()];
        return (PathSegment[]) arrayList.toArray(pathSegmentArr);
    }

    /**
     * Skips to the first start tag, which must be font-family. When provider authority, package
     * and query are all present, the children are skipped and a FontFamilyFiles request is
     * returned. Otherwise each font child becomes a FontFileEntry, and these are gathered into a
     * FontFamilyEntries, or null if there are none.
     */
    public static FontResult readFontFamily(XmlResourceParser p, Resources r) throws IOException, XmlPullParserException {
        int next;
        String query;
        while (true) {
            next = p.next();
            if (next == XmlPullParser.START_TAG) {
                break;
            }
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        // Throws XmlPullParserException when the first element has any other name.
        p.require(XmlPullParser.START_TAG, null, "font-family");
        if (p.getName().equals("font-family")) {
            TypedArray familyAttrs = r.obtainAttributes(Xml.asAttributeSet(p), FontFamilyStyleable.FONT_FAMILY);
            String providerAuthority = familyAttrs.getString(0);
            String providerPackage = familyAttrs.getString(4);
            query = familyAttrs.getString(5);
            // When attributes are absent, the defaults are 0 for the certificates id (no
            // certificates), 1 for the fetch strategy and 500 for the timeout.
            int certificatesId = familyAttrs.getResourceId(1, 0);
            int fetchStrategy = familyAttrs.getInteger(2, 1);
            int timeoutMs = familyAttrs.getInteger(3, 500);
            String systemFontFamily = familyAttrs.getString(6);
            familyAttrs.recycle();
            // The provider form needs all three attributes. If any one is missing, the family is
            // read from its font children instead.
            if (providerAuthority != null && providerPackage != null && query != null) {
                while (p.next() != XmlPullParser.END_TAG) {
                    // Consumes the family's contents up to its end tag, since the provider form
                    // ignores them.
                    skipSubtree(p);
                }
                return new FontFamilyFiles(new FontRequest(providerAuthority, providerPackage, query, loadBase64Arrays(r, certificatesId)), fetchStrategy, timeoutMs, systemFontFamily);
            }
            ArrayList arrayList = new ArrayList();
            while (p.next() != XmlPullParser.END_TAG) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (p.getName().equals("font")) {
                    TypedArray fontAttrs = r.obtainAttributes(Xml.asAttributeSet(p), FontFamilyStyleable.FONT_FAMILY_FONT);
                    // Each font attribute is looked up at two indices, the higher one used when it
                    // has a value and the lower one otherwise. For example, weight comes from
                    // index 8 if set, else index 1, and defaults to 400.
                    int weightIndex = 8;
                    if (!fontAttrs.hasValue(8)) {
                        weightIndex = 1;
                    }
                    int weight = fontAttrs.getInt(weightIndex, 400);
                    int italicIndex = 6;
                    if (!fontAttrs.hasValue(6)) {
                        italicIndex = 2;
                    }
                    // Only the integer 1 counts as italic. Any other value, or absence, is
                    // upright.
                    boolean italic = 1 == fontAttrs.getInt(italicIndex, 0);
                    int indexAttribute = 9;
                    if (!fontAttrs.hasValue(9)) {
                        indexAttribute = 3;
                    }
                    int settingsIndex = fontAttrs.hasValue(7) ? 7 : 4;
                    String variationSettings = fontAttrs.getString(settingsIndex);
                    int index = fontAttrs.getInt(indexAttribute, 0);
                    int fileIndex = fontAttrs.hasValue(5) ? 5 : 0;
                    int fileResourceId = fontAttrs.getResourceId(fileIndex, 0);
                    String fileName = fontAttrs.getString(fileIndex);
                    fontAttrs.recycle();
                    // Consumes the font element's contents up to its end tag.
                    while (p.next() != XmlPullParser.END_TAG) {
                        skipSubtree(p);
                    }
                    arrayList.add(new FontFileEntry(weight, index, fileResourceId, fileName, variationSettings, italic));
                    continue;
                }
                // Any element other than font is skipped whole.
                skipSubtree(p);
            }
            if (!arrayList.isEmpty()) {
                return new FontFamilyEntries((FontFileEntry[]) arrayList.toArray(new FontFileEntry[0]));
            }
            // A family with no font children yields null.
            return null;
        }
        skipSubtree(p);
        return null;
    }

    /**
     * Returns a list of sets, each a list of Base64-decoded byte arrays. An id of 0 or an empty
     * array gives an empty list. If the first entry is not a reference, the whole array is one set
     * of strings. Otherwise each entry names another string array that becomes its own set.
     */
    public static List loadBase64Arrays(Resources resources, int arrayId) {
        if (arrayId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(arrayId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList arrayList = new ArrayList();
            if (ResourceTypeReader.readType(typedArray, 0) != TypedValue.TYPE_REFERENCE) {
                String[] stringArray = resources.getStringArray(arrayId);
                ArrayList arrayList2 = new ArrayList();
                for (String str : stringArray) {
                    // Malformed input throws IllegalArgumentException.
                    arrayList2.add(Base64.decode(str, Base64.DEFAULT));
                }
                arrayList.add(arrayList2);
            } else {
                // Each entry references another string array.
                for (int i = 0; i < typedArray.length(); i++) {
                    int resourceId = typedArray.getResourceId(i, 0);
                    // Entries that resolve to id 0 are skipped, so the result can have fewer sets
                    // than the array has entries.
                    if (resourceId != 0) {
                        String[] stringArray2 = resources.getStringArray(resourceId);
                        ArrayList arrayList3 = new ArrayList();
                        for (String str2 : stringArray2) {
                            arrayList3.add(Base64.decode(str2, Base64.DEFAULT));
                        }
                        arrayList.add(arrayList3);
                    }
                }
            }
            return arrayList;
        } finally {
            // Recycled on every exit, including the early empty return and decode exceptions.
            typedArray.recycle();
        }
    }

    /**
     * Encrypts the string with a 256-bit AES-GCM key kept under the alias in AndroidKeyStore,
     * creating the key on first use. It stores the IV and ciphertext as Base64 in preferences.
     * Null input returns false and leaves the stored data untouched.
     */
    public static synchronized boolean saveEncryptedSession(Context context, String str) {
        if (str == null) {
            return false;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(PERSISTENT_SESSION_KEY)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // Purpose 3 combines encrypt (1) and decrypt (2). Requiring randomized encryption
                // means the keystore, not the caller, chooses each IV.
                keyGenerator.init(new KeyGenParameterSpec.Builder(PERSISTENT_SESSION_KEY, 3).setKeySize(256).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(true).build());
                keyGenerator.generateKey();
            }
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is encryption. No IV is supplied, so the cipher generates a fresh one, which
            // getIV reads back for storage.
            instance.init(1, (SecretKey) keyStore.getKey(PERSISTENT_SESSION_KEY, null));
            instance.updateAAD(PERSISTENT_SESSION_KEY.getBytes(StandardCharsets.UTF_8));
            byte[] doFinal = instance.doFinal(str.getBytes(StandardCharsets.UTF_8));
            // Flag 2 is NO_WRAP, so each Base64 value is stored without line breaks.
            boolean commit = context.getSharedPreferences(PERSISTENT_SESSION_PREFERENCES, 0).edit().putString("iv", Base64.encodeToString(instance.getIV(), 2)).putString("ciphertext", Base64.encodeToString(doFinal, 2)).commit();
            // If the commit fails, the key and any stored data are removed.
            if (!commit) {
                clearPersistentSession(context);
            }
            return commit;
        } catch (Exception ignored) {
            // After any exception the stored data and key are removed, so the next save creates a
            // new key.
            clearPersistentSession(context);
            return false;
        }
    }

    /**
     * From API 26 the call goes to the platform helper. Below that, a pending popup for this view
     * is dropped first. Empty or null text then hides this view's active popup and removes its
     * long-click and hover listeners, while other text creates a TooltipPopup for the view.
     */
    public static void setTooltipText(View view, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= 26) {
            TooltipApi26.setTooltipText(view, charSequence);
        } else {
            TooltipPopup pending = TooltipPopup.pendingHandler;
            if (pending != null && pending.anchor == view) {
                TooltipPopup.setPendingHandler(null);
            }
            if (TextUtils.isEmpty(charSequence)) {
                TooltipPopup active = TooltipPopup.activeHandler;
                if (active != null && active.anchor == view) {
                    active.hide();
                }
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                view.setOnHoverListener(null);
            } else {
                new TooltipPopup(view, charSequence);
            }
        }
    }

    /**
     * Wraps the first non-null object in the order cipher, signature, mac, and from API 30
     * identity. Null input, or a holder with none of these set, returns null.
     */
    @SuppressWarnings("deprecation")
    public static BiometricPrompt.CryptoObject toCryptoObject(CryptoHolder cryptoObject) {
        if (cryptoObject == null) {
            return null;
        }
        Cipher cipher = cryptoObject.cipher;
        if (cipher != null) {
            return new BiometricPrompt.CryptoObject(cipher);
        }
        Signature signature = cryptoObject.signature;
        if (signature != null) {
            return new BiometricPrompt.CryptoObject(signature);
        }
        Mac mac = cryptoObject.mac;
        if (mac != null) {
            return new BiometricPrompt.CryptoObject(mac);
        }
        // The identity-credential form is tried only from API 30, so on older devices such a
        // holder yields null.
        if (Build.VERSION.SDK_INT >= 30) {
            IdentityCredential identityCredential = cryptoObject.identity;
            if (identityCredential != null) {
                return new BiometricPrompt.CryptoObject(identityCredential);
            }
        }
        return null;
    }

    // Header: field id in the low 16 bits, payload size of 4 bytes in the high 16 bits.
    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        // 0x40000 places the payload size 4, one int, in the high 16 bits beside the id.
        parcel.writeInt(id | 0x40000);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        parcel.writeInt(id | 0x40000);
        parcel.writeInt(value);
    }

    /**
     * True only when both arrays are non-null, equal in length, and every pair shares the same
     * command letter and parameter count. Parameter values are not compared.
     */
    public static boolean pathsAreCompatible(PathSegment[] pathSegmentArr, PathSegment[] pathSegmentArr2) {
        if (pathSegmentArr != null && pathSegmentArr2 != null) {
            if (pathSegmentArr.length != pathSegmentArr2.length) {
                return false;
            }
            for (int i = 0; i < pathSegmentArr.length; i++) {
                if (pathSegmentArr[i].type != pathSegmentArr2[i].type || pathSegmentArr[i].params.length != pathSegmentArr2[i].params.length) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a new array of newLength that holds the first min(newLength, source length) values,
     * with any extra slots left at zero. A negative length throws IllegalArgumentException.
     * Example: 10 slots with newLength 3 keeps the first three.
     */
    public static float[] copyFloats(float[] fArr, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        int length = fArr.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int copyLength = newLength - 0;
        int min = Math.min(copyLength, length - 0);
        float[] fArr2 = new float[copyLength];
        System.arraycopy(fArr, 0, fArr2, 0, min);
        return fArr2;
    }

    /**
     * Parses the string and writes the segments into a new Path. Null input returns null. A
     * failure while writing the path is rethrown with the source string, but a parse failure
     * propagates as thrown by parsePathData.
     */
    public static Path createPath(String str) {
        Path path = new Path();
        PathSegment[] segments = parsePathData(str);
        if (segments != null) {
            try {
                PathSegment.writeToPath(segments, path);
                return path;
            } catch (RuntimeException e) {
                throw new RuntimeException("Error in parsing " + str, e);
            }
        }
        return null;
    }

    /**
     * Builds a new array in which each element is rebuilt with the PathSegment copy constructor,
     * so the result does not share segment objects with the input.
     */
    public static PathSegment[] copySegments(PathSegment[] segments) {
        if (segments == null) {
            return null;
        }
        PathSegment[] copy = new PathSegment[segments.length];
        for (int i = 0; i < segments.length; i++) {
            copy[i] = new PathSegment(segments[i]);
        }
        return copy;
    }

    /**
     * A null string writes nothing, not even a header, so the field is absent from the parcel. The
     * other object writers below treat null the same way.
     */
    public static void writeString(Parcel parcel, int id, String str) {
        if (str == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        parcel.writeString(str);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    // Writes a field header with a size placeholder and returns the position after it.
    public static int beginObjectHeader(Parcel parcel, int id) {
        // -65536 is 0xFFFF0000, so the high 16 bits hold all ones instead of a size, and the next
        // int carries the real size.
        parcel.writeInt(id | (-65536));
        parcel.writeInt(0);
        // The returned position is where the payload begins. The placeholder sits 4 bytes before
        // it.
        return parcel.dataPosition();
    }

    // Back-fills the size placeholder written by beginObjectHeader.
    public static void finishObjectHeader(Parcel parcel, int start) {
        int dataPosition = parcel.dataPosition();
        // Steps back over the 4-byte placeholder, writes the payload length, and then restores the
        // write position. Example: with start 8 and current position 20, the value 12 is written
        // at position 4.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    public static void writeParcelableArray(Parcel parcel, int id, Parcelable[] parcelableArr, int flags) {
        if (parcelableArr == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        int length = parcelableArr.length;
        // The element count comes first. Then each element follows, either as a 0 for null or as a
        // sized element from writeParcelableElement.
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable parcelable = parcelableArr[i];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableElement(parcel, parcelable, flags);
            }
        }
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Same layout as writeParcelableArray, but elements are written with flags 0, and each must be
     * a Parcelable or the cast throws ClassCastException.
     */
    public static void writeParcelableList(Parcel parcel, int id, List list) {
        if (list == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            Parcelable parcelable = (Parcelable) list.get(i);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableElement(parcel, parcelable, 0);
            }
        }
        finishObjectHeader(parcel, beginObjectHeader);
    }

    // Writes a presence marker, then the element, then replaces the marker with the element's size.
    public static void writeParcelableElement(Parcel parcel, Parcelable parcelable, int flags) {
        int dataPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int dataPosition2 = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int dataPosition3 = parcel.dataPosition();
        parcel.setDataPosition(dataPosition);
        // The size counts only the element's bytes, from just after the marker to the current end,
        // not the marker int itself.
        parcel.writeInt(dataPosition3 - dataPosition2);
        parcel.setDataPosition(dataPosition3);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags) {
        if (parcelable == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        // Unlike the array and list writers, there is no per-element marker or size; the field
        // header alone holds the length.
        parcelable.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Reads mUnthemedEntries from the given cache by reflection and hands it to
     * ResourceCacheFlusher. If the class or field lookup failed, this and every later call return
     * without doing anything.
     */
    public static void flushThemedCache(Object themedCache) {
        if (!themedCacheClassFetched) {
            try {
                themedCacheNameTemplate = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e0) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e0);
            }
            // Set even after a failed lookup, so the search is not retried.
            themedCacheClassFetched = true;
        }
        if (themedCacheNameTemplate == null) {
            return;
        }
        if (!themedCacheFlag) {
            try {
                unthemedCacheField = themedCacheNameTemplate.getDeclaredField("mUnthemedEntries");
                unthemedCacheField.setAccessible(true);
            } catch (NoSuchFieldException e1) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e1);
            }
            themedCacheFlag = true;
        }
        if (unthemedCacheField == null) {
            return;
        }
        // Stays null if reading the field fails, and then nothing is flushed.
        LongSparseArray longSparseArray = null;
        try {
            longSparseArray = (LongSparseArray) unthemedCacheField.get(themedCache);
        } catch (IllegalAccessException e2) {
            Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e2);
        }
        if (longSparseArray != null) {
            ResourceCacheFlusher.cacheFlush(longSparseArray);
        }
    }

    // Accepts RRGGBB or RRGGBBAA, with or without '#'.
    public static int parseColorSpec(String trim) {
        // An empty string throws StringIndexOutOfBoundsException here.
        if (trim.charAt(0) != '#') {
            trim = "#".concat(trim);
        }
        if (trim.length() != 7 && trim.length() != 9) {
            throw new IllegalArgumentException("The encoded color space is invalid or unknown");
        }
        if (trim.length() == 7) {
            return Color.parseColor(trim);
        }
        // Color.parseColor reads eight digits as alpha first, so the trailing alpha pair is moved
        // to the front. Example: "#11223344" becomes "#44112233".
        return Color.parseColor("#" + trim.substring(7) + trim.substring(1, 7));
    }

    /**
     * Expects the parser to be on a start tag. It advances until the matching end tag, raising
     * depth on each nested start tag and lowering it on each end tag. Text and other events leave
     * depth unchanged.
     */
    public static void skipSubtree(XmlResourceParser xmlResourceParser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = xmlResourceParser.next();
            if (next != XmlPullParser.START_TAG) {
                if (next == XmlPullParser.END_TAG) {
                    depth--;
                }
            } else {
                depth++;
            }
        }
    }
}
