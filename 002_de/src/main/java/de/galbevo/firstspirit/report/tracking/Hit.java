package de.galbevo.firstspirit.report.tracking;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * Values stored in data() are all strings, keyed by these names.
 */
@GwtCompatible
public interface Hit extends Serializable {

    /**
     * The screen name of the hit. The {@link HitCategory} is automatically added as screen name.
     *
     * @see HitCategory
     */
    public final static String SCREEN_NAME = "_screenName";

    /** The category of the hit */
    public final static String CATEGORY = "_category";

    /**
     * The label of the hit.
     *
     *  Valid values: 1..255
     */
    public final static String LABEL = "_label";

    /** The action of the hit. The name of an event handler is preferred. */
    public final static String ACTION = "_action";

    /** The identifier (e.g. feature name, uuid, ect.) of the hit */
    public final static String UUID = "_uuid";

    /** Number of hits. Will be incremented if the identical hit is stored. */
    public final static String COUNT = "_count";

    /** The first tracking time of the hit */
    public final static String TIMESTAMP = "_timestamp";

    /** The current project ID ({@code Constants.PRESENTATION_PROJECT}, {@code Constants.MANAGER_PROJECT} or an actual project id) */
    public final static String PROJECT_NAME = "_project";

    //--- sub-features

    /** The exception message */
    public final static String MESSAGE = "_message";

    /**
     * The exception stacktrace as string, see {@code ReportUtil.stackTraceToString()}.
     */
    public final static String EXCEPTION = "_exception";

    /**
     * The severity level of the exception.
     *
     * Valid values:
     * SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST
     */
    public final static String LEVEL = "_level";

    /** The epoch time of the exception. */
    public final static String EXCEPTION_TIMESTAMP = "_exceptionTimestamp";

    /** The value key. */
    public final static String VALUE = "_value";

    /** Variable name. */
    public final static String VARIABLE = "_variable";

    /** Explanation */
    public final static String EXPLANATION = "_explanation";

    /** Event source */
    public final static String SOURCE = "_source";

    /** Event target */
    public final static String TARGET = "_target";

    // ---
    /** Retrieve a map of all hit relevant data */
    public Map<String,String> data();

    /** Retrieve the hit type */
    public HitType getType();

    /** Retrieve the hit UUID. */
    public UUID getUUID();

    /** Increment the counter value of the hit by the given increment value. */
    int increment(Hit increment);

    /** Track the hit using the given broker. */
    public Hit track(final SpecialistsBroker broker);

}
