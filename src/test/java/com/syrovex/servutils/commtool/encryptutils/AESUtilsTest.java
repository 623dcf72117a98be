package com.syrovex.servutils.commtool.encryptutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crypto.CryptoProvider;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {
    // 32 bytes: an AES-256 key
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=";
    private static final String OTHER_KEY = "ZmVkY2JhOTg3NjU0MzIxMGZlZGNiYTk4NzY1NDMyMTA=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void installPlatformProvider() {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so repeating it before every test is harmless.
        Security.addProvider(new CryptoProvider());
    }

    @Test
    public void createKeyDependsOnlyOnTheSeed() {
        String key = AESUtils.CreateKey(AESUtils.AES, AESUtils.AES_256, "0123456789".getBytes());
        assertNotNull(key);
        // The same seed gives equal keys and another seed gives a different key, which shows the
        // key comes only from the seed and not from fresh randomness.
        assertEquals(key, AESUtils.CreateKey(AESUtils.AES, AESUtils.AES_256, "0123456789".getBytes()));
        assertNotEquals(key, AESUtils.CreateKey(AESUtils.AES, AESUtils.AES_256, "9876543210".getBytes()));

        String hex = AESUtils.Encrypt(AESUtils.AES, AESUtils.AES_CBC, key, "plain text");
        // A key from CreateKey must work directly with Encrypt and Decrypt.
        assertEquals("plain text", AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_CBC, key, hex));
    }

    @Test
    public void textRoundTripsAndFailsWithWrongKeyOrBadHex() {
        String hex = AESUtils.Encrypt(AESUtils.AES, AESUtils.AES_CBC, KEY, "1234567890QWERTY");
        // 16 bytes of text and a full block of padding, as lower-case hex
        assertEquals(64, hex.length());
        assertEquals(hex.toLowerCase(), hex);
        assertEquals("1234567890QWERTY", AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_CBC, KEY, hex));

        // A wrong key must give null, not garbage text or an exception.
        assertNull(AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_CBC, OTHER_KEY, hex));
        // Dropping one character leaves odd-length hex, and replacing the first two with "zz"
        // leaves non-hex digits; both must give null.
        assertNull(AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_CBC, KEY, hex.substring(1)));
        assertNull(AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_CBC, KEY, "zz" + hex.substring(2)));

        // The same text under ECB mode, which uses no IV, must round-trip as well.
        hex = AESUtils.Encrypt(AESUtils.AES, AESUtils.AES_ECB, KEY, "1234567890QWERTY");
        assertEquals("1234567890QWERTY", AESUtils.Decrypt(AESUtils.AES, AESUtils.AES_ECB, KEY, hex));
    }

    @Test
    public void desedeRoundTripsBytes() {
        // 24 bytes: a three-key DESede key
        String key = "MDEyMzQ1Njc4OWFiY2RlZmdoaWprbG1u";
        byte[] plain = "DESede bytes".getBytes();
        // The byte[] overloads of Encrypt and Decrypt, used here with a 24-byte key and DESede in
        // CBC mode.
        byte[] sealed = AESUtils.Encrypt(AESUtils.DES, AESUtils.DES_CBC, key, plain);
        assertNotNull(sealed);
        assertArrayEquals(plain, AESUtils.Decrypt(AESUtils.DES, AESUtils.DES_CBC, key, sealed));
    }

    @Test
    public void fileRoundTripsAndMissingSourceGivesMinusOne() throws Exception {
        String key = AESUtils.CreateKey(AESUtils.AES, AESUtils.AES_256, "0123456789".getBytes());
        // 40000 bytes, or 2500 AES blocks, are filled with a repeating non-zero pattern so that a
        // wrong offset or a dropped block would show.
        byte[] content = new byte[40000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File src = tmp.newFile("plain.bin");
        Files.write(src.toPath(), content);
        String sealed = new File(tmp.getRoot(), "sealed.bin").getPath();
        String opened = new File(tmp.getRoot(), "opened.bin").getPath();

        assertEquals(0, AESUtils.EncryptFile(AESUtils.AES, AESUtils.AES_CBC, key, src.getPath(), sealed));
        assertEquals(0, AESUtils.DecryptFile(AESUtils.AES, AESUtils.AES_CBC, key, sealed, opened));
        assertArrayEquals(content, Files.readAllBytes(new File(opened).toPath()));

        // a file shorter than one block
        Files.write(src.toPath(), "short".getBytes());
        // CFB mode with a 5-byte file checks that input shorter than one 16-byte block survives.
        assertEquals(0, AESUtils.EncryptFile(AESUtils.AES, AESUtils.AES_CFB, key, src.getPath(), sealed));
        assertEquals(0, AESUtils.DecryptFile(AESUtils.AES, AESUtils.AES_CFB, key, sealed, opened));
        assertEquals("short", new String(Files.readAllBytes(new File(opened).toPath())));

        String missing = new File(tmp.getRoot(), "missing.bin").getPath();
        // A missing source file gives -1 in both directions.
        assertEquals(-1, AESUtils.EncryptFile(AESUtils.AES, AESUtils.AES_CBC, key, missing, sealed));
        assertEquals(-1, AESUtils.DecryptFile(AESUtils.AES, AESUtils.AES_CBC, key, missing, opened));
    }
}
