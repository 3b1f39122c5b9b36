// Stand-in for Flutter's engine: no Dart runs; it holds the Dart executor, whose binary messenger
// the app's channels talk over.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Built with no Context, unlike Flutter's engine, whose constructors need one.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
