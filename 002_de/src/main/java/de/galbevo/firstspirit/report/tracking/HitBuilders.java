/*
 * Fluent builders turn set-once fields into a string map and pass it to HitImpl.create with the
 * builder's hit type. The shared base holds screen name, category, label, action and UUID. Each
 * subclass checks its own required fields in toMap, calls the base toMap, then adds its entries
 * under the Hit key constants. Every setter except EventBuilder.setValues throws
 * IllegalStateException when its field already holds a value. Each build call creates a fresh map.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.firstspirit.report.ReportUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class with builders for various hit types.
 */
public class HitBuilders {

    /**
     * Interface defining required and optional fields of a hit.
     *
     * @param <T> Actual Builder class
     */
    interface HitBuilder<T extends HitBuilder<T>> {

        // OPTIONAL
        public HitBuilder<T> setScreenName(final String name);
        public HitBuilder<T> setCategory(final String category);
        public HitBuilder<T> setCategory(final HitCategory category);

        // REQUIRED
        public HitBuilder<T> setLabel(final String label);
        /**
         * Label may stay unset when an action is given, because toMap then copies the action into
         * it.
         */
        public HitBuilder<T> setAction(final String action);
        public HitBuilder<T> setUUID(final UUID uuid);
        public HitBuilder<T> setUUID(String uuid);

        /**
         * In every builder here, build runs toMap first, so a missing required field shows up as
         * NullPointerException.
         */
        public Hit build();

    }

    /**
     * The self type T lets the shared setters return the concrete builder, so subclass setters can
     * follow in the same chain.
     */
    public static abstract class AbstractHitBuilder<T extends HitBuilder<T>> implements HitBuilder<T> {

        private String _screenName;
        private String _category;
        private String _label;
        private String _action;
        private UUID _uuid;


        public T setScreenName(final String name) {
            // The set-once check only sees non-null values, so after setScreenName(null) a later
            // call still succeeds. The other string setters behave the same way.
            if(_screenName != null) {
                throw new IllegalStateException("Field 'name' already set.");
            }
            _screenName = name;
            return (T) this;
        }

        public T setCategory(HitCategory category) {
            // Stores the constant's name, such as "SA", not its screen name "SiteArchitect". A
            // null category throws NullPointerException here.
            return setCategory(category.name());
        }

        public T setCategory(final String category) {
            if (_category != null) {
                throw new IllegalStateException("Field 'category' already set.");
            }
            _category = category;
            return (T) this;
        }

        public T setLabel(final String label) {
            if (_label != null) {
                throw new IllegalStateException("Field 'label' already set.");
            }
            // null passes this check. A 255-character label is accepted; 256 characters throw.
            if(label != null && label.length() > 255) {
                throw new IllegalArgumentException("Label length is limited to 255 characters");
            }

            _label = label;
            return (T) this;
        }

        public T setAction(final String action) {
            if (_action != null) {
                throw new IllegalStateException("Field 'action' already set.");
            }
            _action = action;
            return (T) this;
        }

        public T setUUID(final UUID uuid) {
            // Null is rejected before the set-once check, so it never marks the field as set.
            if (uuid == null) {
                throw new NullPointerException("INVALID " + " - Null values are not allowed!");
            } else {
                if (_uuid != null) {
                    throw new IllegalStateException("Field 'uuid' already set.");
                }
                _uuid = uuid;
                return (T) this;
            }
        }

        public T setUUID(final String uuid) {
            if (uuid == null) {
                throw new NullPointerException("INVALID " + " - Null values are not allowed!");
            } else {
                if (_uuid != null) {
                    throw new IllegalStateException("Field 'uuid' already set.");
                }
                // UUID.fromString throws IllegalArgumentException for text not in UUID form, and
                // the field then stays unset.
                _uuid = UUID.fromString(uuid);
                return (T) this;
            }

        }

