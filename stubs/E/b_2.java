// Stand-in for a pair: the secure-storage plugin's current preferences (c) and older ones (d).
package E;

public final class b_2 {
    public final Object c;
    public final Object d;

    public b_2(Object c, Object d) {
        this.c = c;
        this.d = d;
    }
}
