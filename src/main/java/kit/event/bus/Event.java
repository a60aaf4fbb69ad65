package kit.event.bus;

/**
 * EventBus分发的事件
 */
public class Event {

    public interface Listener {
        void onEvent(Event event);
    }

    public final String type;

    public final Object data;

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }
}
