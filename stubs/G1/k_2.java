// Stand-in for the secure-storage plugin's options; f: leave the chosen algorithms unsaved.
package G1;

public final class k_2 {
    public final boolean f;

    public k_2(boolean f) {
        this.f = f;
    }
}
