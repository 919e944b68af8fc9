/*
 * Decryption handler of the PDF standard security handler, opened with the empty user password:
 * RC4 (V1/V2, R2/R3), AES-128 (V4, /AESV2) and AES-256 (V5, /AESV3, R5/R6), crypt filters
 * /StdCF-style with /Identity, and /EncryptMetadata false. Strings and streams are decrypted with
 * a per-object key (R2-R4) or the file key (R5/R6).
 */
package org.jpedal.pdf.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.pdf.parser.ByteScanner;

public class Decryption {

    /**
     * The 32-byte padding string that stands in for the empty password; it is hashed in
     * computeKey, RC4-encrypted in the R2 check of checkUserPassword and hashed again for the
     * R3/R4 check.
     */
    private static final byte[] PASSWORD_PAD = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    private static final int FILTER = 1011108731;
    private static final int STANDARD = ObjectKeys.STANDARD;

    /** Cipher of a class of data. */
    private enum Method { NONE, RC4, AES128, AES256 }

    /**
     * Set once in the constructor: the R2-R4 key from computeKey, sized by /Length, or the 32-byte
     * key unwrapped from /UE for R5/R6.
     */
    private final byte[] fileKey;
    /**
     * Chooses the algorithms: 2 gives the single-RC4 check, 3 and up adds the 50 MD5 rounds, 5 and
     * up takes openV5, and 6 and up adds the hashV5 loop.
     */
    private final int revision;
    private final Method streamMethod;
    private final Method stringMethod;
    /**
     * Read before computeKey runs, because computeKey hashes extra bytes when it is false at
     * revision 4 or higher.
     */
    private final boolean encryptMetadata;

    /**
     * Opens the security handler described by encrypt (the /Encrypt dictionary) with the empty
     * user password; id0 is the first element of the trailer /ID (may be empty).
     */
    public Decryption(final PageInfo encrypt, final byte[] id0) throws IOException {
        if (encrypt.getConstant(FILTER) != STANDARD) {
            throw new IOException("Unsupported security handler /" + encrypt.getName(FILTER) + ": only /Standard can be opened");
        }
        // An absent or negative /V becomes 0, which falls to the unsupported branch below.
        final int v = Math.max(0, encrypt.getInt(ObjectKeys.V));
        revision = encrypt.getInt(ObjectKeys.R);
        final byte[] o = stringOf(encrypt, ObjectKeys.O);
        final byte[] u = stringOf(encrypt, ObjectKeys.U);
        final int p = encrypt.getInt(ObjectKeys.P);
        // Only a raw value that reads exactly "false" after trimming turns this off; an absent
        // entry or any other value keeps metadata encrypted.
        encryptMetadata = !"false".equals(raw(encrypt, ObjectKeys.ENCRYPT_METADATA));

        // Versions 4 and 5 pick each cipher from the named crypt filter; versions 1 and 2 always
        // use RC4 for both strings and streams.
        if (v == 4 || v == 5) {
            streamMethod = cryptFilter(encrypt, encrypt.getName(ObjectKeys.STM_F));
            stringMethod = cryptFilter(encrypt, encrypt.getName(ObjectKeys.STR_F));
        } else if (v == 1 || v == 2) {
            streamMethod = Method.RC4;
            stringMethod = Method.RC4;
        } else {
            throw new IOException("Unsupported encryption /V " + v);
        }

        try {
            // R5/R6 take the key from /UE, so /Length and id0 play no part on that path.
            if (revision >= 5) {
                fileKey = openV5(encrypt, o, u);
            } else {
                int length = encrypt.getInt(ObjectKeys.LENGTH);
                // Revision 2 is always 40 bits, whatever /Length says; a missing /Length at R3/R4
                // means 128 bits. For example, /Length 128 gives a 16-byte key.
                if (revision == 2 || length <= 0) {
                    length = revision == 2 ? 40 : 128;
                }
                fileKey = computeKey(o, p, id0, length / 8);
                // The key is computed before the check because checkUserPassword encrypts with
                // fileKey.
                if (!checkUserPassword(u, id0)) {
                    throw new IOException("The PDF needs a password to open it: the empty user password is not accepted");
                }
            }
        } catch (final GeneralSecurityException e) {
            throw new IOException("Cannot set up decryption: " + e.getMessage(), e);
        }
    }

