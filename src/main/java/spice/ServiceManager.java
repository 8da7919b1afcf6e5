package spice;

import com.octo.android.robospice.SpiceService;

// The same SpiceManager, stopped with stop().
public class ServiceManager extends RequestManager {

    public ServiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    public void stop() {
        shouldStop();
    }
}
