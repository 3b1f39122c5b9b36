// Stand-in for Flutter's method channel (O0.n_2): a name on a messenger.
package O0;

import A.g_2;

public class n_2 {
    public interface Handler {
        void onMethodCall(k_2 call, m_2 result);
    }

    private final g_2 messenger;
    private final String name;

    public n_2(g_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of calls from the Dart side. */
    public void b(Handler handler) {
        messenger.setHandler(name, handler);
    }

    /** Invokes method on the Dart side; the stand-in keeps the call in the messenger. */
    public void a(String method, Object arguments, m_2 callback) {
        messenger.toDart.add(new k_2(method, arguments));
    }
}
