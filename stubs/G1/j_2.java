// Stand-in for the secure-storage plugin's storage: b its context, c the preferences in use,
// d the cipher in use, e the algorithm set-up. It moves values as they are; no cryptography.
package G1;

import android.content.Context;
import android.content.SharedPreferences;

import app.incoming.channel.RingtonePickerSession;

import java.util.Map;

public class j_2 {
    public Context b;
    public Object c;
    public H1.e_2 d;
    public RingtonePickerSession e;

    /** Moves every value of the encrypted preferences into the target preferences. */
    public void s(I1.b_2 from, SharedPreferences to, H1.e_2 cipher) {
        e(from.getAll(), to, cipher);
    }

    /** Empties the old preferences of the pair once their values have moved. */
    public static void y(E.b_2 pair) {
        ((SharedPreferences) pair.d).edit().clear().apply();
    }

    /** Writes every value into the preferences. */
    public static void e(Map<String, ?> values, SharedPreferences prefs, H1.e_2 cipher) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
