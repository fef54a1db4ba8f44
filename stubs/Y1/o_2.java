// Stand-in for the Flutter engine's method channel. The Dart side is played by whoever holds it:
// call() sends a method call to the native handler, and sent lists what the native side sent.
package Y1;

import java.util.ArrayList;
import java.util.List;

public final class o_2 {
    public final String name;
    public final m_2 handler;
    public final List<l_2> sent = new ArrayList<>();

    public o_2(String name, m_2 handler) {
        this.name = name;
        this.handler = handler;
    }

    /** Sends a call to the Dart side. */
    public void a(String method, Object arguments, n_2 callback) {
        sent.add(new l_2(method, arguments));
    }

    /** A call from the Dart side, answered by the handler. */
    public G1.o_2 call(String method, Object arguments) {
        G1.o_2 reply = new G1.o_2();
        handler.onMethodCall(new l_2(method, arguments), reply);
        return reply;
    }
}
