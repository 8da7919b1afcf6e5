package listener;

import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

// RoboSpice's RequestProgressListener, taking the project's ProgressState.
public interface ProgressListener extends RequestProgressListener {

    void onRequestProgressUpdate(ProgressState progress);

    @Override
    default void onRequestProgressUpdate(RequestProgress progress) {
        if (progress instanceof ProgressState) {
            onRequestProgressUpdate((ProgressState) progress);
        }
    }
}
