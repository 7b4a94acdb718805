package io.toro.martini.endpoint;

/**
 * What an endpoint sets going with each context it makes.
 */
public interface Trigger {

    void fire(Context context) throws Exception;
}
