// Stand-in for the Adjust SDK 4.x com.adjust.sdk.LogLevel (the SDK is not served).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
