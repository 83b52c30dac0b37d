package core.framework.app.events;

/**
 * The same bus as EventCenter, reached under another name.
 */
public class EventManager {
    private EventManager() {
    }

    public static EventCenter getInstance() {
        return EventCenter.getInstance();
    }
}
