package listener;

// RoboSpice's RequestListener under the project's name.
public interface RequestListener<T> extends com.octo.android.robospice.request.listener.RequestListener<T> {
}
