// Stand-in for Flutter's activity (E0.q_2): an Activity that creates its engine and calls
// configureFlutterEngine when it is created. It shows no Flutter view.
package E0;

import android.app.Activity;
import android.os.Bundle;

import F0.c_2;

public class q_2 extends Activity {
    private c_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new c_2();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(c_2 flutterEngine) {
    }

    public c_2 getFlutterEngine() {
        return engine;
    }
}
