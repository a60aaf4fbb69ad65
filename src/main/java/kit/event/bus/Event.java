/*
 * Wraps the object given to dispatchEvent; one instance is shared by all listeners of a dispatch.
 */
package kit.event.bus;

/**
 * EventBus分发的事件
 */
public class Event {

    public interface Listener {
        void onEvent(Event event);
    }

    public final Object data;

    public Event(Object data) {
        this.data = data;
    }
}
