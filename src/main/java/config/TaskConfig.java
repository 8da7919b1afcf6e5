package config;

import com.octo.android.robospice.retry.DefaultRetryPolicy;

// RoboSpice's DefaultRetryPolicy under the project's name.
public class TaskConfig extends DefaultRetryPolicy {

    public TaskConfig(int retryCount, long delayBeforeRetry, float backOffMultiplier) {
        super(retryCount, delayBeforeRetry, backOffMultiplier);
    }
}
