/*
 * Checks RSAUtils with a fresh RSA key pair for each test: private-key encryption opened by the
 * public key, and signatures of text and of files. Bad keys, a foreign key or changed data must
 * give null or false.
 */
package com.syrovex.servutils.commtool.encryptutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String privateKey;
    private String publicKey;
    private String otherPublicKey;

    @Before
    public void makeKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep key generation quick for each test.
        kpg.initialize(1024);
        KeyPair pair = kpg.genKeyPair();
        // getEncoded gives the PKCS#8 private key and the X.509 public key, which are passed to
        // RSAUtils as Base64 text with line breaks.
        privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        // A public key from a second pair, which must fail to open or verify anything made with
        // privateKey.
        otherPublicKey = Base64.encodeToString(kpg.genKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
    }

    @Test
    public void privateKeyEncryptsAndPublicKeyDecrypts() {
        String sealed = RSAUtils.Encrypt(privateKey, "0123456789QWERTY");
        assertNotNull(sealed);
        assertEquals("0123456789QWERTY", RSAUtils.Decrypt(publicKey, sealed));

        // A string that does not hold a key gives null from both Encrypt and Decrypt.
        assertNull(RSAUtils.Encrypt("bm90IGEga2V5", "0123456789QWERTY"));
        assertNull(RSAUtils.Decrypt("bm90IGEga2V5", sealed));
        assertNull(RSAUtils.Decrypt(otherPublicKey, sealed));
    }

    @Test
    public void textSignatureVerifiesOnlyItsText() {
        String sign = RSAUtils.Sign(privateKey, "Hello World!");
        assertTrue(RSAUtils.SignVerificate(publicKey, sign, "Hello World!"));
        assertFalse(RSAUtils.SignVerificate(publicKey, sign, "Hello World?"));
        assertFalse(RSAUtils.SignVerificate(otherPublicKey, sign, "Hello World!"));
    }

    @Test
    public void fileSignatureVerifiesOnlyTheUnchangedFile() throws Exception {
        File file = tmp.newFile("update.zip");
        // 3 << 20 is 3,145,728 bytes of zeros.
        Files.write(file.toPath(), new byte[3 << 20]);
        String sign = RSAUtils.FileSign(privateKey, file.getPath());
        assertTrue(RSAUtils.FileSignVerificate(publicKey, sign, file.getPath()));

        // Adding one zero byte, with every earlier byte unchanged, must still break the signature.
        Files.write(file.toPath(), new byte[(3 << 20) + 1]);
        assertFalse(RSAUtils.FileSignVerificate(publicKey, sign, file.getPath()));
        // Signing a missing file gives null.
        assertNull(RSAUtils.FileSign(privateKey, new File(tmp.getRoot(), "missing").getPath()));
    }
}
