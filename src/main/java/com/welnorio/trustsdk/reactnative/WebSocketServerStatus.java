package com.welnorio.trustsdk.reactnative;

import java.net.BindException;
import java.util.Locale;

final class WebSocketServerStatus {
    static final String ERROR_PORT_IN_USE = "websocket_port_in_use";
    static final String ERROR_STARTUP_FAILED = "websocket_startup_failed";

    static final String PORT_IN_USE_MESSAGE = "SDK connection is already in use. Close the other WelnoRio app, then restart this app.";
    static final String STARTUP_FAILED_MESSAGE = "SDK debug connection could not start. Restart this app.";

    private final String status;
    private final String errorCode;
    private final String message;
    private final int port;

    private WebSocketServerStatus(String status, String errorCode, String message, int port) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.port = port;
    }

    static WebSocketServerStatus starting(int port) {
        return new WebSocketServerStatus("starting", null, null, port);
    }

    static WebSocketServerStatus running(int port) {
        return new WebSocketServerStatus("server_running", null, null, port);
    }

    static WebSocketServerStatus stopped(int port) {
        return new WebSocketServerStatus("stopped", null, null, port);
    }

    static WebSocketServerStatus startupFailure(Throwable error, int port) {
        if (isAddressAlreadyInUse(error)) {
            return new WebSocketServerStatus("error", ERROR_PORT_IN_USE, PORT_IN_USE_MESSAGE, port);
        }
        return new WebSocketServerStatus("error", ERROR_STARTUP_FAILED, STARTUP_FAILED_MESSAGE, port);
    }

    private static boolean isAddressAlreadyInUse(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            String normalizedMessage = message == null ? "" : message.toLowerCase(Locale.US);
            if (normalizedMessage.contains("address already in use")
                    || normalizedMessage.contains("eaddrinuse")) {
                return true;
            }
            if (current instanceof BindException && normalizedMessage.contains("already in use")) {
                return true;
            }
        }
        return false;
    }

    String getStatus() {
        return status;
    }

    String getErrorCode() {
        return errorCode;
    }

    String getMessage() {
        return message;
    }

    int getPort() {
        return port;
    }
}
