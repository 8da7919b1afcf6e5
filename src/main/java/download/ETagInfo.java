package download;

// What the server said of a file being downloaded: its ETag and full length, to resume it with If-Range.
public class ETagInfo {
    public String etag;
    public long length;

    public ETagInfo(String etag, long length) {
        this.etag = etag;
        this.length = length;
    }
}
