// Stand-in for the Flutter engine's method-call handler.
package Y1;

public interface m_2 {
    void onMethodCall(l_2 call, n_2 result);
}
