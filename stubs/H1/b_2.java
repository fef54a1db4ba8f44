// Stand-in for the secure-storage plugin's key algorithms: b makes the key provider, c is the
// lowest SDK that has it.
package H1;

import android.content.Context;

import G1.k_2;

public enum b_2 {
    RSA_ECB_PKCS1Padding(a_2::new, 1),
    AES_GCM_NoPadding(c_2::new, 23);

    public interface Factory {
        a_2 b(Context context, k_2 options) throws Exception;
    }

    public final Factory b;
    public final int c;

    b_2(Factory b, int c) {
        this.b = b;
        this.c = c;
    }
}
