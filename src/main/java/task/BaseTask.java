package task;

import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import config.TaskConfig;
import listener.ProgressListener;
import listener.ProgressState;

// RoboSpice's SpiceRequest under the project's names: execute() is loadDataFromNetwork().
public abstract class BaseTask extends SpiceRequest {

    public BaseTask(Class resultType) {
        super(resultType);
    }

    public abstract Object execute() throws Exception;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public void setConfig(TaskConfig config) {
        setRetryPolicy(config);
    }

    @Override
    protected void setRequestProgressListener(final RequestProgressListener listener) {
        setCallback(new ProgressListener() {
            @Override
            public void onRequestProgressUpdate(ProgressState progress) {
                listener.onRequestProgressUpdate(progress);
            }
        });
    }

    protected void setCallback(ProgressListener listener) {
        super.setRequestProgressListener(listener);
    }
}
