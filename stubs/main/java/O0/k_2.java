// Stand-in for Flutter's method call (O0.k_2): the method's name and its arguments.
package O0;

import java.util.Map;

public class k_2 {
    public final String a;
    public final Object b;

    public k_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** One argument of a map of arguments, or null. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) ((Map<?, ?>) b).get(key);
    }
}
