// Stand-in for the secure-storage plugin's AES key provider; holds no key here.
package H1;

import android.content.Context;

import G1.k_2;

public class c_2 extends a_2 {
    public c_2(Context context, k_2 options) {
        super(context, options);
    }
}