    /** Decrypts a string with the key of the object ref ("N G R"). */
    public byte[] decrypt(final byte[] data, final String ref) {
        return decrypt(data, ref, stringMethod);
    }

    /**
     * Decrypts stream data of the object ref. Metadata streams stay as they are when the
     * document says /EncryptMetadata false; a stream with its own /Identity crypt filter is
     * passed as not encrypted by the caller.
     */
    public byte[] decryptStream(final byte[] data, final String ref, final boolean isMetadata) {
        if (isMetadata && !encryptMetadata) {
            return data;
        }
        return decrypt(data, ref, streamMethod);
    }

    private byte[] decrypt(final byte[] data, final String ref, final Method method) {
        if (data == null || method == Method.NONE) {
            return data;
        }
        try {
            switch (method) {
                case RC4:
                    // RC4 and AES-128 use a per-object key, while AES-256 uses the file key
                    // directly. A GeneralSecurityException from any of them returns the input
                    // bytes as they are.
                    return rc4(objectKey(ref, false), data);
                case AES128:
                    return aes(objectKey(ref, true), data);
                case AES256:
                    return aes(fileKey, data);
                default:
                    return data;
            }
        } catch (final GeneralSecurityException e) {
            return data;
        }
    }

    /** Per-object key of R2-R4: MD5 of file key, object number and generation (+ "sAlT" for AES). */
    private byte[] objectKey(final String ref, final boolean aes) throws GeneralSecurityException {
        // Only N and G are read from the reference text; the trailing R is never looked at.
        final int[] numbers = ByteScanner.readObjectRef(ref.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0);
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(fileKey);
        // The low three bytes of the object number and the low two of the generation go in, low
        // byte first. Object 300, generation 0 gives 2C 01 00 00 00.
        md5.update(new byte[]{(byte) numbers[0], (byte) (numbers[0] >> 8), (byte) (numbers[0] >> 16),
            (byte) numbers[1], (byte) (numbers[1] >> 8)});
        if (aes) {
            md5.update(new byte[]{0x73, 0x41, 0x6C, 0x54});
        }
        // The key is the file key length plus 5, capped at 16: a 5-byte (40-bit) file key gives 10
        // bytes, and a 16-byte key gives 16.
        return Arrays.copyOf(md5.digest(), Math.min(fileKey.length + 5, 16));
    }

    private Method cryptFilter(final PageInfo encrypt, final String name) {
        // an absent /StmF or /StrF means /Identity: that class of data is not encrypted
        if (name == null || "Identity".equals(name)) {
            return Method.NONE;
        }
        final PageInfo cf = encrypt.getDict(ObjectKeys.CF);
        // The filter name is looked up in /CF by its int key. An unknown or missing filter, or an
        // unknown /CFM, yields NONE, so that data passes through undecrypted.
        final PageInfo filter = cf == null ? null : cf.getDict(org.jpedal.objects.dictionary.ObjectUtils.getIntKey(name));
        final String cfm = filter == null ? null : filter.getName(ObjectKeys.CFM);
        if ("AESV2".equals(cfm)) {
            return Method.AES128;
        } else if ("AESV3".equals(cfm)) {
            return Method.AES256;
        } else if ("V2".equals(cfm)) {
            return Method.RC4;
        }
        return Method.NONE;
    }

