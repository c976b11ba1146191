/*
 * Stand-in for the device's AndroidKeyStore, which the JVM under Robolectric lacks: a JCA provider
 * named "AndroidKeyStore" offering an in-memory KeyStore of AES keys and a KeyGenerator that takes
 * a KeyGenParameterSpec and stores the key under its alias. Registered for the test JVM by
 * src/test/resources/android-keystore.security (surefire's argLine).
 */
package com.torverix.popplayer;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Both services read and write the one static KEYS map, so a key made by Generator can be fetched
 * through any Store instance in the same JVM.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * ConcurrentHashMap refuses null keys and values, which is why engineGenerateKey checks the
     * alias first; entries stay until engineDeleteEntry removes them.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in for tests");
        // The JCA maps "type.algorithm" to an implementation class, so
        // KeyStore.getInstance("AndroidKeyStore") and an AES KeyGenerator from this provider
        // resolve to the nested classes; no other algorithm is offered.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        /**
         * A null SecureRandom keeps the one made when the field was set.
         */
        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        /**
         * The requested key size is ignored: every key is 32 bytes.
         */
        @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            engineInit(r);
            try {
                // Any spec class with a public no-argument getKeystoreAlias() works; a missing
                // method or one that throws surfaces as IllegalArgumentException from init.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key whatever size was asked for.
            byte[] b = new byte[32];
            random.nextBytes(b);
            SecretKey key = new SecretKeySpec(b, "AES");
            // After an init without a spec the alias is null, so the key is returned but not
            // stored.
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * A key that is not a SecretKey fails here with ClassCastException.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every entry is a key entry and none is a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Loading and storing do nothing, so keys live only as long as the JVM.
         */
        @Override public void engineStore(java.io.OutputStream out, char[] pw) { }
        @Override public void engineLoad(java.io.InputStream in, char[] pw) { }
    }
}
