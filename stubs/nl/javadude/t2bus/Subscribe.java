// Stand-in for the t2bus library, which Maven Central does not serve.
package nl.javadude.t2bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of one parameter that {@link EventBus#post(Object)} calls with the events that
 * parameter takes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
