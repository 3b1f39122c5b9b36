// Stand-in for Flutter's engine (F0.c_2): no Dart runs; it holds the Dart executor `c`, whose
// `k` is the messenger the app's channels talk over.
package F0;

import A.g_2;

public class c_2 {
    public final DartExecutor c = new DartExecutor();

    public static class DartExecutor {
        public final g_2 k = new g_2();
    }
}
