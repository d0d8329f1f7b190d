package com.zentatix.utils;

/**
 * A {@code Functional interface} for throttled method invocation. An object can implement this interface
 * when it is meant to be callable as a function (and returning a result) but the result is wrapped in
 * a {@link #call()} method, thereby allowing the destination of execution to occur on the other side
 * of the call using {@link RequestThrottler} services.
 *
 * @param <V> the return type. Set to {@code null} (along with the return type using the generic type syntax)
 *            if no values are returned/needed.
 */
public interface ThrottleCallback<V> {

    /**
     * Unlike Callable, declares no checked exception; anything thrown is unchecked and
     * throttleIfRequired passes it to tryHandle.
     */
    V call();
}
