/*
 * Checks AnnexFileCrypto's three uses: note remarks stored behind a marker prefix, stored
 * passwords, and attachment files rewritten in place. Each test round-trips a value and also
 * passes input that is already marked or was never encoded, expecting it to come back unchanged.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.http.AnnexFileCrypto;

@RunWith(RobolectricTestRunner.class)
public class NoteCryptoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedRemarkRoundTripsAndPlainRemarkPassesThrough() {
        String remark = "<p>买牛奶 & bread</p>";
        String stored = AnnexFileCrypto.encodeWithMarker(remark);
        assertTrue(stored.startsWith("$nsec1$"));
        // Encoding an already marked string returns it as is, so a remark saved twice is never
        // wrapped twice.
        assertEquals(stored, AnnexFileCrypto.encodeWithMarker(stored));
        assertEquals(remark, AnnexFileCrypto.decodeMarkedString(stored));
        // Text without the marker is treated as plain and decodes to itself.
        assertEquals(remark, AnnexFileCrypto.decodeMarkedString(remark));
    }

    @Test
    public void storedPasswordSurvivesRepeatedKeyLookups() {
        String first = AnnexFileCrypto.encodePassword("secret1");
        assertEquals("secret1", AnnexFileCrypto.decodePassword(first));
        // A second, fresh encoding of the same password must also decode, whatever key lookups
        // happened in between.
        assertEquals("secret1", AnnexFileCrypto.decodePassword(AnnexFileCrypto.encodePassword("secret1")));
        // Input that is not a cipher text decodes to an empty string instead of throwing.
        assertEquals("", AnnexFileCrypto.decodePassword("not a cipher text"));
    }

    @Test
    public void annexFileIsMarkedOnceAndRestored() throws Exception {
        File dir = tmp.newFolder();
        File annex = new File(dir, "a.jpg");
        Files.write(annex.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        // The folder is passed with a trailing separator, the form both file calls below receive.
        String folder = dir.getPath() + File.separator;

        assertTrue(AnnexFileCrypto.addMarkerToFile(annex.getPath(), folder));
        // A second call still reports success, but the content check below shows the marker was
        // added only once.
        assertTrue(AnnexFileCrypto.addMarkerToFile(annex.getPath(), folder));
        assertEquals("$nsec1$jpeg bytes", new String(Files.readAllBytes(annex.toPath()), StandardCharsets.UTF_8));

        assertTrue(AnnexFileCrypto.stripMarkerFromFile(annex.getPath(), folder));
        assertEquals("jpeg bytes", new String(Files.readAllBytes(annex.toPath()), StandardCharsets.UTF_8));
    }
}
