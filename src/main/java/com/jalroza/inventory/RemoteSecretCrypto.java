/*
 * Keeps one RSA-2048 key pair per user in the Android Keystore and uses it to decrypt a temporary
 * password sent in encrypted form. ensure creates the key under the user's alias if it is absent.
 * It returns the public modulus and exponent in Base64, plus a key id hashed from them; those
 * public parts are what a sender needs to encrypt. decrypt calls ensure to recompute the current
 * key id, refuses ciphertext tagged with a different id, then decrypts with OAEP and checks the
 * secret's length. Only public parts are ever returned.
 */
package com.jalroza.inventory;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

final class RemoteSecretCrypto {
    /**
     * keyId is URL-safe, unpadded Base64 of a SHA-256 digest. modulus and exponent are standard
     * Base64 of unsigned big-endian bytes.
     */
    static final class PublicParts {
        final String keyId;
        final String modulus;
        final String exponent;

        PublicParts(String keyId, String modulus, String exponent) {
            this.keyId = keyId;
            this.modulus = modulus;
            this.exponent = exponent;
        }
    }

    private static final String STORE = "AndroidKeyStore";
    private static final String PREFIX = "oyzx_remote_secret_";

    private RemoteSecretCrypto() {}

    static PublicParts ensure(long userId) throws Exception {
        String alias = alias(userId);
        KeyStore store = KeyStore.getInstance(STORE);
        // An AndroidKeyStore instance must be loaded, here with null parameters, before it can be
        // queried.
        store.load(null);
        // The key is generated only once per alias and reused on later calls, so the key id stays
        // stable until the key is removed.
        if (!store.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, STORE);
            // SHA-1 is authorized alongside SHA-256 because decrypt uses an OAEP transformation
            // with a SHA-1 digest, and the keystore only allows digests listed here.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .build());
            generator.generateKeyPair();
        }
        Certificate certificate = store.getCertificate(alias);
        // A missing certificate or a non-RSA public key throws IllegalStateException.
        if (certificate == null || !(certificate.getPublicKey() instanceof RSAPublicKey)) {
            throw new IllegalStateException("手机远程安全密钥不可用");
        }
        RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
        byte[] modulus = unsigned(key.getModulus().toByteArray());
        byte[] exponent = unsigned(key.getPublicExponent().toByteArray());
        // Key id: SHA-256 over modulus, a zero separator byte and the exponent.
        byte[] material = new byte[modulus.length + exponent.length + 1];
        // For example, a 256-byte modulus and the exponent 65537 (bytes 01 00 01) give 260 bytes
        // of material, with the zero separator at index 256.
        System.arraycopy(modulus, 0, material, 0, modulus.length);
        material[modulus.length] = 0;
        System.arraycopy(exponent, 0, material, modulus.length + 1, exponent.length);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The 32-byte digest encodes to 43 URL-safe characters without padding.
        String keyId = base64Url(digest.digest(material));
        return new PublicParts(keyId, Base64.encodeToString(modulus, Base64.NO_WRAP), Base64.encodeToString(exponent, Base64.NO_WRAP));
    }

    static String decrypt(long userId, String keyId, String encryptedBase64) throws Exception {
        PublicParts current = ensure(userId);
        // A mismatched id means the sender encrypted to a key other than the current one, so
        // decryption is refused before any attempt.
        if (!current.keyId.equals(keyId)) {
            throw new IllegalStateException("手机远程安全密钥已经变化，请让客户电脑重新发送临时密码");
        }
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        // Keystore keys are fetched with a null password.
        PrivateKey key = (PrivateKey) store.getKey(alias(userId), null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A malformed Base64 string, or ciphertext that does not match this key and padding, makes
        // decode or doFinal throw.
        byte[] plain = cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT));
        String secret = new String(plain, StandardCharsets.UTF_8);
        // Length is counted in UTF-16 chars, and 6 to 64 inclusive is accepted.
        if (secret.length() < 6 || secret.length() > 64) {
            throw new IllegalStateException("收到的临时密码长度不正确");
        }
        return secret;
    }

    private static String alias(long userId) {
        // Zero or negative ids are rejected here, before ensure or decrypt touch the keystore.
        if (userId <= 0) throw new IllegalArgumentException("用户编号无效");
        return PREFIX + userId;
    }

    // Drops the leading sign byte that BigInteger.toByteArray() may add.
    private static byte[] unsigned(byte[] value) {
        // For example, a modulus whose top bit is set comes back as 257 bytes led by 0x00 and is
        // trimmed to 256. A lone zero byte is kept because of the length check.
        if (value.length > 1 && value[0] == 0) {
            byte[] result = new byte[value.length - 1];
            System.arraycopy(value, 1, result, 0, result.length);
            return result;
        }
        return value;
    }

    private static String base64Url(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
