// Stands in for the game's patch server (host patch.publisher.example, the manifest URL of string 0x7f1000c9):
// the version manifest and the 7z patch files it lists, built from a folder of versions and signed with the
// stand-in's own RSA key.
//
// Folder (setting -Dpatch.dir, default stubs/server/patches): one sub-folder per version, named by its number, each
// holding the whole file tree of that version. The lowest version is served as the full patch (all its files); each
// later version as an incremental patch holding the files added or changed since the version before it
// (fileListHash = SHA-256 of its sorted file list). Setting -Dpatch.full=N serves version N as the full patch instead,
// with the incrementals of the versions before it still listed, as a server keeps them after a new full patch. Archives are 7z (LZMA2), extracted by PatchDownloader into the
// app's files folder.
//
// Signature: SHA256withRSA over the whole archive, Base64 (standard alphabet, no line breaks) in the manifest's
// "signature"; PatchService verifies it with the public key in res/raw/patch_public_key.der (raw 0x7f0f0007, X.509
// SubjectPublicKeyInfo DER, read with X509EncodedKeySpec). The private half is stubs/server/patch_private_key.pk8
// (PKCS#8 DER, setting -Dpatch.key); openssl made both:
//   openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -outform DER -out rsa.der
//   openssl pkcs8 -topk8 -nocrypt -inform DER -outform DER -in rsa.der -out patch_private_key.pk8
//   openssl pkey -inform DER -in patch_private_key.pk8 -pubout -outform DER -out patch_public_key.der
//
// Files are served with an ETag and Range / If-Range support (206 with Content-Range, 200 when If-Range no longer
// matches, 416 past the end), so downloads resume.
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public final class PatchEndpoints {
    static final String HOST = "patch.publisher.example";
    static final String MANIFEST_PATH = "/cabal/version.json";
    static final String FILES_DIR = "files";
    static final String FILES_PATH = "/cabal/" + FILES_DIR + "/";
    static final String ARCHIVE_TYPE = "application/x-7z-compressed";

    /** One built archive: its bytes, ETag and signature. */
    static final class Archive {
        final int version;
        final String fileName;
        final byte[] data;
        final String etag;
        final String signature;
        final String fileListHash;

        Archive(int version, String fileName, byte[] data, String etag, String signature, String fileListHash) {
            this.version = version;
            this.fileName = fileName;
            this.data = data;
            this.etag = etag;
            this.signature = signature;
            this.fileListHash = fileListHash;
        }
    }

    private static String builtFingerprint;
    private static Archive full;
    private static List<Archive> incrementals = new ArrayList<>();

    private PatchEndpoints() {}

    public static void register(StandInServer server) {
        server.register(HOST, MANIFEST_PATH, PatchEndpoints::manifest);
        server.register(HOST, FILES_PATH, PatchEndpoints::file);
    }

    static File versionsDir() {
        return new File(System.getProperty("patch.dir", "stubs/server/patches"));
    }

    /** The manifest CabalLauncherActivity parses: root of the files (relative to the manifest), full and incrementals. */
    static void manifest(StandInServer.Exchange exchange) throws IOException {
        List<Object> fullList = new ArrayList<>();
        List<Object> incrementalList = new ArrayList<>();
        synchronized (PatchEndpoints.class) {
            build();
            if (full != null) {
                fullList.add(StandInServer.map("version", full.version, "fileName", full.fileName,
                        "fileSize", (long) full.data.length, "signature", full.signature));
            }
            for (Archive a : incrementals) {
                incrementalList.add(StandInServer.map("version", a.version, "fileName", a.fileName,
                        "fileSize", (long) a.data.length, "signature", a.signature, "fileListHash", a.fileListHash));
            }
        }
        exchange.json(StandInServer.map("patchFileRootDirUrl", FILES_DIR,
                "patches", StandInServer.map("full", fullList, "incrementals", incrementalList)));
    }

    /** One archive, whole or from the offset of a Range header (honoured only while If-Range matches its ETag). */
    static void file(StandInServer.Exchange exchange) throws IOException {
        String name = exchange.path().substring(FILES_PATH.length());
        Archive archive;
        synchronized (PatchEndpoints.class) {
            build();
            archive = find(name);
        }
        if (archive == null) {
            exchange.error(404, "NOT_FOUND", "No such patch file: " + name);
            return;
        }
        byte[] data = archive.data;
        long length = data.length;
        exchange.raw.getResponseHeaders().set("ETag", archive.etag);
        exchange.raw.getResponseHeaders().set("Accept-Ranges", "bytes");

        String range = exchange.header("Range");
        String ifRange = exchange.header("If-Range");
        if (range == null || !range.startsWith("bytes=") || (ifRange != null && !ifRange.equals(archive.etag))) {
            exchange.send(200, ARCHIVE_TYPE, data);
            return;
        }
        long[] span = parseRange(range.substring("bytes=".length()).trim(), length);
        if (span == null) {
            exchange.raw.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.send(416, ARCHIVE_TYPE, new byte[0]);
            return;
        }
        exchange.raw.getResponseHeaders().set("Content-Range", "bytes " + span[0] + "-" + span[1] + "/" + length);
        exchange.send(206, ARCHIVE_TYPE, Arrays.copyOfRange(data, (int) span[0], (int) span[1] + 1));
    }

    /** First and last byte of a single range "a-", "a-b" or "-n"; null when it is not satisfiable. */
    static long[] parseRange(String spec, long length) {
        int dash = spec.indexOf('-');
        if (dash < 0 || spec.indexOf(',') >= 0) return null;
        try {
            String from = spec.substring(0, dash).trim();
            String to = spec.substring(dash + 1).trim();
            long first;
            long last;
            if (from.isEmpty()) {
                long suffix = Long.parseLong(to);
                if (suffix <= 0) return null;
                first = Math.max(0, length - suffix);
                last = length - 1;
            } else {
                first = Long.parseLong(from);
                last = to.isEmpty() ? length - 1 : Math.min(Long.parseLong(to), length - 1);
            }
            if (first >= length || first > last) return null;
            return new long[]{first, last};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Archive find(String name) {
        if (full != null && full.fileName.equals(name)) return full;
        for (Archive a : incrementals) {
            if (a.fileName.equals(name)) return a;
        }
        return null;
    }

    /** (Re)builds the archives when the folder of versions has changed since the last build. */
    private static void build() throws IOException {
        TreeMap<Integer, File> versions = new TreeMap<>();
        File[] dirs = versionsDir().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                if (d.getName().matches("\\d+")) versions.put(Integer.parseInt(d.getName()), d);
            }
        }
        StringBuilder fingerprint = new StringBuilder();
        Map<Integer, TreeMap<String, File>> trees = new HashMap<>();
        for (Map.Entry<Integer, File> v : versions.entrySet()) {
            TreeMap<String, File> tree = new TreeMap<>();
            list(v.getValue(), "", tree);
            trees.put(v.getKey(), tree);
            for (Map.Entry<String, File> f : tree.entrySet()) {
                fingerprint.append(v.getKey()).append('/').append(f.getKey()).append(':')
                        .append(f.getValue().length()).append(':').append(f.getValue().lastModified()).append('\n');
            }
        }
        Integer fullVersion = Integer.getInteger("patch.full");
        if (fullVersion == null || !versions.containsKey(fullVersion)) fullVersion = versions.isEmpty() ? null : versions.firstKey();
        fingerprint.append("full=").append(fullVersion);
        if (fingerprint.toString().equals(builtFingerprint)) return;

        PrivateKey key = versions.isEmpty() ? null : privateKey();
        Archive newFull = null;
        List<Archive> newIncrementals = new ArrayList<>();
        TreeMap<String, File> previous = null;
        for (Map.Entry<Integer, File> v : versions.entrySet()) {
            TreeMap<String, File> tree = trees.get(v.getKey());
            if (v.getKey().equals(fullVersion)) {
                newFull = archive(v.getKey(), "cabal_full_" + v.getKey() + ".7z", tree, key);
            }
            if (previous != null) {
                TreeMap<String, File> changed = new TreeMap<>();
                for (Map.Entry<String, File> f : tree.entrySet()) {
                    File before = previous.get(f.getKey());
                    if (before == null || !Arrays.equals(Files.readAllBytes(before.toPath()), Files.readAllBytes(f.getValue().toPath()))) {
                        changed.put(f.getKey(), f.getValue());
                    }
                }
                if (!changed.isEmpty()) {
                    newIncrementals.add(archive(v.getKey(), "cabal_patch_" + v.getKey() + ".7z", changed, key));
                }
            }
            previous = tree;
        }
        full = newFull;
        incrementals = newIncrementals;
        builtFingerprint = fingerprint.toString();
    }

    private static void list(File dir, String prefix, TreeMap<String, File> into) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) list(child, name + "/", into);
            else into.put(name, child);
        }
    }

    private static Archive archive(int version, String fileName, TreeMap<String, File> files, PrivateKey key) throws IOException {
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
            for (Map.Entry<String, File> f : files.entrySet()) {
                SevenZArchiveEntry entry = out.createArchiveEntry(f.getValue(), f.getKey());
                entry.setHasAccessDate(false); // reading the file moves its access time: keep the bytes (and ETag) stable
                out.putArchiveEntry(entry);
                out.write(Files.readAllBytes(f.getValue().toPath()));
                out.closeArchiveEntry();
            }
            out.finish();
        }
        byte[] data = Arrays.copyOf(channel.array(), (int) channel.size());
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(data);
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 32) + "\"";
            String listHash = hex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", files.keySet()).getBytes(StandardCharsets.UTF_8)));
            return new Archive(version, fileName, data, etag, signature, listHash);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot sign " + fileName, e);
        }
    }

    private static PrivateKey privateKey() throws IOException {
        File file = new File(System.getProperty("patch.key", "stubs/server/patch_private_key.pk8"));
        try (InputStream in = new FileInputStream(file)) {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(in.readAllBytes()));
        } catch (GeneralSecurityException e) {
            throw new IOException("bad patch key " + file, e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
