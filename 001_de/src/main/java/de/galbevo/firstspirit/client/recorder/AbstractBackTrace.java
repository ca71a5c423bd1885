package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.RingBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Base class for back traces.
 */
abstract class AbstractBackTrace implements BackTrace {
    protected static final String TAG = "BackTrace";

  /**
   * Holds the recorded elements. toString iterates it directly, so it must be set before toString
   * is called, though empty slots holding null are skipped.
   */
  protected RingBuffer<BackTraceElement> _backTraces;

    /**
     * {@inheritDoc}
     */
    @Override
    public Document toDocument() {
        return BackTraceUtil.createDocument(this);
    }

    /**
     * Pretty string representation of this back trace.
     * As a precondition the class derived must have protected fields.
     *
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(getTag()).append("]\n");

        // getDeclaredFields lists only fields declared by the concrete subclass, so inherited
        // fields such as _backTraces are not printed here; they are handled below. Names keep
        // their underscore, unlike the element names in BackTraceUtil's XML.
        for(final Field field : getClass().getDeclaredFields()) {
            if (Modifier.isProtected(field.getModifiers())) {
                try {
                    final String value = String.valueOf(field.get(this));
                    // String.valueOf turns a null field into "null", so this skips null fields as
                    // well as empty strings. For example, _user="bob" and _id=null give only "
                    // _user='bob'".
                    if("".equals(value) || "null".equals(value)) {
                        continue;
                    }
                  sb.append("    ").append(field.getName()).append("='").append(value).append('\'').append("\n");
                } catch (final IllegalArgumentException e) {
                    // A field that cannot be read is logged at debug level and left out, and
                    // rendering continues with the next field.
                    Logging.logDebug("Object is not an instance of the class or interface - ", e, EventBackTrace.class);
                } catch (final IllegalAccessException e) {
                    Logging.logDebug("Unaccessible instance field or null field - ", e, EventBackTrace.class);
                }
            }
        }

        for (final BackTraceElement backTraceElement : _backTraces) {
            if (backTraceElement != null) {
                sb.append("        ");
                sb.append(backTraceElement.toString());
            }
        }

        return sb.toString();
    }


    /**
     * Base class for back trace elements.
     */
    static abstract class AbstractBackTraceElement implements BackTraceElement {

        protected static final String TAG = "BackTraceElement";

        protected List<BackTraceElement> _additionalTraces;

        /**
         * {@inheritDoc}
         */
        @Override
        public Document toDocument() {
            return BackTraceUtil.createDocument(this);
        }


        /**
         * Pretty (java)string representation of this backtrace element.
         * As a precondition the class derived must have protected fields.
         *
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The leading newline puts each element's tag on its own line when a parent appends it
            // after its indentation.
            final StringBuilder sb = new StringBuilder("\n");
            sb.append("    [").append(getTag()).append("]").append("\n");

            for(final Field field : getClass().getDeclaredFields()) {
                if (Modifier.isProtected(field.getModifiers())) {
                    try {
                        final String value = String.valueOf(field.get(this));
                        if("".equals(value) || "null".equals(value)) {
                            continue;
                        }
                        sb.append("        ").append(field.getName()).append("='").append(value).append('\'').append("\n");
                    } catch (final IllegalArgumentException e) {
                        Logging.logDebug("Object is not an instance of the class or interface - ", e, EventBackTrace.class);
                    } catch (final IllegalAccessException e) {
                        Logging.logDebug("Unaccessible instance field or null field - ", e, EventBackTrace.class);
                    }
                }
            }

            // A null list means there are no nested elements. Each listed entry must be non-null,
            // because its toString is called directly.
            if(_additionalTraces != null) {
                for (final BackTraceElement backTraceElement : _additionalTraces) {
                    sb.append("        ");
                    sb.append(backTraceElement.toString());
                }
            }

            return sb.toString();
        }

        /**
         * Returns this element unchanged.
         *
         * {@inheritDoc}
         */
        public BackTraceElement injectBaseEvent(String baseEvent) {
            // Ignores the base event and returns the element as it is; subclasses that need the
            // event override this.
            return this;
        }
    }
}
