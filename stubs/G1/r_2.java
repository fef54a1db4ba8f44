// Stand-in for the secure-storage plugin's migration callback: a success, f failure.
package G1;

public interface r_2 {
    void a(Object value);

    void f(Exception e);
}
