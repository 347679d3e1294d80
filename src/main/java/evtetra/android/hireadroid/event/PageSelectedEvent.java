/*
 * Serializable event carrying a selected page position, which stays -1 when built without one.
 */
package evtetra.android.hireadroid.event;

import java.io.Serializable;

public class PageSelectedEvent implements Serializable {

    public int position = -1;

    public PageSelectedEvent() {
    }

    public PageSelectedEvent(int position) {
        this.position = position;
    }
}
