// Stand-in for the Flutter engine's method result: b success, c error, a not implemented.
package Y1;

public interface n_2 {
    void a();

    void b(Object value);

    void c(String code, String message, Object details);
}
