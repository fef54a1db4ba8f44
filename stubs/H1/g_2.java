// Stand-in for the secure-storage plugin's key-provider cipher: mode 1 GCM, mode 0 CBC.
package H1;

import android.content.Context;

import G1.k_2;

public final class g_2 implements e_2 {
    public final a_2 keyProvider;
    public final int mode;

    public g_2(Context context, a_2 keyProvider, k_2 options, int mode) {
        this.keyProvider = keyProvider;
        this.mode = mode;
    }
}
