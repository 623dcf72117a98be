/*
 * Checks that Base64Utils encodes and decodes text, bytes and whole files, and gives null or -1
 * for a missing file.
 */
package com.syrovex.servutils.commtool.encryptutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textAndBytesRoundTrip() {
        // The expected encoding ends with a line break, and Decrypt must accept that trailing
        // newline.
        assertEquals("aGVsbG8gd29ybGQ=\n", Base64Utils.Encrypt("hello world"));
        assertEquals("hello world", Base64Utils.Decrypt(Base64Utils.Encrypt("hello world")));
        // Bytes at the edges of the signed range (0, -1, -128 and 127) catch sign mistakes in
        // decoding.
        byte[] bytes = {0, -1, 42, -128, 127};
        assertArrayEquals(bytes, Base64Utils.Decrypt(Base64Utils.Encrypt(bytes).getBytes()));
    }

    @Test
    public void filesRoundTripAndMissingFileFails() throws Exception {
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), content);
        File encoded = tmp.newFile("plain.b64");
        // EncryptFile returns the encoded text, which is saved to a second file so that
        // DecryptFile can read it back.
        Files.write(encoded.toPath(), Base64Utils.EncryptFile(plain.getPath()).getBytes());

        assertArrayEquals(content, Base64Utils.DecryptFile(encoded.getPath()));
        File decoded = new File(tmp.getRoot(), "decoded.bin");
        // The two-argument DecryptFile writes the decoded bytes to a path and returns 0 instead of
        // returning the bytes.
        assertEquals(0, Base64Utils.DecryptFile(encoded.getPath(), decoded.getPath()));
        assertArrayEquals(content, Files.readAllBytes(decoded.toPath()));

        String missing = new File(tmp.getRoot(), "missing").getPath();
        assertNull(Base64Utils.EncryptFile(missing));
        assertNull(Base64Utils.DecryptFile(missing));
        assertEquals(-1, Base64Utils.DecryptFile(missing, decoded.getPath()));
    }
}
