/*
 * Describes how an action is handled: done() returns a shared instance that ignores results,
 * request sends a keyed request answered through a HandleResult, handle requires events under key
 * REQUIRE, and async defers to a HandleAsyncCallback. Instances come only from these factories.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;

public final class Handle<R extends Serializable> {

    public enum Key {

        LOCAL,
        REQUIRE,
        ASYNC;
    }

    /**
     * Uses key LOCAL with no request, events or async callback; ActionHandleDispatcher returns it
     * for events that have no unit.
     */
    private static final Handle<Serializable> LAYABOUT = new Handle<Serializable>(Key.LOCAL, null, layabout(), null, null);

    private final Enum<?> _key;
    private final Serializable _request;
    private final HandleResult<R> _callback;
    private final ActionEvent[] _event;
    private final HandleAsyncCallback _asyncCallback;

    public static Handle<Serializable> done() {

        return LAYABOUT;
    }

    public static <R extends Serializable> Handle<R> request(Enum<?> key, Serializable request, HandleResult<R> callback) {

        return new Handle<R>(key, request, callback, null, null);
    }

    /**
     * Unlike Grant.require, the caller supplies the callback here; it is typed Nothing, which
     * cannot be instantiated, so onSuccess can only receive null.
     */
    public static Handle<Nothing> handle(HandleResult<Nothing> callback, ActionEvent... events) {

        return new Handle<Nothing>(Key.REQUIRE, null, callback, events, null);
    }

    public static Handle<Serializable> async(HandleAsyncCallback asyncCallback) {

        return new Handle<Serializable>(Key.ASYNC, null, null, null, asyncCallback);
    }

    public Enum<?> getKey() {

        return _key;
    }

    public Serializable getRequest() {

        return _request;
    }

    public HandleResult<R> getCallback() {

        return _callback;
    }

    public ActionEvent[] getEvents() {

        // Returns the stored array itself rather than a copy as Grant.getEvents does, so a
        // caller's changes to it reach this handle.
        return _event;
    }

    public HandleAsyncCallback getAsyncCallback() {

        return _asyncCallback;
    }

    private Handle(Enum<?> key, Serializable request, HandleResult<R> callback, ActionEvent[] event, HandleAsyncCallback asyncCallback) {

        _key = key;
        _request = request;
        _callback = callback;
        _event = event;
        _asyncCallback = asyncCallback;
    }

    private static HandleResult<Serializable> layabout() {

        return new HandleResult<Serializable>() {

            public void onFailure(Throwable throwable) {}

            public void onSuccess(Serializable result) {}
        };
    }
}
