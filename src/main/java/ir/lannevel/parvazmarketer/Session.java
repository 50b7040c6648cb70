/*
 * Keeps the login token in the private "marketing" preferences; token returns an empty string when
 * none is stored, and clear removes every key in that file.
 */
package ir.lannevel.parvazmarketer;

import android.content.Context;

public final class Session {
    private Session() {}
    public static void save(Context c, String token) { c.getSharedPreferences("marketing", Context.MODE_PRIVATE).edit().putString("token", token).apply(); }
    public static String token(Context c) { return c.getSharedPreferences("marketing", Context.MODE_PRIVATE).getString("token", ""); }
    public static void clear(Context c) { c.getSharedPreferences("marketing", Context.MODE_PRIVATE).edit().clear().apply(); }
}
