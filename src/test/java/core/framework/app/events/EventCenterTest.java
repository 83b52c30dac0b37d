/*
 * Checks EventCenter channels: listeners run by priority, highest first, and by registration order
 * within one priority; unregistering during a notification takes effect at once; and
 * notifyListeners returns a count. Each test takes its own channel number on the shared instance,
 * and JUnit's new instance per test gives each test a fresh calls list.
 */
package core.framework.app.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventCenterTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Each call is recorded as name:eventId:data, and the listener returns the given result.
     */
    private EventListener listener(final String name, final int result) {
        return new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                calls.add(name + ":" + eventId + ":" + data);
                return result;
            }
        };
    }

    @Test
    public void listenersRunByPriorityThenRegistrationOrderOnTheirChannelOnly() {
        EventCenter.Channel channel = EventCenter.getInstance().getChannel(1001);
        channel.register(listener("low", 2), 100);
        channel.register(listener("first", 2), 1000);
        channel.register(listener("mid", 2), 500);
        channel.register(listener("second", 2), 1000);
        EventCenter.getInstance().getChannel(1002).register(listener("other", 2), 1000);

        channel.notifyListeners(7, "x");

        // Priority 1000 comes first, with first ahead of second as registered, then 500 and 100;
        // the listener on channel 1002 is never called.
        assertEquals(Arrays.asList("first:7:x", "second:7:x", "mid:7:x", "low:7:x"), calls);
    }

    @Test
    public void listenerUnregisteredDuringNotifyIsNotCalledAgain() {
        final EventCenter.Channel channel = EventCenter.getInstance().getChannel(1003);
        final EventListener later = listener("later", 2);
        EventListener remover = new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                calls.add("remover:" + eventId);
                channel.unregister(this);
                channel.unregister(later);
                return 2;
            }
        };
        channel.register(remover, 1000);
        channel.register(listener("kept", 2), 500);
        channel.register(later, 100);

        channel.notifyListeners(1, null);
        channel.notifyListeners(2, null);

        // remover runs first and removes both itself and later, so later is skipped in the same
        // pass and neither of them runs again.
        assertEquals(Arrays.asList("remover:1", "kept:1:null", "kept:2:null"), calls);
    }

    @Test
    public void notifyReturnsHowManyListenersHandledTheEvent() {
        EventCenter.Channel channel = EventCenter.getInstance().getChannel(1004);
        assertEquals(0, channel.notifyListeners(1, null));

        channel.register(listener("consumed", 1), 1000);
        channel.register(listener("ignored", 3), 1000);
        channel.register(listener("handled", 2), 1000);
        channel.register(listener("silent", 0), 1000);

        // All four listeners are called, but only two of their results count as handled.
        assertEquals(2, channel.notifyListeners(1, null));
        assertEquals(4, calls.size());
    }
}
