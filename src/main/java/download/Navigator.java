package download;

import listener.ProgressState;

// Progress of PatchDownloader: the phase, the file count and the bytes over all patches and in the current file.
public class Navigator extends ProgressState {

    public enum DownloadState {
        NONE,
        DOWNLOADING,
        VERIFING,
        UNCOMPRESSING
    }

    public final DownloadState phase;
    public final int totalCount;
    public final int currentIndex;
    public final long totalBytes;
    public final long downloadedBytes;
    public final long fileSize;
    public final long fileOffset;
    public final long dataVersion;

    public Navigator(DownloadState phase, int totalCount, int currentIndex, long totalBytes, long downloadedBytes, long fileSize, long fileOffset, long dataVersion) {
        this.phase = phase;
        this.totalCount = totalCount;
        this.currentIndex = currentIndex;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.fileSize = fileSize;
        this.fileOffset = fileOffset;
        this.dataVersion = dataVersion;
    }

    public int mainPercent() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) (downloadedBytes * 100 / totalBytes);
    }

    public int subPercent() {
        if (fileSize <= 0) {
            return 0;
        }
        return (int) (fileOffset * 100 / fileSize);
    }
}
