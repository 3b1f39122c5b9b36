// Stand-in for Flutter's method call result (O0.m_2): how a handler answers one call.
package O0;

public interface m_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
