// Stand-in for Flutter's Dart executor: it runs no Dart and only holds the binary messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * In Flutter, BinaryMessenger is an interface that DartExecutor itself implements; here it is
     * a separate class held in a field.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
