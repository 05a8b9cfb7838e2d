package b.a.a;

import android.content.Context;

/**
 * Stand-in for an outside library's start-up call that MyApplication makes. The library cannot be
 * identified from its shrunk name, so this does nothing.
 */
public class c_2 {

    public static void a(Context context) {
    }
}
