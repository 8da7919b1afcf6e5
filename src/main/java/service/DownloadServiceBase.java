package service;

import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;

import network.ConnectionChecker;

// RoboSpice's UncachedSpiceService under the project's name.
public abstract class DownloadServiceBase extends UncachedSpiceService {

    protected abstract ConnectionChecker createConnectionChecker();

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return createConnectionChecker();
    }
}
