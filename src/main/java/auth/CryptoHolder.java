/*
 * Wraps exactly one of four crypto or identity-credential objects. Each public constructor fills
 * its own field and leaves the other three null.
 */
package auth;

import android.security.identity.IdentityCredential;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/** The crypto object a biometric prompt unlocks: exactly one of its fields is set. */
public class CryptoHolder {
    public final Cipher cipher;
    public final Signature signature;
    public final Mac mac;
    public final IdentityCredential identity;

    public CryptoHolder(Cipher cipher) {
        this(cipher, null, null, null);
    }

    public CryptoHolder(Signature signature) {
        this(null, signature, null, null);
    }

    public CryptoHolder(Mac mac) {
        this(null, null, mac, null);
    }

    public CryptoHolder(IdentityCredential identity) {
        this(null, null, null, identity);
    }

    /**
     * All four public constructors delegate here with three nulls, so passing null to any of them
     * yields a holder with no field set.
     */
    private CryptoHolder(Cipher cipher, Signature signature, Mac mac, IdentityCredential identity) {
        this.cipher = cipher;
        this.signature = signature;
        this.mac = mac;
        this.identity = identity;
    }
}
