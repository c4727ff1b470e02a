/*
 * Immutable holder for a connection failure's message and a class name, both set once in the
 * constructor and only read afterwards.
 */
package to.talk.doorProxy.socket;

public class DoorConnectionFailureEvent {
    private final String _message;
    private final String _class;

    public DoorConnectionFailureEvent(String message, String className) {
        this._message = message;
        this._class = className;
    }
    
    public String getMessage() {
        return this._message;
    }
    
    public String getClassName() {
        return _class;
    }
}
