package core.framework.app.events;

/**
 * Receives the events of the channels it is registered on.
 */
public interface EventListener {
    /**
     * Returns 1 or 2 when the event was handled here, 3 (or anything else) when it was not.
     */
    int eventNotify(int eventId, Object data);
}
