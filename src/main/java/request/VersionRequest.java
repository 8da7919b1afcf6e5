package request;

import com.octo.android.robospice.request.simple.SimpleTextRequest;

// RoboSpice's SimpleTextRequest under the project's name: the body at the URL as a String.
public class VersionRequest extends SimpleTextRequest {

    public VersionRequest(String url) {
        super(url);
    }
}
