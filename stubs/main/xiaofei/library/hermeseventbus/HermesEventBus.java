// Stand-in for HermesEventBus: the cross-process event bus, here within one process, handing on to
// greenrobot's default EventBus.
package xiaofei.library.hermeseventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * This stub has no init or destroy step. HermesEventBus must be initialised with a Context before
 * use.
 */
public class HermesEventBus {

    private static final HermesEventBus INSTANCE = new HermesEventBus();

    private final EventBus eventBus = EventBus.getDefault();

    public static HermesEventBus getDefault() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public boolean isRegistered(Object subscriber) {
        return eventBus.isRegistered(subscriber);
    }

    public void post(Object event) {
        eventBus.post(event);
    }

    public void postSticky(Object event) {
        eventBus.postSticky(event);
    }

    public <T> T getStickyEvent(Class<T> eventType) {
        return eventBus.getStickyEvent(eventType);
    }

    public <T> T removeStickyEvent(Class<T> eventType) {
        return eventBus.removeStickyEvent(eventType);
    }
}
