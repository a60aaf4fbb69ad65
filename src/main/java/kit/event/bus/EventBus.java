/*
 * Process-wide singleton that maps event type names to listener lists kept sorted by priority;
 * dispatch runs the listeners synchronously on the caller's thread.
 */
package kit.event.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步事件总线：同一类型的监听按优先级从高到低调用，同优先级按添加顺序
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<String, List<Entry>> listeners = new HashMap<>();

    private static class Entry {
        final int priority;
        final Event.Listener listener;

        Entry(int priority, Event.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void addListener(String type, int priority, Event.Listener listener) {
        List<Entry> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        int index = 0;
        // Skips every entry with equal or higher priority, so ties keep their add order. Example:
        // priorities [5,3] plus 3 gives index 2 and [5,3,3]; adding 4 then gives index 1 and
        // [5,4,3,3].
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Entry(priority, listener));
    }

    public void dispatchEvent(String type, Object data) {
        List<Entry> list;
        synchronized (this) {
            // Copies the list under the lock and calls listeners outside it, so a listener can add
            // listeners without a ConcurrentModificationException; new listeners join only later
            // dispatches. An unknown type calls nothing.
            list = listeners.containsKey(type) ? new ArrayList<>(listeners.get(type)) : new ArrayList<Entry>();
        }
        Event event = new Event(data);
        for (Entry entry : list) {
            entry.listener.onEvent(event);
        }
    }
}
