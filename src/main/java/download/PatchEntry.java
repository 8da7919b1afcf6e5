/*
 * Holds one patch download's version, source URL, local file, output directory, expected size,
 * checksum and description, all set by the constructor.
 */
package download;

import java.io.File;

public class PatchEntry {
    File outputDir;
    File file;
    String url;
    long size;
    String checksum;
    String description;
    int version;

    public PatchEntry(int version, String url, File file, File outputDir, long size, String checksum, String description) {
        this.version = version;
        this.url = url;
        this.file = file;
        this.outputDir = outputDir;
        this.size = size;
        this.checksum = checksum;
        this.description = description;
    }

    /**
     * The file and output-directory getters are package-private, so only code in this package can
     * read where the patch is stored or unpacked.
     */
    File getFile() {
        return this.file;
    }

    public String getDescription() {
        return this.description;
    }

    public long getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    File getOutputDir() {
        return this.outputDir;
    }

    public int getVersion() {
        return this.version;
    }
}
