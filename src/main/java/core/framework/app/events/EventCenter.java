package core.framework.app.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's event bus: one channel per int, created on first use.
 */
public class EventCenter {
    private static final EventCenter INSTANCE = new EventCenter();

    private final Map<Integer, Channel> channels = new HashMap<>();

    private EventCenter() {
    }

    public static EventCenter getInstance() {
        return INSTANCE;
    }

    public synchronized Channel getChannel(int channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            channel = new Channel();
            channels.put(channelId, channel);
        }
        return channel;
    }

    /**
     * Listeners are called in order of priority, highest first, and in order of registration
     * within one priority. A listener registered twice is called twice. Every listener is called,
     * whatever the others return; one unregistered during a notify is not called from then on.
     * One id may carry payloads of several types: a listener that cannot cast the payload it is
     * handed has not handled the event.
     */
    public static class Channel {
        private static final int DEFAULT_PRIORITY = 1000;

        private final List<Entry> entries = new ArrayList<>();

        public void register(EventListener listener) {
            register(listener, DEFAULT_PRIORITY);
        }

        public synchronized void register(EventListener listener, int priority) {
            int i = 0;
            while (i < entries.size() && entries.get(i).priority >= priority) {
                i++;
            }
            entries.add(i, new Entry(listener, priority));
        }

        public synchronized void unregister(EventListener listener) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).listener == listener) {
                    entries.remove(i).removed = true;
                }
            }
        }

        /**
         * Returns how many listeners handled the event, i.e. returned 1 or 2 from eventNotify.
         */
        public int notifyListeners(int eventId, Object data) {
            List<Entry> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(entries);
            }
            int handled = 0;
            for (Entry entry : snapshot) {
                if (entry.removed) {
                    continue;
                }
                try {
                    int result = entry.listener.eventNotify(eventId, data);
                    if (result == 1 || result == 2) {
                        handled++;
                    }
                } catch (ClassCastException e) {
                    // the id also names events of another payload, which this listener does not take
                }
            }
            return handled;
        }
    }

    private static class Entry {
        final EventListener listener;
        final int priority;
        volatile boolean removed;

        Entry(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}
