// Stand-in for the secure-storage plugin's biometric cipher, which is also the callback that a
// biometric migration answers (a success, f failure). No cryptography.
package t1;

import android.content.Context;

import javax.crypto.Cipher;

import G1.k_2;

public final class x_2 implements H1.e_2, G1.r_2 {
    public final Cipher cipher;
    public boolean succeeded;
    public Exception failure;

    public x_2(Context context, Cipher cipher, k_2 options) {
        this.cipher = cipher;
    }

    @Override
    public void a(Object value) {
        succeeded = true;
    }

    @Override
    public void f(Exception e) {
        failure = e;
    }
}
