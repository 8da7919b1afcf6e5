/*
 * Runs as a background task that brings the app's data files up to date: it first unpacks .7z
 * archives bundled in the app's assets, then downloads, verifies and extracts each remote patch
 * newer than the installed version, in ascending version order. execute holds a Wi-Fi lock and a
 * partial wake lock around downloadPatches. Progress lives in shared fields (state, counters, byte
 * totals), which notifyProgress copies into a Navigator for the listener given to setCallback. A
 * version database records pending and installed versions so finished steps are skipped on later
 * runs, and a resume store keeps each file's ETag and length so an interrupted download can
 * continue with an HTTP Range request.
 */
package download;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dorvira.spicedownloader.NotVerifySpiceException;
import com.dorvira.spicedownloader.PatchService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import config.TaskConfig;
import listener.ProgressListener;
import task.BaseTask;

public class PatchDownloader extends BaseTask {

    /**
     * Raw list of PatchEntry objects, cast on each read in downloadPatches.
     */
    private ArrayList entries = null;
    Navigator.DownloadState state = Navigator.DownloadState.NONE;
    int totalFiles = 0;
    int currentFileIndex = 0;
    /**
     * Twice the summed patch sizes, because each patch's size counts once for download and once
     * for extraction; downloadedBytes advances against it.
     */
    long totalBytes = 0;
    long downloadedBytes = 0;
    /**
     * Size of the current unit of work: the HTTP length of the file being downloaded, or the
     * summed uncompressed size of the archive being extracted.
     */
    long fileSize = 0;
    /**
     * Progress inside the current unit: bytes on disk or received during a download, uncompressed
     * bytes written during extraction.
     */
    long resumeOffset = 0;
    /**
     * Stays -1 until the first download begins.
     */
    long currentVersion = -1;
    /**
     * Target version written as installed after bundled archives are unpacked; 0 when built with
     * the two-argument constructor.
     */
    int version = 0;
    Context context;
    private ProgressListener listener;


    /**
     * Uses version 0, which raises the installed version only if the database holds a value below
     * 0.
     */
    public PatchDownloader(ArrayList entries, Context context) {
        this(entries, context, 0);
    }

    public PatchDownloader(ArrayList entries, Context context, int version) {
        super(String.class);
        this.entries = entries;
        this.context = context;
        this.version = version;
        this.setConfig(new TaskConfig(0, 0L, 0.0F));
    }

