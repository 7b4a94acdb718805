package io.toro.martini.endpoint;

/**
 * Makes the deferred triggers of one kind of endpoint.
 */
public abstract class BaseDeferredTriggerFactory<E, T> {
    protected final Class<E> endpointClass;

    protected BaseDeferredTriggerFactory(Class<E> endpointClass) {
        this.endpointClass = endpointClass;
    }

    public abstract DeferredTrigger<T> create(E endpoint, Trigger trigger);
}
