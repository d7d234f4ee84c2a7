// Stand-in for the t2bus library, which Maven Central does not serve.
package nl.javadude.t2bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls each registered method marked {@link Subscribe} whose one parameter takes the posted event.
 */
public class EventBus {
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Subscriber failed on " + event, e);
                    }
                }
            }
        }
    }
}
