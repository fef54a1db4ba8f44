// Stand-in for the secure-storage plugin's encrypted preferences, over plain preferences here.
package I1;

import android.content.SharedPreferences;

import java.util.Map;

public final class b_2 {
    public final SharedPreferences prefs;

    public b_2(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }
}
