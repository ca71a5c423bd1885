/*
 * Holds a consumer only weakly so the wrapper does not keep it alive, forwarding each accepted
 * value while it exists and dropping values once it is collected.
 */
package de.galbevo.common;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public class WeakConsumerWrapper<T> extends WeakReference<Consumer<T>> implements Consumer<T>, Collectable {

    private final String _identifier;

    public WeakConsumerWrapper(final Consumer<T> consumer) {
        super(consumer);
        // Captured now so toString can still name the consumer after collection.
        _identifier = consumer.toString();
    }

    @Override
    public void accept(final T t) {
        // Read once, since the referent may be cleared between two calls.
        final Consumer<T> consumer = get();
        if (consumer != null) {
            consumer.accept(t);
        }
    }

    @Override
    public boolean isCollected() {
        return get() == null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + _identifier + (isCollected() ? ", collected]" : "]");
    }
}
