// Device stand-in: the "AndroidKeyStore" JCA provider that an Android device has and the host JVM
// (Robolectric) lacks. It holds AES keys in memory for MasterKey and EncryptedSharedPreferences.
package com.mivano.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** The provider: a key store of secret keys and an AES key generator that files keys under their alias. */
public final class InMemoryAndroidKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** Keys by alias, shared by every KeyStore instance, as on a device. */
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

  private InMemoryAndroidKeyStore() {
    super(NAME, "1.0", "In-memory AndroidKeyStore (device stand-in)");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object param) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object param) {
        return new AesGenerator();
      }
    });
  }

  /** Registers the provider once per JVM. */
  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new InMemoryAndroidKeyStore());
    }
  }

  /** Secret keys only: no certificates are ever held, so certificate lookups find none. */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
      CREATED.put(alias, new Date());
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("encoded keys are not importable");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("certificates are not held");
    }
    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
      CREATED.remove(alias);
    }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the key store lives in memory only");
    }
    @Override public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) throw new UnsupportedOperationException("the key store lives in memory only");
    }
  }

  /** AES keys of the spec's size, filed under the spec's alias like a device keystore does. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) { this.random = random; }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      // Purposes, block modes, paddings and authentication rules in the spec are ignored here,
      // while a device keystore enforces them on every use of the key.
      if (spec.getKeySize() > 0) bits = spec.getKeySize();
      if (random != null) this.random = random;
    }

    /**
     * Sizes alone are accepted here, and the key is then filed under no alias; a device's
     * AndroidKeyStore generator refuses to initialize without a KeyGenParameterSpec.
     */
    @Override protected void engineInit(int keySize, SecureRandom random) {
      bits = keySize;
      if (random != null) this.random = random;
    }

    @Override protected SecretKey engineGenerateKey() {
      try {
        // The key comes from SunJCE, so its material can be read through getEncoded, unlike a
        // device AndroidKeyStore key, whose material never leaves the keystore and whose
        // getEncoded gives null.
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        aes.init(bits, random);
        SecretKey key = aes.generateKey();
        if (alias != null) {
          KEYS.put(alias, key);
          CREATED.put(alias, new Date());
        }
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
