package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the update and storefront jobs rest on: OtaVerifier's checks and OverlayLease.
 */
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final String[] NAMES = {"index.html", "app.js", "release.js", "pet.webp"};

    /**
     * The four files' hashes as a bundle manifest lists them, written under directory.
     */
    private Map<String, String> bundle(File directory) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        for (String name : NAMES) {
            File file = new File(directory, name);
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            files.put(name, OtaVerifier.hash(file));
        }
        return files;
    }

    private File zip(String... names) throws Exception {
        File archive = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : names) { zip.putNextEntry(new ZipEntry(name)); zip.write(name.getBytes(StandardCharsets.UTF_8)); zip.closeEntry(); }
        }
        return archive;
    }

    @Test public void safePathAndChildKeepNamesInsideTheBundle() throws Exception {
        assertTrue(OtaVerifier.safePath("img/pet.webp"));
        assertFalse(OtaVerifier.safePath("img/../pet.webp"));
        assertFalse(OtaVerifier.safePath("img//pet.webp"));
        assertFalse(OtaVerifier.safePath("/pet.webp"));
        assertFalse(OtaVerifier.safePath("pet.exe"));
        assertFalse(OtaVerifier.safePath("a".repeat(177) + ".js"));
        File root = folder.newFolder("root");
        Files.createSymbolicLink(new File(root, "out").toPath(), folder.newFolder("elsewhere").toPath());
        IOException escape = assertThrows(IOException.class, () -> OtaVerifier.child(root, "out/app.js"));
        assertEquals("Escaping path", escape.getMessage());
    }

    @Test public void unpackTakesOnlyEachListedEntryOnce() throws Exception {
        Map<String, String> files = bundle(folder.newFolder("source"));
        OtaVerifier.unpack(zip(NAMES), new File(folder.getRoot(), "good"), files);
        assertEquals("app.js", new String(Files.readAllBytes(new File(folder.getRoot(), "good/app.js").toPath()), StandardCharsets.UTF_8));
        assertEquals("Unexpected archive entry", assertThrows(IOException.class,
            () -> OtaVerifier.unpack(zip("index.html", "app.js", "release.js", "pet.webp", "extra.js"), new File(folder.getRoot(), "unlisted"), files)).getMessage());
        // The same name twice: "app.jz" becomes a second "app.js" in the archive's bytes.
        File repeated = zip("index.html", "app.js", "release.js", "app.jz");
        Files.write(repeated.toPath(), new String(Files.readAllBytes(repeated.toPath()), StandardCharsets.ISO_8859_1).replace("app.jz", "app.js").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Unexpected archive entry", assertThrows(IOException.class,
            () -> OtaVerifier.unpack(repeated, new File(folder.getRoot(), "repeated"), files)).getMessage());
        assertEquals("Incomplete archive", assertThrows(IOException.class,
            () -> OtaVerifier.unpack(zip("index.html", "app.js", "release.js"), new File(folder.getRoot(), "missing"), files)).getMessage());
    }

    @Test public void verifyFilesRefusesAWrongHash() throws Exception {
        File directory = folder.newFolder("bundle");
        Map<String, String> files = bundle(directory);
        OtaVerifier.verifyFiles(directory, files);
        Files.write(new File(directory, "app.js").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals("File mismatch", assertThrows(IOException.class, () -> OtaVerifier.verifyFiles(directory, files)).getMessage());
    }

    @Test public void authenticatedRefusesBadSignatureAndLargePayload() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] payload = "{\"format\":1}".getBytes(StandardCharsets.UTF_8), large = new byte[65537];
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        String signature = Base64.getEncoder().encodeToString(signer.sign()), encoded = Base64.getEncoder().encodeToString(payload);
        byte[] key = pair.getPublic().getEncoded();
        assertEquals("{\"format\":1}", new String(OtaVerifier.authenticated(key, encoded, signature), StandardCharsets.UTF_8));
        assertEquals("Invalid signature", assertThrows(IOException.class,
            () -> OtaVerifier.authenticated(key, Base64.getEncoder().encodeToString("{\"format\":2}".getBytes(StandardCharsets.UTF_8)), signature)).getMessage());
        assertEquals("Manifest too large", assertThrows(IOException.class,
            () -> OtaVerifier.authenticated(key, Base64.getEncoder().encodeToString(large), signature)).getMessage());
    }

    @Test public void leaseHasOneOwnerWhoAloneReleasesIt() {
        OverlayLease lease = new OverlayLease();
        assertFalse(lease.acquire("short"));
        assertFalse(lease.acquire("x".repeat(81)));
        assertTrue(lease.acquire("storefront-one"));
        assertTrue(lease.acquire("storefront-one"));
        assertFalse(lease.acquire("storefront-two"));
        assertFalse(lease.release("storefront-two"));
        assertTrue(lease.held());
        assertTrue(lease.release("storefront-one"));
        assertFalse(lease.held());
    }
}
