// Stand-in for an unknown SDK client Q.l_2 that SplashActivity registers with: no library
// explains it, so this keeps one client per process and the listener handed to it.
package Q;

import android.content.Context;

public final class l_2 {
    private static l_2 instance;

    private a_2 listener;

    public static synchronized l_2 b(Context context) {
        if (instance == null) {
            instance = new l_2();
        }
        return instance;
    }

    public void c(a_2 listener) {
        this.listener = listener;
    }
}
