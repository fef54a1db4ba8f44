// Stand-in for the secure-storage plugin's callback, which also provides the transport runtime's work scheduler.
package G1;

public interface g_2 {
    void a(Object value);

    Object get();
}
