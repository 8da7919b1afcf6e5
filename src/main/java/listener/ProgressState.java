package listener;

import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestStatus;

// RoboSpice's RequestProgress under the project's name; a request loading from the network.
public class ProgressState extends RequestProgress {

    public ProgressState() {
        super(RequestStatus.LOADING_FROM_NETWORK);
    }
}
