/*
 * Provides the static checks for update bundles. It verifies RSA signatures on base64 payloads,
 * computes SHA-256 hex digests, confines relative names to a directory, extracts a zip into a
 * fresh directory within size limits, and deletes files only inside a given parent. unpack() ends
 * with verifyFiles(), so an extracted bundle is checked against the same name-to-hash map that is
 * later used to re-check it on disk.
 */
package com.rentevan.cornerpets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OtaVerifier {
    /**
     * Signed archive size ceiling, applied to the manifest's bytes field.
     */
    public static final long MAX_ARCHIVE = 64L * 1024 * 1024;
    /**
     * Ceiling on the combined size of all files in one bundle, whether counted from disk or while
     * extracting.
     */
    public static final long MAX_EXPANDED = 96L * 1024 * 1024;

    /**
     * The decoded payload is capped at 65536 bytes before verification and returned only if the
     * signature matches.
     */
    public static byte[] authenticated(byte[] publicKey, String payloadValue, String signatureValue) throws Exception {
        byte[] payload = Base64.getDecoder().decode(payloadValue);
        if (payload.length > 65536) throw new IOException("Manifest too large");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        signature.update(payload);
        if (!signature.verify(Base64.getDecoder().decode(signatureValue))) throw new IOException("Invalid signature");
        return payload;
    }

    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder value = new StringBuilder();
        // Two lowercase hex digits per byte, giving the 64-character form the manifests' hashes
        // are matched against.
        for (byte part : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", part & 255));
        return value.toString();
    }

    /**
     * Names must start with a letter or digit and end in one of the listed extensions; e.g.
     * "img/cat.webp" passes while "/app.js" and "a/../b.js" fail.
     */
    public static boolean safePath(String value) {
        return value != null && value.length() < 180 && value.matches("[A-Za-z0-9][A-Za-z0-9._/-]*\\.(html|js|css|webp|png|woff2|ttf|txt|json)")
            && !value.contains("..") && !value.contains("//");
    }

    public static File child(File root, String relative) throws IOException {
        if (!safePath(relative)) throw new IOException("Invalid path");
        File child = new File(root, relative), rootPath = root.getCanonicalFile();
        // Canonical paths resolve links and dot segments, so a name that resolves outside root is
        // refused even after the pattern check.
        if (!child.getCanonicalPath().startsWith(rootPath.getPath() + File.separator)) throw new IOException("Escaping path");
        return child;
    }

    /**
     * Requires index.html, app.js and release.js. Each file must be a regular file of at most 20
     * MiB, and the running total must stay within MAX_EXPANDED.
     */
    public static void verifyFiles(File directory, Map<String, String> files) throws Exception {
        if (files.size() < 4 || files.size() > 160 || !files.containsKey("index.html") || !files.containsKey("app.js")
                || !files.containsKey("release.js")) throw new IOException("Invalid file list");
        long total = 0;
        for (Map.Entry<String, String> entry : files.entrySet()) {
            File file = child(directory, entry.getKey());
            total += file.length();
            if (!file.isFile() || file.length() > 20L * 1024 * 1024 || total > MAX_EXPANDED
                    || !entry.getValue().matches("[a-f0-9]{64}") || !hash(file).equals(entry.getValue())) {
                throw new IOException("File mismatch");
            }
        }
    }

    /**
     * The output directory must not exist yet. Each entry must be listed in expected and appear
     * only once, and sizes are counted from the decompressed bytes actually read rather than from
     * entry headers.
     */
    public static void unpack(File archive, File output, Map<String, String> expected) throws Exception {
        if (!output.mkdir()) throw new IOException("Staging must be new");
        Set<String> seen = new HashSet<>();
        long total = 0;
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                String name = entry.getName();
                if (entry.isDirectory() || !expected.containsKey(name) || !seen.add(name)) throw new IOException("Unexpected archive entry");
                File target = child(output, name), parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create folder");
                try (OutputStream stream = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32768]; int count; long size = 0;
                    while ((count = input.read(buffer)) != -1) {
                        size += count; total += count;
                        if (size > 20L * 1024 * 1024 || total > MAX_EXPANDED) throw new IOException("Archive too large");
                        stream.write(buffer, 0, count);
                    }
                }
            }
        }
        // Every listed file must have been present in the archive.
        if (!seen.equals(expected.keySet())) throw new IOException("Incomplete archive");
        verifyFiles(output, expected);
    }

    /**
     * Refuses paths outside parent and symbolic links, and deletes children before their
     * directory.
     */
    public static void remove(File parent, File child) throws IOException {
        if (!child.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) throw new IOException("Outside update storage");
        if (Files.isSymbolicLink(child.toPath())) throw new IOException("Unexpected link");
        if (child.isDirectory()) {
            File[] items = child.listFiles();
            if (items != null) for (File item : items) remove(parent, item);
        }
        if (child.exists() && !child.delete()) throw new IOException("Cannot remove stale update");
    }
}