    /**
     * Returns -1 when the asset cannot be opened as a file descriptor, as openFd does for assets
     * stored compressed in the APK.
     */
    private static long assetLength(Context context, String assetName) {
        try (AssetFileDescriptor afd = context.getAssets().openFd(assetName)) {
            return afd.getLength();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Copies an asset into the cache directory under the same name. Any copy already there is
     * reused when its length matches the asset; otherwise the asset is written to a .tmp file,
     * synced and renamed, so a partial copy never sits under the final name.
     */
    private static File copyAssetToCache(Context context, String assetName) throws IOException {
        File outFile = new File(context.getCacheDir(), assetName);

        if (outFile.exists()) {
            long assetLen = assetLength(context, assetName);
            // When the asset length is unknown (-1), any existing copy is returned as is.
            if (assetLen < 0 || outFile.length() == assetLen) {
                return outFile;
            }
            outFile.delete();
        }

        File tmpFile = new File(context.getCacheDir(), assetName + ".tmp");
        try (InputStream in = context.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(tmpFile)) {
            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            // Forces the bytes to storage before the rename, so the renamed file is complete on
            // disk.
            out.getFD().sync();
        }

        // If the rename fails, the temporary file is removed and an IOException ends the task.
        if (!tmpFile.renameTo(outFile)) {
            tmpFile.delete();
            throw new IOException("failed to rename " + tmpFile.getName() + " to " + outFile.getName());
        }

        return outFile;
    }

    /**
     * Builds a fresh Navigator from the current field values on every call; does nothing until
     * setCallback has supplied a listener.
     */
    private void notifyProgress() {
        if (this.listener == null) return;

        this.listener.onRequestProgressUpdate(new Navigator(
                        this.state,
                        this.totalFiles,
                        this.currentFileIndex,
                        this.totalBytes,
                        this.downloadedBytes,
                        this.fileSize,
                        this.resumeOffset,
                        this.currentVersion)
        );
    }

    /**
     * Keeps its own reference because notifyProgress needs the listener, while the base class
     * still gets it too.
     */
    @Override
    protected void setCallback(ProgressListener listener) {
        super.setCallback(listener);
        this.listener = listener;
    }

    /**
     * Patches at or below the installed version only have their local files deleted. Bundled
     * archives are unpacked first, then the remaining patches are downloaded in order; any failure
     * throws out of the loop, leaving later patches for the next run.
     */
    private void downloadPatches() throws Exception {
        VersionDatabase db = PatchService.getVersionDb();
        int installedVersion = db.getInstalledVersion();

        ArrayList downloadList = new ArrayList();
        for (int index = 0; index < entries.size(); index++) {
            PatchEntry entry = (PatchEntry) entries.get(index);
            if (entry.getVersion() > installedVersion) {
                downloadList.add(entry);
            } else {
                entry.getFile().delete();
            }
        }

        // Sorts ascending by version so patches apply in order, e.g. versions 5, 3, 4 become 3, 4,
        // 5; Collections.sort is stable, so equal versions keep their list order.
        Collections.sort(downloadList, new Comparator() {
            private int compareVersions(PatchEntry entry1, PatchEntry entry2) {
                if (entry1.getVersion() < entry2.getVersion()) {
                    return -1;
                }
                if (entry1.getVersion() > entry2.getVersion()) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Object entry1, Object entry2) {
                return compareVersions((PatchEntry) entry1, (PatchEntry) entry2);
            }

        });

        byte[] buff = new byte[4096];
        HttpURLConnection conn;
        InputStream inputStream;
        RandomAccessFile os;


        this.totalFiles = downloadList.size();
        // One-based index; it stays 1 even when totalFiles is 0.
        this.currentFileIndex = 1;
        this.totalBytes = 0;
        this.downloadedBytes = 0;

        // Example: patches of 100 and 50 bytes give totalBytes 300.
        for (Iterator it = downloadList.iterator(); it.hasNext(); ) {
            PatchEntry entry = (PatchEntry) it.next();
            // each patch counts once for downloading and once for extracting
            this.totalBytes += entry.size * 2;
        }


        /// Archives bundled in the app's assets
        class PendingArchive {
            /**
             * Pairs a cached copy of a bundled archive with the directory it unpacks into.
             */
            File archive;
            File targetDir;

            PendingArchive(File archive, File targetDir) {
                this.archive = archive;
                this.targetDir = targetDir;
            }
        }
        // Keyed by version so iteration extracts in ascending order; two archives with the same
        // version keep only the later one found.
        TreeMap<Integer, PendingArchive> pendingArchives = new TreeMap<>();

        context.getExternalFilesDir(null);
        String[] assetNames = context.getAssets().list("");

        Log.v("CNTEST", "Begin");

        for (String fileName : assetNames) {
            if (!fileName.endsWith(".7z")) continue;

            Log.v("CNTEST", "find 7zip file");

            // Takes the text between the last '_' and the last '.', so "Data_12.7z" gives 12; a
            // name without a number there makes parseInt throw NumberFormatException, ending the
            // whole task.
            int fileVersion = Integer.parseInt(fileName.substring(fileName.lastIndexOf('_') + 1, fileName.lastIndexOf('.')));
            Log.v("CNTEST", "fileVersion" + Integer.toString(fileVersion));
            Log.v("CNTEST", "currentVersion" + Integer.toString(db.getInstalledVersion()));

            // Archives at or below the pending version were already extracted, so any cached copy
            // is deleted and the asset is skipped.
            if (fileVersion <= db.getPendingVersion()) {
                File file = new File(context.getCacheDir(), fileName);
                file.delete();
                continue;
            }


            File f = copyAssetToCache(context, fileName);

            String targetdir = context.getFilesDir().getAbsolutePath();

            // The "Data" and "Map" test runs first, so a name such as "DataObject_3.7z" goes to
            // /data rather than /data/object; any other name unpacks straight into the files
            // directory.
            if(fileName.contains("Data")||fileName.contains("Map")){
                targetdir = targetdir + "/data";
                Log.v("CNTEST", "change Path");
            } else if(fileName.contains("Object")){
                targetdir = targetdir + "/data/object";
                Log.v("CNTEST", "change Path");
            }
            
            File extractDir = new File(targetdir);

            pendingArchives.put(fileVersion, new PendingArchive(f, extractDir));
            Log.v("CNTEST", fileName);
            Log.v("CNTEST", targetdir);
        }


        // Each archive's pending version is recorded right after its extraction, so a failure part
        // way still leaves earlier archives marked as done; the archive's own length is passed as
        // the compressed size for progress scaling.
        for (Map.Entry<Integer, PendingArchive> entry : pendingArchives.entrySet()) {
            Log.v("CNTEST", "UnCompressed");

            Log.v("CNTEST", entry.getValue().archive.getName());

            extract7z(entry.getValue().archive, entry.getValue().targetDir, "euc-kr", entry.getValue().archive.length());
            db.setPendingVersion(entry.getKey());

            entry.getValue().archive.delete();
        }
        
        // Raises the installed version only when this run extracted at least one bundled archive
        // and the target is higher.
        if (!pendingArchives.isEmpty() && this.version > db.getInstalledVersion()) {
            db.setInstalledVersion(this.version);
        }


        Log.v("CNTEST", "End");


        for (Iterator it = downloadList.iterator(); it.hasNext(); ) {
            PatchEntry entry = (PatchEntry) it.next();

            state = Navigator.DownloadState.DOWNLOADING;
            conn = null;
            inputStream = null;
            os = null;

            try {
                File outFile = entry.getFile();
                // "rw" opens without truncating, so bytes left by an earlier attempt remain and
                // their count becomes the resume offset, already counted as downloaded.
                os = new RandomAccessFile(outFile, "rw");
                resumeOffset = os.length();

                downloadedBytes += this.resumeOffset;
                this.currentVersion = entry.getVersion();

                ResumeStore historyDb = PatchService.getHistoryDb();
                // Saved ETag and full length from the last 200 response for this file, or null if
                // none was stored.
                ETagInfo resumeInfo = historyDb.load(outFile);


                fileSize = 0;
                if (resumeInfo != null) {
                    fileSize = resumeInfo.length;
                }

                // a file already complete on disk skips the download
                if ((resumeInfo == null) || (resumeOffset != resumeInfo.length)) {
                    URL url = new URL(entry.getUrl());
                    conn = (HttpURLConnection) url.openConnection();
                    
                    // Asks for the rest of the file from resumeOffset; under HTTP rules, If-Range
                    // makes the server send the whole body with 200 instead when its ETag no
                    // longer matches.
                    if (resumeInfo != null) {
                        conn.setRequestProperty("Accept-Ranges", "bytes");
                        conn.setRequestProperty("Range", "bytes=" + this.resumeOffset + "-");
                        conn.setRequestProperty("If-Range", resumeInfo.etag);
                    }
                    
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        
                        // A 200 reply carries the whole body: the file is truncated, the resume
                        // bytes counted earlier are taken back out of downloadedBytes, and the new
                        // ETag and length are stored for a later resume.
                        os.setLength(0);
                        downloadedBytes -= resumeOffset;
                        resumeOffset = 0;
                        // getContentLengthLong exists only from API 24 (N); older devices read the
                        // int length instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String etag = conn.getHeaderField("etag");
                            long length = conn.getContentLengthLong();
                            historyDb.save(outFile, new ETagInfo(etag, length));
                            fileSize = conn.getContentLengthLong();
                        } else {
                            String etag = conn.getHeaderField("etag");
                            long length = conn.getContentLength();
                            historyDb.save(outFile, new ETagInfo(etag, length));
                            fileSize = conn.getContentLength();
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // A 206 reply continues the body, so writing resumes at the end of the
                        // existing bytes.
                        os.seek(resumeOffset);
                    } else {
                        throw new Exception(String.format("http response %d : %s", responseCode, entry.getUrl()));
                    }
                    notifyProgress();
                    inputStream = conn.getInputStream();
                    // Starting one below the current percentage makes the first chunk notify;
                    // after that a notification goes out only when the whole percentage rises,
                    // e.g. 250 of 1000 gives 24, and a chunk reaching 260 notifies and sets 26.
                    int percent = (int) (resumeOffset * 100 / fileSize) - 1;
                    while (true) {
                        int len = inputStream.read(buff);
                        if (len == -1) {
                            break;
                        }
                        os.write(buff, 0, len);
                        resumeOffset += len;
                        downloadedBytes += len;
                        if ((int) (resumeOffset * 100 / fileSize) > percent) {
                            notifyProgress();
                            percent = (int) (resumeOffset * 100 / fileSize);
                        }
                    }
                    conn.disconnect();
                    inputStream.close();
                    os.close();
                }

                this.state = Navigator.DownloadState.VERIFING;
                notifyProgress();

                // On success the patch is extracted, its version recorded and its file deleted,
                // and the index advances but never past totalFiles; on failure the file is deleted
                // before NotVerifySpiceException is thrown.
                if (PatchService.getInstance().verifyFile(entry.getFile(), entry.checksum)) {
                    // Extract the verified archive

                    extract7z(entry.getFile(), entry.getOutputDir(), "euc-kr", entry.size);
                    db.setInstalledVersion(entry.getVersion());

                    os.close();
                    entry.getFile().delete();
                    if (this.currentFileIndex < this.totalFiles) {
                        this.currentFileIndex++;
                    }
                } else {
                    entry.getFile().delete();
                    throw new NotVerifySpiceException();
                }
            }
            finally {
                // Runs on success and on every exception, releasing whichever of file, connection
                // and stream were opened for this entry.
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator is appended so that base
     * "/a/obj" does not match "/a/objX".
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * fileSize becomes the archive's total uncompressed size and resumeOffset the bytes written,
     * while downloadedBytes becomes its value on entry plus the compressed size scaled by that
     * fraction. Example: compressed 400, uncompressed 1000, 250 written gives 100 added.
     */
    void extract7z(File archiveFile, File outPath, String fileNameEncode, long compressed) throws IOException {

        this.state = Navigator.DownloadState.UNCOMPRESSING;

        long prevDownloadedBytes = this.downloadedBytes;

        byte[] buff = new byte[4096];
        BufferedOutputStream bos = null;
        SevenZFile archive = null;

        try {
            String fileName;
            archive = new SevenZFile(archiveFile);

            fileSize = 0;
            for (SevenZArchiveEntry archiveEntry : archive.getEntries()) {
                fileSize += archiveEntry.getSize();
            }
            resumeOffset = 0;

            int percent = -1;
            while (true) {
                SevenZArchiveEntry entry = archive.getNextEntry();

                if (entry == null) {
                    break;
                }

                // Checked before each entry is written, so notifications reflect entries already
                // finished; the final notifyProgress below reports completion.
                if ((int) (resumeOffset * 100 / fileSize) > percent) {
                    notifyProgress();
                    percent = (int) (resumeOffset * 100 / fileSize);
                }

                // native libraries keep their original name, everything else is lower-cased
                if (entry.getName().contains("libSDL2.so") || entry.getName().contains("libmain.so")) {
                    fileName = entry.getName();
                } else {
                    // Locale.US keeps lower-casing free of locale rules such as Turkish dotless i.
                    fileName = entry.getName().toLowerCase(Locale.US);
                }
                File file = new File(outPath, fileName);
                // Rejects entries whose path leaves the target, such as "../x", before anything is
                // written.
                if (!isWithinDirectory(outPath, file)) {
                    throw new IOException("entry outside target directory: " + entry.getName());
                }

                if (!entry.isDirectory()) {
                    // Parent directories are created here because an archive need not list them as
                    // separate directory entries.
                    file.getParentFile().mkdirs();
                    bos = new BufferedOutputStream(new FileOutputStream(file), 4096);
                    while (true) {
                        int len = archive.read(buff, 0, 4096);
                        if (len == -1) {
                            break;
                        }
                        bos.write(buff, 0, len);
                    }
                    // Advances by the entry's declared size, not by the bytes actually read.
                    this.resumeOffset += entry.getSize();

                    // scale extraction progress onto the archive's compressed size
                    long downloaded = (long) (((double) this.resumeOffset / (double) this.fileSize) * (double) compressed);
                    this.downloadedBytes = prevDownloadedBytes + downloaded;

                    bos.flush();
                    bos.close();
                    bos = null;
                } else {
                    file.mkdirs();
                }
            }
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (archive != null) {
                archive.close();
            }
        }
        notifyProgress();
    }


    /**
     * Holds the Wi-Fi lock and a partial wake lock for the whole run and releases both in finally
     * whether downloadPatches succeeds or throws; always returns null.
     */
    @Override
    public String execute() throws Exception {
        WifiManager.WifiLock wifiLock = null;
        PowerManager.WakeLock wakeLock = null;

        try {
            wifiLock = ((WifiManager) PatchService.getInstance().getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();

            wakeLock = ((PowerManager) PatchService.getInstance().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
            wakeLock.acquire();

            downloadPatches();
            return null;
        } finally {
            if (wifiLock != null) {
                wifiLock.release();
            }
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }
}