        protected Map<String, String> toMap() {
            if(_label == null) {
                // Example: action "save" with no label gives label "save". The copy stays in
                // _label, so a later setLabel call throws.
                if(_action == null) {
                    throw new NullPointerException("Expected not null _label");
                } else {
                    // set label to action if label is null but action not
                    _label = _action;
                }
            }
            if (_action == null) {
                throw new NullPointerException("Expected not null _action");
            }
            if (_uuid == null) {
                throw new NullPointerException("Expected not null _uuid");
            }

            // ConcurrentHashMap rejects null keys and values. That is why optional fields are put
            // only when set and required ones are checked first.
            final Map<String, String> map = new ConcurrentHashMap<String, String>();
            map.put(Hit.LABEL, _label);

            if (_category != null) {
                map.put(Hit.CATEGORY, _category);
            }
            if (_screenName != null) {
                map.put(Hit.SCREEN_NAME, _screenName);
            }
            map.put(Hit.ACTION, _action);
            map.put(Hit.UUID, _uuid.toString());
            // Every new hit starts with a count of "1".
            map.put(Hit.COUNT, String.valueOf(1));

            return map;
        }
    }

    /**
     * Builder for regular exception hits.
     */
    public static class ExceptionBuilder extends AbstractHitBuilder<ExceptionBuilder> {
        private String _message;
        private String _exception;
        private String _exceptionTimestamp;
        private String _level;

        public ExceptionBuilder() {
        }

        /**
         * Copies the message, which may be null, and the text from ReportUtil.stackTraceToString.
         * A later setException call throws, and so does setMessage if the message was non-null.
         */
        public ExceptionBuilder(final Throwable throwable) {
            // import needed data from throwable
            //noinspection ThrowableResultOfMethodCallIgnored
            setMessage(throwable.getMessage());
            setException(ReportUtil.stackTraceToString(throwable));
        }

        public final ExceptionBuilder setMessage(final String message) {
            if (_message != null) {
                throw new IllegalStateException("Field 'message' already set.");
            }
            _message = message;
            return this;
        }

        public final ExceptionBuilder setException(final String exception) {
            if (_exception != null) {
                throw new IllegalStateException("Field 'exception' already set.");
            }
            _exception = exception;
            return this;
        }

        public ExceptionBuilder setLevel(final String level) {
            if (_level != null) {
                throw new IllegalStateException("Field 'level' already set.");
            }
            _level = level;
            return this;
        }

        public ExceptionBuilder setTimestamp(final long timestamp) {
            if (_exceptionTimestamp != null) {
                throw new IllegalStateException("Field 'timestamp' already set.");
            }
            // Stored as the decimal text of the long, for example 42 becomes "42".
            _exceptionTimestamp = String.valueOf(timestamp);
            return this;
        }

        @Override
        protected Map<String, String> toMap() {
            // Checked before the base fields, so a builder missing both reports _exception.
            if (_exception == null) {
                throw new NullPointerException("Expected not null _exception");
            }

            final Map<String, String> map = super.toMap();

            if (_message != null) {
                map.put(Hit.MESSAGE, _message);
            }

            map.put(Hit.EXCEPTION, _exception);

            if (_level != null) {
                map.put(Hit.LEVEL, _level);
            }
            if (_exceptionTimestamp != null) {
                map.put(Hit.EXCEPTION_TIMESTAMP, _exceptionTimestamp);
            }

            return map;
        }

        public Hit build() {
            return HitImpl.create(toMap(), HitType.EXCEPTION);
        }
    }

    /**
     * Builder for timing hits.
     */
    public static class TimingBuilder extends AbstractHitBuilder<TimingBuilder> {

        /**
         * Boxed, so null means unset and toMap can require it.
         */
        private Long _value;
        private String _variable;
        private String _explanation;

        public TimingBuilder setValue(final Long value) {
            if (_value != null) {
                throw new IllegalStateException("Field 'value' already set.");
            }
            _value = value;
            return this;
        }

        public TimingBuilder setVariable(final String variable) {
            if (_variable != null) {
                throw new IllegalStateException("Field 'variable' already set.");
            }
            _variable = variable;
            return this;
        }

        public TimingBuilder setExplanation(final String explanation) {
            if (_explanation != null) {
                throw new IllegalStateException("Field 'explanation' already set.");
            }
            _explanation = explanation;
            return this;
        }

