// Stand-in for the Flutter engine's method call: a is the method, b its arguments.
package Y1;

import java.util.Map;

public final class l_2 {
    public final String a;
    public final Object b;

    public l_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** One named argument: null when the arguments are not a map or lack the key. */
    public Object a(String key) {
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }
}
