// Stand-in for the secure-storage plugin's callback and the transport scheduler's provider.
package G1;

public interface g_2 {
    void a(Object value);

    Object get();
}
