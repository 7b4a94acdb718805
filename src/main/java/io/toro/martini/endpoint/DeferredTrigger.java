package io.toro.martini.endpoint;

/**
 * A trigger made by an endpoint's factory, fired later with each context the endpoint makes.
 */
public interface DeferredTrigger<T> {

    /**
     * A callback that does nothing.
     */
    Runnable NO_OP = () -> { };

    T fire(Context context);
}
