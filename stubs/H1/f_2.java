// Stand-in for the secure-storage plugin's storage algorithms: b the cipher that implements it,
// c the lowest SDK that has it.
package H1;

public enum f_2 {
    AES_CBC_PKCS7Padding(g_2.class, 1),
    AES_GCM_NoPadding(g_2.class, 23);

    public final Class<? extends e_2> b;
    public final int c;

    f_2(Class<? extends e_2> b, int c) {
        this.b = b;
        this.c = c;
    }
}
