/*
 * Callback for a job item click that receives a Bundle of extras.
 */
package evtetra.android.hireadroid.job;

import android.os.Bundle;

public interface JobItemClickListener {
    void onJobItemClick(Bundle extras);

}
