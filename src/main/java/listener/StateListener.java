package listener;

import com.octo.android.robospice.request.listener.PendingRequestListener;

// RoboSpice's PendingRequestListener under the project's name.
public interface StateListener<T> extends PendingRequestListener<T> {
}