        /**
         * Runs the runnable, then in a finally block sets variable, label, action and value to the
         * name and elapsed milliseconds, plus the UUID.
         */
        public TimingBuilder measure(String varName, Runnable runnable) {
            long start = System.currentTimeMillis();

            try {
                runnable.run();
            } finally {
                // Example: start 1000 and end 1250 give 250. These set-once calls throw if any of
                // the fields was already set, including on a second measure call. Such an
                // exception replaces one thrown by the runnable.
                final long stop = System.currentTimeMillis() - start;

                // Set name, value and a UUID derived from the name.
                setVariable(varName)
                        .setLabel(varName)
                        .setAction(varName)
                        .setValue(stop);
                // nameUUIDFromBytes makes a name-based UUID, so the same varName always yields the
                // same UUID. getBytes uses the platform default charset.
                setUUID(UUID.nameUUIDFromBytes(varName.getBytes()));
            }

            return this;
        }

        @Override
        protected Map<String, String> toMap() {

            if (_variable == null) {
                throw new NullPointerException("Expected not null _variable");
            }
            if (_value == null) {
                throw new NullPointerException("Expected not null _value");
            }

            final Map<String, String> map = super.toMap();

            // The value is written as decimal text.
            map.put(Hit.VALUE, String.valueOf(_value));
            map.put(Hit.VARIABLE, _variable);
            if (_explanation != null) {
                map.put(Hit.EXPLANATION, _explanation);
            }
            return map;
        }

        public Hit build() {
            return HitImpl.create(toMap(), HitType.TIMING);
        }
    }

    /**
     * Builder for statistic hits.
     */
    public static class StatsBuilder extends AbstractHitBuilder<StatsBuilder> {

        /**
         * Unlike TimingBuilder, the value is free text, and it is required.
         */
        private String _value;

        public StatsBuilder setValue(final String value) {
            if (_value != null) {
                throw new IllegalStateException("Field 'value' already set.");
            }
            _value = value;
            return this;
        }

        @Override
        protected Map<String, String> toMap() {
            if (_value == null) {
                throw new NullPointerException("Expected not null _value");
            }

            final Map<String, String> map = super.toMap();

            map.put(Hit.VALUE, _value);

            return map;
        }

        public Hit build() {
            return HitImpl.create(toMap(), HitType.STATS);
        }
    }

    /**
     * Builder for event hits.
     */
    public static class EventBuilder extends AbstractHitBuilder<EventBuilder> {

        private String _value;
        private Map<String, String> _values;
        private String _source;
        private String _target;

        public EventBuilder setValue(final String value) {
            if (_value != null) {
                throw new IllegalStateException("Field 'value' already set.");
            }
            _value = value;
            return this;
        }

        /**
         * Not set-once: a later call replaces the map. The map is kept by reference and only read
         * when toMap runs.
         */
        public EventBuilder setValues(final Map<String, String> values) {
            _values = values;
            return this;
        }

        public EventBuilder setSource(final String source) {
            if (_source != null) {
                throw new IllegalStateException("Field 'source' already set.");
            }
            _source = source;
            return this;
        }

        public EventBuilder setTarget(final String target) {
            if (_target != null) {
                throw new IllegalStateException("Field 'target' already set.");
            }
            _target = target;
            return this;
        }

        @Override
        protected Map<String, String> toMap() {

            // No fields are required beyond the base ones.
            final Map<String, String> map = super.toMap();
            if (_value != null) {
                map.put(Hit.VALUE, _value);
            }
            if (_source != null) {
                map.put(Hit.SOURCE, _source);
            }
            if (_target != null) {
                map.put(Hit.TARGET, _target);
            }
            if (_values != null) {
                // Entries are added only for keys not already present, so builder fields win. For
                // example, values {"_label": "x", "k": "v"} keep the builder's label and add "k".
                // A null key or value makes ConcurrentHashMap throw NullPointerException.
                for (Map.Entry<String, String> entries : _values.entrySet()) {
                    if (!map.containsKey(entries.getKey())) {
                        map.put(entries.getKey(), entries.getValue());
                    }
                }
            }
            return map;
        }

        public Hit build() {
            return HitImpl.create(toMap(), HitType.EVENT);
        }

    }
}
