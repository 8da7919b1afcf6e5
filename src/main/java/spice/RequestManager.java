package spice;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

// RoboSpice's SpiceManager under the project's name.
public class RequestManager extends SpiceManager {

    public RequestManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }
}