    /** Algorithm 2: the file key of R2-R4 from the empty password. */
    private byte[] computeKey(final byte[] o, final int p, final byte[] id0, final int length) throws GeneralSecurityException {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(PASSWORD_PAD);
        // At most the first 32 bytes of /O are hashed; a shorter /O is hashed whole.
        md5.update(o, 0, Math.min(32, o.length));
        // /P goes in as four bytes, low byte first, so a negative permission value keeps its sign
        // bits.
        md5.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        md5.update(id0);
        if (revision >= 4 && !encryptMetadata) {
            md5.update(new byte[]{-1, -1, -1, -1});
        }
        byte[] key = md5.digest();
        if (revision >= 3) {
            // From R3 on, the first length bytes of the digest are rehashed 50 times, and the last
            // digest is truncated to length.
            for (int i = 0; i < 50; i++) {
                key = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(key, length));
            }
        }
        return Arrays.copyOf(key, length);
    }

    /** Algorithms 4 and 5: whether the file key reproduces /U. */
    private boolean checkUserPassword(final byte[] u, final byte[] id0) throws GeneralSecurityException {
        if (revision == 2) {
            // R2 passes when RC4 of the padding under the file key equals the first 32 bytes of
            // /U; copyOf pads a shorter /U with zeros.
            return Arrays.equals(rc4(fileKey, PASSWORD_PAD), Arrays.copyOf(u, 32));
        }
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(PASSWORD_PAD);
        md5.update(id0);
        byte[] value = rc4(fileKey, md5.digest());
        // Nineteen more RC4 passes follow, each under the file key with every byte XORed with the
        // pass number 1 to 19. Only the first 16 bytes are then compared with /U.
        for (int i = 1; i <= 19; i++) {
            final byte[] key = new byte[fileKey.length];
            for (int j = 0; j < key.length; j++) {
                key[j] = (byte) (fileKey[j] ^ i);
            }
            value = rc4(key, value);
        }
        return u.length >= 16 && Arrays.equals(Arrays.copyOf(value, 16), Arrays.copyOf(u, 16));
    }

    /** R5/R6: check the empty password against /U and unwrap the file key from /UE. */
    private byte[] openV5(final PageInfo encrypt, final byte[] o, final byte[] u) throws GeneralSecurityException, IOException {
        if (u.length < 48) {
            throw new IOException("Malformed /U entry in the encryption dictionary");
        }
        final byte[] hashPart = Arrays.copyOf(u, 32);
        final byte[] validationSalt = Arrays.copyOfRange(u, 32, 40);
        final byte[] keySalt = Arrays.copyOfRange(u, 40, 48);
        // With the empty password, the password and user-key inputs are empty arrays. The hash of
        // the validation salt (bytes 32-39 of /U) must equal the first 32 bytes of /U.
        if (!Arrays.equals(hashV5(new byte[0], validationSalt, new byte[0]), hashPart)) {
            throw new IOException("The PDF needs a password to open it: the empty user password is not accepted");
        }
        // The key salt (bytes 40-47) gives the AES key that unwraps /UE with a zero IV. copyOf
        // feeds exactly 32 bytes, zero-padding a shorter /UE, so the no-padding cipher sees whole
        // blocks.
        final byte[] intermediate = hashV5(new byte[0], keySalt, new byte[0]);
        final byte[] ue = stringOf(encrypt, ObjectKeys.UE);
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(intermediate, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(Arrays.copyOf(ue, 32));
    }

    /** Hash of R5 (SHA-256) and R6 (algorithm 2.B) for the user password. */
    private byte[] hashV5(final byte[] password, final byte[] salt, final byte[] userKey) throws GeneralSecurityException {
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(password);
        sha256.update(salt);
        sha256.update(userKey);
        byte[] k = sha256.digest();
        // R5 stops at one SHA-256. R6 goes on to the iterated hash below.
        if (revision < 6) {
            return k;
        }
        int round = 0;
        while (true) {
            final int blockLength = password.length + k.length + userKey.length;
            // Sixty-four copies of password, k and userKey: since 64 is a multiple of 16, the
            // buffer always fills whole AES blocks for the no-padding cipher, whatever the length
            // of k (32, 48 or 64).
            final byte[] k1 = new byte[blockLength * 64];
            for (int i = 0; i < 64; i++) {
                System.arraycopy(password, 0, k1, i * blockLength, password.length);
                System.arraycopy(k, 0, k1, i * blockLength + password.length, k.length);
                System.arraycopy(userKey, 0, k1, i * blockLength + password.length + k.length, userKey.length);
            }
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The AES key is the first 16 bytes of k and the IV the next 16, which exist because
            // every digest used is at least 32 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            final byte[] e = cipher.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 255;
            }
            // The sum of the first 16 bytes of e, taken modulo 3, picks the next digest; a sum of
            // 100 gives 1, so SHA-384 is used.
            final String digest = switch (sum % 3) {
                case 0 -> "SHA-256";
                case 1 -> "SHA-384";
                default -> "SHA-512";
            };
            k = MessageDigest.getInstance(digest).digest(e);
            round++;
            // At least 64 rounds run, and then the loop continues while the last byte of e exceeds
            // round - 32. At round 64 it stops if that byte is 32 or less.
            if (round >= 64 && (e[e.length - 1] & 255) <= round - 32) {
                break;
            }
        }
        // SHA-384 and SHA-512 rounds leave 48 or 64 bytes, so the result is cut to 32.
        return Arrays.copyOf(k, 32);
    }

    /**
     * Plain RC4: the key schedule permutes s, then each data byte is XORed with the keystream. The
     * same call therefore encrypts and decrypts, and it needs a non-empty key for the modulo.
     */
    private static byte[] rc4(final byte[] key, final byte[] data) {
        final int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 255)) & 255;
            final int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        final byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            final int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }

    /** AES-CBC with the IV in the first 16 bytes and PKCS#5 padding (tolerant of bad padding). */
    private static byte[] aes(final byte[] key, final byte[] data) throws GeneralSecurityException {
        // Data of 16 bytes or fewer holds at most the IV, so nothing is decrypted.
        if (data.length <= 16) {
            return new byte[0];
        }
        // a truncated last block is dropped
        final int length = (data.length - 16) / 16 * 16;
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        final byte[] plain = cipher.doFinal(data, 16, length);
        // If the last plaintext byte is 4, four bytes are removed. A value of 0, above 16 or
        // longer than the plaintext leaves the bytes untouched.
        final int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 255;
        if (pad >= 1 && pad <= 16 && pad <= plain.length) {
            return Arrays.copyOf(plain, plain.length - pad);
        }
        return plain;
    }

    private static byte[] stringOf(final PageInfo dict, final int key) {
        final String value = dict.getStringValue(key);
        // An absent entry becomes an empty array. ISO-8859-1 turns each char back into one byte,
        // so binary /O, /U and /UE values keep their bytes.
        return value == null ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static String raw(final PageInfo dict, final int key) {
        final byte[] raw = dict.getRawValue(key);
        // Null when the entry is absent; otherwise the raw bytes as text with surrounding
        // whitespace trimmed.
        return raw == null ? null : new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
    }

    /** Key hashes of the encryption dictionary. */
    private static final class ObjectKeys {
        static final int STANDARD = org.jpedal.objects.dictionary.ObjectUtils.getIntKey("Standard");
        static final int V = 38;
        static final int R = 34;
        static final int O = 31;
        static final int U = 37;
        static final int P = 32;
        static final int LENGTH = 1043816557;
        static final int ENCRYPT_METADATA = -1815804199;
        static final int STM_F = org.jpedal.objects.dictionary.ObjectUtils.getIntKey("StmF");
        static final int STR_F = org.jpedal.objects.dictionary.ObjectUtils.getIntKey("StrF");
        static final int CF = 4886;
        static final int CFM = org.jpedal.objects.dictionary.ObjectUtils.getIntKey("CFM");
        static final int UE = org.jpedal.objects.dictionary.ObjectUtils.getIntKey("UE");
    }
}
