/*
 * Serializable event carrying a browser action, SHOW_BROWSER or HIDE_BROWSER, and the URL to show;
 * hide events are posted with a null URL.
 */
package evtetra.android.hireadroid.job;

import java.io.Serializable;

public class JobDetailsEvent implements Serializable {

    private static final long serialVersionUID = 3681263047377955136L;
    
    public static int SHOW_BROWSER = 0;
    public static int HIDE_BROWSER = 1;
    final public int type;
    final public String url;

    public JobDetailsEvent(int type, String url) {
        super();
        this.type = type;
        this.url = url;
    }
}
