/*
 * Lets one view click reach many listeners, called in the order they were added.
 */
package com.alsavik.framework.ui.buttons;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

final class ClickListenerGroup implements View.OnClickListener {

    private final ArrayList listeners = new ArrayList();

    public ClickListenerGroup() {
        super();
    }


    public final void addListener(android.view.View.OnClickListener listener) {
        // Null listeners are skipped, and so is any listener already in the list by equals, so
        // none is called twice per click.
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void onClick(View view) {
        Iterator iterator = listeners.iterator();
        while(iterator.hasNext()) {
            ((View.OnClickListener) iterator.next()).onClick(view);
        };
    }

}
