/*
 * Stand-in for Experian's EMS SDK (not served; a marketing service): it keeps the form posts and
 * the notification opens instead of sending them, for the host to read, and makes the PRID once.
 */
package experian.mobilesdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EMSMobileSDK {

    private static final EMSMobileSDK DEFAULT = new EMSMobileSDK();

    private final String prid = UUID.randomUUID().toString();
    private final List<Map<String, String>> posts = new ArrayList<>();
    private final List<Intent> opens = new ArrayList<>();

    public static EMSMobileSDK Default() {
        return DEFAULT;
    }

    public String getPRID() {
        return prid;
    }

    /**
     * Keeps the form's fields, with the form id under "formId", and tells the callback that they
     * were sent.
     */
    public void apiPost(int formId, Map<String, String> data, IEMSAPIPostCallback callback) {
        Map<String, String> post = new HashMap<>(data);
        post.put("formId", String.valueOf(formId));
        posts.add(post);
        callback.onDataSent(null);
    }

    public void pushNotificationRegisterOpen(Context context, Intent intent) {
        opens.add(intent);
    }

    public List<Map<String, String>> getPosts() {
        return posts;
    }

    public List<Intent> getOpens() {
        return opens;
    }
}
