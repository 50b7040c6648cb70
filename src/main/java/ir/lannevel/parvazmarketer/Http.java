/*
 * Sends form-encoded POST requests through Volley and turns each reply into a JSON object for a
 * two-way callback. Every request shares one lazily created queue. A reply that is not valid JSON,
 * or a failed request, reaches `error` with a fixed message; only parsed JSON reaches `ok`. `auth`
 * starts a parameter map that already carries the saved session token.
 */
package ir.lannevel.parvazmarketer;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Http {
    public interface Callback {
        void error(String message);

        void ok(JSONObject response);
    }

    /** One queue for the whole app, so its dispatcher threads are started once. */
    private static RequestQueue queue;

    private Http() {
    }

    /**
     * Returns a new mutable map, so callers can add their own fields before passing it to `post`.
     */
    public static Map<String, String> auth(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("token", Session.token(context));
        return params;
    }

    public static void post(Context context, String url, Map<String, String> params, Callback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            JSONObject json;
            try {
                // Any parse failure, including an empty or HTML body, is reported through `error`
                // and `ok` is skipped.
                json = new JSONObject(response);
            } catch (Exception exception) {
                callback.error("پاسخ سرور معتبر نیست");
                return;
            }
            callback.ok(json);
        }, error -> callback.error("ارتباط با سرور انجام نشد")) {
            @Override
            protected Map<String, String> getParams() {
                // A null map is sent as an empty form body instead of failing.
                return params == null ? new HashMap<>() : params;
            }
        };
        request.setShouldCache(false);
        // Uses a 15-second timeout and zero retries, so a POST that times out is not sent a second
        // time.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is built on the first call from the application context, so it does not keep
        // the calling activity alive.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(request);
    }
}
