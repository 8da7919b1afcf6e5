package network;

import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;

// RoboSpice's DefaultNetworkStateChecker under the project's name.
public class ConnectionCheck extends DefaultNetworkStateChecker implements ConnectionChecker {
}
