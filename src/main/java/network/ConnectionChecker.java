package network;

import com.octo.android.robospice.networkstate.NetworkStateChecker;

// RoboSpice's NetworkStateChecker under the project's name.
public interface ConnectionChecker extends NetworkStateChecker {
}
