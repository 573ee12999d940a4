/*
 * Stand-in for Experian's EMS SDK (not served): the answer to an API post.
 */
package experian.mobilesdk;

import com.android.volley.VolleyError;

public interface IEMSAPIPostCallback {

    void onDataSent(VolleyError error);
}
