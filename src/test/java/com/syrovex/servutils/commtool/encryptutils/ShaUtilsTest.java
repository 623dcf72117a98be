/*
 * Checks the lower-case hex digests that ShaUtils gives for "abc" under MD5 and the SHA family. It
 * also checks the results of CheckString and CheckFile for a match, a mismatch and a missing file.
 */
package com.syrovex.servutils.commtool.encryptutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaUtilsTest {
    /**
     * 32 hex characters: the 128-bit MD5 of "abc", used by both the string and the file tests.
     */
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";
    /**
     * 96 hex characters, the 384-bit digest.
     */
    private static final String SHA384_ABC = "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
            + "8086072ba1e7cc2358baeca134c825a7";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void knownDigestsOfAbc() {
        assertEquals(MD5_ABC, ShaUtils.Encrypt(ShaUtils.MD5, "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ShaUtils.Encrypt(ShaUtils.SHA1, "abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ShaUtils.Encrypt(ShaUtils.SHA256, "abc"));
        assertEquals(SHA384_ABC, ShaUtils.Encrypt(ShaUtils.SHA384, "abc"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                ShaUtils.Encrypt(ShaUtils.SHA512, "abc"));

        // CheckString is true only for the text whose digest matches the given hex; "abd" differs
        // by one letter.
        assertTrue(ShaUtils.CheckString(ShaUtils.SHA384, "abc", SHA384_ABC));
        assertFalse(ShaUtils.CheckString(ShaUtils.SHA384, "abd", SHA384_ABC));
    }

    @Test
    public void fileDigestAndCheckCodes() throws Exception {
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // A file holding the three bytes "abc" has the same digest as the string.
        assertEquals(MD5_ABC, ShaUtils.EncryptFile(ShaUtils.MD5, file.getPath()));

        // CheckFile returns codes, not booleans: 0 for a match, 1 for a missing file and 3 for a
        // changed file.
        assertEquals(0, ShaUtils.CheckFile(ShaUtils.MD5, file.getPath(), MD5_ABC));
        assertEquals(1, ShaUtils.CheckFile(ShaUtils.MD5, new File(tmp.getRoot(), "missing").getPath(), MD5_ABC));
        Files.write(file.toPath(), "abd".getBytes());
        assertEquals(3, ShaUtils.CheckFile(ShaUtils.MD5, file.getPath(), MD5_ABC));
    }
}
