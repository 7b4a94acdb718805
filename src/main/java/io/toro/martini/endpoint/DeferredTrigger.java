package io.toro.martini.endpoint;

/**
 * A trigger made by an endpoint's factory, fired later with each context the endpoint makes.
 */
public interface DeferredTrigger<T> {

    T fire(Context context);
}
