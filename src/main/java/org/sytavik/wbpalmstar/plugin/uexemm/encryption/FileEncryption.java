/*
 * Encrypts or decrypts a file with AES under a key derived from a fixed seed. All three public
 * methods go through transform. It reads src and writes the header (when encrypting) and the
 * cipher output into a temp file. Only after the cipher has finished does it move that file over
 * dst. A failure at any step is logged, removes the temp file and returns false.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * AES/CBC/PKCS5Padding file cipher. Layout: magic "EMMF", 16-byte random IV, ciphertext. The
 * result goes to a temp file beside the target, which then replaces the target, so a failure
 * leaves the target as it was.
 */
public class FileEncryption {

    private static final byte[] MAGIC = "EMMF".getBytes(StandardCharsets.US_ASCII);
    private static final String KEY_SEED = "uexEMM.FileEncryption.key";

    public static boolean encryptFile(File file) {
        return transform(file, file, true);
    }

    public static boolean decryptFile(File file) {
        return transform(file, file, false);
    }

    /** Writes the plain copy of src to dst; src is left untouched. */
    public static boolean decryptFileInCoverly(File src, File dst) {
        return transform(src, dst, false);
    }

    private static boolean transform(File src, File dst, boolean encrypt) {
        if (!src.isFile()) {
            return false;
        }
        File tmp = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            byte[] iv = new byte[16];
            if (encrypt) {
                // A fresh IV for each encryption makes the same content encrypt to different
                // files.
                new SecureRandom().nextBytes(iv);
            } else {
                byte[] magic = new byte[MAGIC.length];
                // readNBytes returns fewer bytes only at end of file. So a file shorter than 20
                // bytes, or one with another magic, is refused before anything is written.
                if (in.readNBytes(magic, 0, magic.length) < magic.length || !Arrays.equals(magic, MAGIC)
                        || in.readNBytes(iv, 0, iv.length) < iv.length) {
                    LogUtils.logDebugO("not an encrypted file: " + src);
                    return false;
                }
            }
            // SHA-256 gives 32 bytes, so this is AES-256. The same seed gives the same key on
            // every run, which lets later runs decrypt files encrypted earlier.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            File dir = dst.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            // The temp file sits in the target's directory, so the final move replaces dst within
            // one file system.
            tmp = File.createTempFile(".emm", ".tmp", dir);
            try (OutputStream out = new FileOutputStream(tmp)) {
                if (encrypt) {
                    out.write(MAGIC);
                    out.write(iv);
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] part = cipher.update(buf, 0, n);
                    if (part != null) {
                        out.write(part);
                    }
                }
                // doFinal adds padding when encrypting, and checks and strips it when decrypting;
                // a wrong key or a damaged file throws here. For example, 100 plain bytes become 4
                // + 16 + 112 = 132 bytes.
                out.write(cipher.doFinal());
            }
            Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            LogUtils.logError(encrypt ? "encryptFile" : "decryptFile", e);
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        }
    }
}
