// Stand-in for the RongIM chat SDK: thrown by RongIMClient.registerMessageType for a class without @MessageTag.
package io.rong.imlib;

public class AnnotationNotFoundException extends Exception {
    public AnnotationNotFoundException(String message) {
        super(message);
    }
}
