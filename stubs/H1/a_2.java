// Stand-in for the secure-storage plugin's key provider (the RSA key); holds no key here.
package H1;

import android.content.Context;

import G1.k_2;

public class a_2 {
    public final Context context;
    public final k_2 options;

    public a_2(Context context, k_2 options) {
        this.context = context;
        this.options = options;
    }
}
