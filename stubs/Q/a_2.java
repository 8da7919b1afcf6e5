// Stand-in for an unknown SDK's event listener Q.a_2 (see l_2): called with an event type and its extras.
package Q;

import android.os.Bundle;

public interface a_2 {
    void a(String type, Bundle extras);
}
