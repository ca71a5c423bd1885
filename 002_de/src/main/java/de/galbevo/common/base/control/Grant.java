/*
 * Describes how an action request is decided: locally, by a keyed request whose GrantResult judges
 * the reply, asynchronously through a GrantAsyncCallback, or by requiring events. Instances come
 * only from the static factories.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;
import java.util.Arrays;

public final class Grant<R extends Serializable> {

    public enum Key {

        LOCAL,
        REQUIRE,
        ASYNC;
    }

    /**
     * Both use key LOCAL with no request, events or async callback; only the callback's answer to
     * onSuccess, true or false, differs.
     */
    private static final Grant<Serializable> GRANTOR = new Grant<Serializable>(Key.LOCAL, null, grantor(true), null, null);
    private static final Grant<Serializable> REJECTOR = new Grant<Serializable>(Key.LOCAL, null, grantor(false), null, null);
    private final Enum<?> _key;
    private final Serializable _request;
    private final GrantResult<R> _callback;
    private final ActionEvent[] _events;
    private final GrantAsyncCallback _asyncCallback;

    public static Grant<? extends Serializable> grant() {

        return GRANTOR;
    }

    public static Grant<Serializable> reject() {

        return REJECTOR;
    }

    /**
     * The key is typed as any enum, so callers may pass their own request keys rather than Key.
     */
    public static <R extends Serializable> Grant<R> request(Enum<?> key, Serializable requests, GrantResult<R> callback) {

        return new Grant<R>(key, requests, callback, null, null);
    }

    public static Grant<Serializable> async(GrantAsyncCallback asyncCallback) {

        return new Grant<Serializable>(Key.ASYNC, null, null, null, asyncCallback);
    }

    /**
     * Stores the given events with key REQUIRE and a granting callback; the varargs array is kept
     * as passed, and only getEvents copies it.
     */
    public static Grant<Nothing> require(ActionEvent... event) {

        return new Grant<Nothing>(Key.REQUIRE, null, grantor(true), event, null);
    }

    public Enum<?> getKey() {

        return _key;
    }

    public Serializable getRequest() {

        return _request;
    }

    public GrantResult<R> getCallback() {

        return _callback;
    }

    public ActionEvent[] getEvents() {

        // Cloning keeps callers from changing the stored array; grants without events return null.
        return _events == null ? null : _events.clone();
    }

    public GrantAsyncCallback getAsyncCallback() {

        return _asyncCallback;
    }

    private Grant(Enum<?> key, Serializable request, GrantResult<R> callback, ActionEvent[] event, GrantAsyncCallback asyncCallback) {

        _key = key;
        _request = request;
        _callback = callback;
        _events = event;
        _asyncCallback = asyncCallback;
    }

    /**
     * Generic so that one factory serves GRANTOR, REJECTOR and require(); onFailure answers false
     * whatever grant is.
     */
    private static <T extends Serializable> GrantResult<T> grantor(final boolean grant) {

        return new GrantResult<T>() {

            public boolean onFailure(Throwable throwable) {

                return false;
            }

            public boolean onSuccess(T result) {

                return grant;
            }

            public String toString() {

                return grant ? "GRANT" : "REJECT";
            }
        };
    }

    public String toString() {

        // Example: a require() grant with one event prints Grant[[event]/GRANT], and grant()
        // prints Grant[GRANT].
        return "Grant[" + (_events != null ? Arrays.<ActionEvent>toString(_events) + '/' : "") + _callback + ']';
    }
}
