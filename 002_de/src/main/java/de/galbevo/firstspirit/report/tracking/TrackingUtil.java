package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TrackingAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.swing.Action;

/**
 * Helper class for creating tracking handlers. This enum simplifies operations
 * for tracking executed actions like {@link javax.swing.Action} in the Swing GUI.
 * <p>
 * <p>
 * This Class contains several methods for easy access to the <code>TrackingService</code>.
 * </p>
 *
 */
public enum TrackingUtil {;

	/**
	 * The class object serves as the logging category for the debug message below.
	 */
	private static final Class<?> LOGGER = TrackingUtil.class;

    /**
     * A <code>HitBuffer</code> serves to store <code>Hit</code>s generated before having a <code>Broker</code> to track against.
     */
    private static final HitBufferImpl _offlineHits = new HitBufferImpl(new HitBuffer.FlushBufferCallback() {
        // Called when the offline buffer is full and no broker has turned up yet; buffered hits
        // are logged as dropped here and are not sent.
        @Override
        public void flush(Collection<Hit> elements) {
            // Buffered hits are discarded, so usage recorded before any broker exists can be lost
            // once the buffer fills.
            Logging.logDebug("Temp-HitBuffer full but no broker available. Trashing all hits.", LOGGER);
        }
    });

    /**
     * Helper method for tracking {@link Action}s. The method can be used, when receiving an instance
     * of {@link Host}, which isn't passed to the constructor method of the class in charge of the actual
     * tracking.<br> e.g. for an action listener attached to a GUI fragment.
     *
     * @param action the <code>Action</code> to track
     * @param host   the {@link Host} for tracking the action
     * @throws java.lang.IllegalArgumentException Thrown when the instance of the given {@link Action} was created as an anonymous class.
     */
    public static void track(final Host host, final Action action) {
        // Without a user service no broker can be built, and the null broker makes the hit go into
        // the offline buffer instead of being sent.
        final UserService userService = host.getUserService();
        SpecialistsBroker broker = null;
        if (userService != null) {
            // Wraps the user service so that tracking and UI specialists are requested through it.
            broker = UserServiceDelegatingSpecialistsBroker.from(userService);
        }
        track(broker, action);
    }

    /**
     * Helper method for tracking {@link Action}s. The method key for storing the <code>Action</code> in the
     * backend is a uuid created from the name of the <code>Action</code>'s class.
     *
     * @param action the <code>Action</code> to track
     * @param broker the <code>Broker</code> to track against.
     * @throws java.lang.IllegalArgumentException Thrown when the instance of the given {@link Action} was created as an anonymous class.
     */
    public static void track(final SpecialistsBroker broker, final Action action) {
        // Anonymous classes get generated names such as Outer$1 that change with declaration
        // order, so a UUID derived from them would not identify the action reliably.
        if (action.getClass().isAnonymousClass()) {
            throw new IllegalArgumentException("The given action parameter should be a non anonymous class");
        }

        // The fully qualified class name is the stable key, so renaming or moving an action class
        // yields a new UUID and starts a separate series in the backend.
        final String name = action.getClass().getName();
        // Name-based (type 3, MD5) UUID: the same class name always gives the same UUID on every
        // run. getBytes uses the platform default charset.
        final UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());

        track(broker, uuid, action);
    }

    /**
     * Helper method for tracking {@link Action}s. The method key for storing the <code>Action</code> in the
     * backend is the <code>uuid</code> passed as <strong>uuid</strong>.
     *
     * @param broker the <code>Broker</code> to track against.
     * @param uuid   the <code>UUID</code> identifier for the Action to track
     * @param action the <code>Action</code> to track
     */
    public static void track(final SpecialistsBroker broker, final UUID uuid, final Action action) {
        // Only converts to the string form; no validation beyond what UUID already guarantees.
        track(broker, uuid.toString(), action);
    }

    /**
     * Helper method for tracking {@link Action}s. The method key for storing the <code>Action</code> in the
     * backend is the <code>uuid</code> passed as <strong>uuid</strong>.
     *
     * @param broker the <code>Broker</code> to track against
     * @param uuid   the <code>String</code> identifier for the Action to track
     * @param action the {@link Action} to track
     */
    public static void track(final SpecialistsBroker broker, final String uuid, final Action action) {
        // The action field carries the class name, while the label carries the action's display
        // name.
        final String name = action.getClass().getName();

        Window applicationWindow = null;
        // The application window is looked up only with a broker; otherwise null is passed on as
        // the parent for finding the active window.
        if (broker != null) {
            final UIAgent uiAgent = broker.requestSpecialist(UIAgent.TYPE);
            applicationWindow = (uiAgent != null ? uiAgent.getApplicationWindow() : null);
        }
        // The active window's class name becomes the screen name, so hits record where the action
        // was triggered.
        final Window activeWindow = GuiUtil.getActiveWindow(applicationWindow);
        // String.valueOf turns an action without a NAME value into the label "null" rather than
        // failing.
        final Hit hit = new HitBuilders.EventBuilder()
                .setUUID(uuid)
                .setAction(name).setLabel(String.valueOf(action.getValue(Action.NAME)))
                .setCategory(HitCategory.SA.name())
                .setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName())
                .build();

        _track(broker, hit);
    }

    /**
     * Track an explicit action e.g 'open a dialog'.
     *
     * @param host      the {@link Host} for tracking the action
     * @param trackItem the type of the tracking event
     * @param category  the category context of the tracking event
     */
    public static void track(final Host host, final UsageTrackingPoint trackItem, final HitCategory category) {
        // The tracking point supplies both the label and the fixed UUID, so callers cannot
        // mismatch them.
        track(host, trackItem.getLabel(), trackItem.getUuid(), category);
    }

    /**
     * Track an explicit action e.g 'open a dialog'.
     *
     * @param host           the {@link Host} for tracking the action
     * @param itemAnnotation the annotation of the tracking event
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     */
    public static void track(final Host host, final String itemAnnotation, final String uuid, final HitCategory category) {
        // UUID.fromString throws IllegalArgumentException for a malformed string before anything
        // is tracked.
        track(host, itemAnnotation, UUID.fromString(uuid), category);
    }

    /**
     * Track an explicit action e.g 'open a dialog'.
     *
     * @param host           the {@link Host} for tracking the action
     * @param itemAnnotation the annotation of the tracking event
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     */
    public static void track(final Host host, final String itemAnnotation, final UUID uuid, final HitCategory category) {
        final UserService userService = host.getUserService();
        SpecialistsBroker broker = null;
        if (userService != null) {
            // Same broker derivation as the action variant; a host without a user service ends up
            // in the offline buffer.
            broker = UserServiceDelegatingSpecialistsBroker.from(userService);
        }
        track(broker, itemAnnotation, uuid, category);
    }

    /**
     * Track an explicit action e.g 'open a dialog'.
     *
     * @param broker    the <code>Broker</code> to track against.
     * @param trackItem the type of the tracking event
     * @param category  the category context of the tracking event
     */
    public static void track(final SpecialistsBroker broker, final UsageTrackingPoint trackItem, final HitCategory category) {
        track(broker, trackItem.getLabel(), trackItem.getUuid(), category);
    }

    /**
     * Track an (explicit) action e.g 'open a dialog'. The tracking event is identified by the {@link UUID} 'uuid'.
     *
     * @param broker         the <code>Broker</code> to track against.
     * @param itemAnnotation the annotation of the tracking item
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     */
    public static void track(final SpecialistsBroker broker, final String itemAnnotation, final String uuid, final HitCategory category) {
        // A malformed uuid string fails here with IllegalArgumentException.
        track(broker, itemAnnotation, UUID.fromString(uuid), category);
    }

    /**
     * Track an (explicit) action e.g 'open a dialog'. The tracking event is identified by the {@link UUID} 'uuid'.
     *
     * @param broker         the <code>Broker</code> to track against.
     * @param itemAnnotation the annotation of the tracking item
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     */
    public static void track(final SpecialistsBroker broker, final String itemAnnotation, final UUID uuid, final HitCategory category) {

        // A null annotation becomes the text "null", which is used for both action and label.
        final String name = String.valueOf(itemAnnotation);

        Window applicationWindow = null;
        if (broker != null) {
            final UIAgent uiAgent = broker.requestSpecialist(UIAgent.TYPE);
            applicationWindow = (uiAgent != null ? uiAgent.getApplicationWindow() : null);
        }
        final Window activeWindow = GuiUtil.getActiveWindow(applicationWindow);
        // category.name() requires a non-null category; a null one throws NullPointerException
        // while building the hit.
        final Hit hit = new HitBuilders.EventBuilder()
                .setUUID(uuid)
                .setAction(name).setLabel(name)
                .setCategory(category.name())
                .setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName())
                .build();

        _track(broker, hit);
    }


    /**
     * Track an (explicit) action together with an additional <code>payload</code>, against the
     * broker of the given connection.
     *
     * @param connection the connection whose broker is tracked against.
     * @param trackItem  the type of the tracking event
     * @param category   the category context of the tracking event
     * @param payload    additional <code>payload</code>
     */
    public static void track(final Connection connection, final UsageTrackingPoint trackItem, final HitCategory category, final String payload) {
        track(connection.getBroker(), trackItem, category, payload);
    }

    /**
     * Track an (explicit) action together with additional <code>payload</code> values, against the
     * broker of the given connection.
     *
     * @param connection the connection whose broker is tracked against.
     * @param trackItem  the type of the tracking event
     * @param category   the category context of the tracking event
     * @param payload    additional <code>payload</code> entries
     */
    public static void track(final Connection connection, final UsageTrackingPoint trackItem, final HitCategory category, final Map<String, String> payload) {
        track(connection.getBroker(), trackItem, category, payload);
    }

    /**
     * Track an (explicit) action e.g 'open a dialog'. The <code>payload</code> is stored under the key "_value".
     *
     * @param broker    the <code>Broker</code> to track against.
     * @param trackItem the type of the tracking event
     * @param category  the category context of the tracking event
     * @param payload   additional <code>payload</code> e.g project name, find dialog search.
     */
    public static void track(final SpecialistsBroker broker, final UsageTrackingPoint trackItem, final HitCategory category, final String payload) {
        // The single payload value goes under the key "_value"; singletonMap is immutable and
        // accepts a null value.
        track(broker, trackItem, category, Collections.singletonMap("_value", payload));
    }

    /**
     * Track an (explicit) action e.g 'open a dialog' together with additional <code>payload</code> values.
     *
     * @param broker    the <code>Broker</code> to track against.
     * @param trackItem the type of the tracking event
     * @param category  the category context of the tracking event
     * @param payload   additional <code>payload</code> entries e.g project name, find dialog search.
     */
    public static void track(final SpecialistsBroker broker, final UsageTrackingPoint trackItem, final HitCategory category, final Map<String, String> payload) {
        track(broker, trackItem.getLabel(), trackItem.getUuid(), category, payload);
    }

    /**
     * Track an (explicit) action e.g 'open a dialog'. The <code>payload</code> is stored under the key "_value".
     *
     * @param broker         the <code>Broker</code> to track against.
     * @param itemAnnotation the annotation of the tracking item
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     * @param payload        additional <code>payload</code> e.g project name, find dialog search.
     */
    public static void track(final SpecialistsBroker broker, final String itemAnnotation, final String uuid, final HitCategory category, final String payload) {
        // Same "_value" key as the other single-payload variant, so both end up in one payload
        // shape.
        track(broker, itemAnnotation, UUID.fromString(uuid), category, Collections.singletonMap("_value", payload));
    }

    /**
     * Track an (explicit) action e.g 'open a dialog' together with additional <code>payload</code> values.
     *
     * @param broker         the <code>Broker</code> to track against.
     * @param itemAnnotation the annotation of the tracking item
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     * @param payload        additional <code>payload</code> entries e.g project name, find dialog search.
     */
    private static void track(final SpecialistsBroker broker, final String itemAnnotation, final UUID uuid, final HitCategory category, final Map<String, String> payload) {

        // A null annotation is recorded as "null".
        final String name = String.valueOf(itemAnnotation);

        // The screen name stays empty unless a broker, a UI agent and an active window are all
        // present.
        String windowClassName = "";
        if (broker != null) {
            final UIAgent uiAgent = broker.requestSpecialist(UIAgent.TYPE);
            if (uiAgent != null) {
                final Window applicationWindow = uiAgent.getApplicationWindow();
                // Unlike the public variants, the active window is only searched when a UI agent
                // exists.
                final Window activeWindow = GuiUtil.getActiveWindow(applicationWindow);
                if (activeWindow != null) {
                    windowClassName = activeWindow.getClass().getName();
                }
            }
        }

        final Hit hit = new HitBuilders.EventBuilder()
                .setUUID(uuid)
                .setAction(name).setLabel(name)
                .setCategory(category.name())
                .setScreenName(windowClassName)
                .setValues(payload)
                .build();

        _track(broker, hit);
    }

    /**
     * Track a {@link Runnable}s execution time.
     *
     * @param broker      the <code>Broker</code> to track against.
     * @param myVarName   label to identify the tracking item by
     * @param theFunction the <code>Runnable</code> to track
     */
    public static void track(final de.galbevo.firstspirit.agency.SpecialistsBroker broker, final String myVarName, final Runnable theFunction) {
        // The timing hit is produced by measuring the runnable under the given label before
        // anything is tracked.
        final Hit hit = new HitBuilders.TimingBuilder().measure(myVarName, theFunction).build();
        _track(broker, hit);
    }

    /**
     * Track a <code>Hit</code>
     *
     * @param broker the <code>Broker</code> to track against.
     * @param hit    the <code>Hit</code> to store
     */
    private static void _track(final SpecialistsBroker broker, final Hit hit) {

		// A broker is required to send; without one the hit is only buffered in the shared offline
		// buffer.
		if (broker != null) {
	        // Buffered hits are replayed only when a tracking agent is available, and before the
	        // current hit, so they keep their order.
	        if (_offlineHits.size() > 0) {
	            final TrackingAgent specialist = broker.requestSpecialist(TrackingAgent.TYPE);
	            if (specialist != null) {
	                for (Hit tmp : _offlineHits.elements()) {
	                    tmp.track(broker);
	                }
	                // Clearing after the replay prevents the same buffered hits from being sent
	                // twice on the next call.
	                _offlineHits.clear();
	            } else {
	                _offlineHits.buffer(hit);
	            }
	        }
			// The current hit is tracked through the broker after any replay.
			hit.track(broker);
			return;
		}
        // Without a broker the hit waits in the offline buffer until a later call has a broker or
        // service.
        _offlineHits.buffer(hit);
    }

	/**
	 * Sends the hits buffered while no broker was known through the given broker, if it offers a
	 * tracking agent.
	 *
	 * @param broker the broker to track against
	 */
	static void _flushLocalBuffers(final SpecialistsBroker broker) {
		if (broker != null && _offlineHits.size() > 0 && broker.requestSpecialist(TrackingAgent.TYPE) != null) {
			for (final Hit hit : _offlineHits.elements()) {
				hit.track(broker);
			}
			_offlineHits.clear();
		}
	}

	/**
	 * Track a <code>Hit</code>
	 *
	 * @param service the <code>TrackingService</code> to track against.
	 * @param hit    the <code>Hit</code> to store
	 */
	private static void _track(final TrackingService service, final Hit hit) {

		// Shares the same offline buffer as the broker path, so hits buffered by either path are
		// sent by whichever gets a destination first.
		if (service != null) {
			if (_offlineHits.size() > 0) {
				// Buffered hits are sent before the current one, keeping the order in which they
				// were recorded.
				service.send(_offlineHits.elements());
				// Emptied after sending so later calls do not resend them.
				_offlineHits.clear();
			}
			// The hit is wrapped in a one-element list because the service only accepts
			// collections.
			service.send(Collections.singletonList(hit));
			return;
		}
		// A null service buffers the hit instead of failing.
		_offlineHits.buffer(hit);
	}

	/**
	 * Track an explicit action e.g 'open a dialog'.
	 *
	 * @param service   the <code>TrackingService</code> to track against.
	 * @param trackItem the type of the tracking event
	 * @param category  the category context of the tracking event
	 */
	public static void track(final TrackingService service, final UsageTrackingPoint trackItem, final HitCategory category) {
		track(service, trackItem.getLabel(), trackItem.getUuid(), category);
	}

    /**
     * Track an explicit action e.g 'open a dialog'
     *
     * @param service        the <code>TrackingService</code> to track against.
     * @param itemAnnotation the annotation of the tracking item
     * @param uuid           the <code>UUID</code> of the tracking event
     * @param category       the category context of the tracking event
     */
    public static void track(final TrackingService service, final String itemAnnotation, final String uuid, final HitCategory category) {
        track(service, itemAnnotation, UUID.fromString(uuid), category);
    }

	/**
	 * Track an explicit action e.g 'open a dialog'
	 *
	 * @param service        the <code>TrackingService</code> to track against.
	 * @param itemAnnotation the annotation of the tracking item
	 * @param uuid           the <code>UUID</code> of the tracking event
	 * @param category       the category context of the tracking event
	 */
	public static void track(final TrackingService service, final String itemAnnotation, final UUID uuid, final HitCategory category) {

		// A null annotation is recorded as the text "null".
		final String name = String.valueOf(itemAnnotation);

		// This service variant sets no screen name, because no window context is available here.
		final Hit hit = new HitBuilders.EventBuilder()
				.setUUID(uuid)
				.setAction(name).setLabel(name)
				.setCategory(category.name())
				.build();
		_track(service, hit);
	}

    /**
     * Track some statistic. Save some payload (e.g. file size of the active project or the current JVMs memory footprint).
     *
     * @param service       the <code>TrackingService</code> to track against.
     * @param trackItem     the type of the tracking event
     * @param hitCategory   the category context of the tracking event
     * @param payload       value to corresponding to the {@code UsageTrackingPoint}
     */
    public static void trackStats(final TrackingService service, final UsageTrackingPoint trackItem, final HitCategory hitCategory, final String payload) {
        // The tracking point provides label and UUID; the payload is kept as the stats value.
        trackStats(service, trackItem.getLabel(), trackItem.getUuid(), hitCategory, payload);
    }

    /**
     * Track some statistic. Save some payload (e.g. file size of the active project or the current JVMs memory footprint).
     *
     * @param service           the <code>TrackingService</code> to track against.
     * @param itemAnnotation    the annotation of the tracking event.
     * @param uuid              identifies the tracking event
     * @param hitCategory       the category context of the tracking event
     * @param payload           value to corresponding to the {@code UsageTrackingPoint}
     */
    public static void trackStats(final TrackingService service, final String itemAnnotation, final String uuid, final HitCategory hitCategory, final String payload) {
        // Throws IllegalArgumentException on a malformed uuid string.
        trackStats(service, itemAnnotation, UUID.fromString(uuid), hitCategory, payload);
    }

	/**
	 * Track some statistic. Save some payload (e.g. file size of the active project or the current JVMs memory footprint).
	 *
	 * @param service           the <code>TrackingService</code> to track against.
	 * @param itemAnnotation    the annotation of the tracking event.
	 * @param uuid              identifies the tracking event
	 * @param hitCategory       the category context of the tracking event
	 * @param payload           value to corresponding to the {@code UsageTrackingPoint}
	 */
	public static void trackStats(final TrackingService service, final String itemAnnotation, final UUID uuid, final HitCategory hitCategory, final String payload) {

		final String name = String.valueOf(itemAnnotation);

		// Stats hits use the stats builder, so the payload is stored as a single value, not as a
		// map of entries.
		final Hit hit = new HitBuilders.StatsBuilder()
				.setUUID(uuid)
				.setAction(name).setValue(payload).setLabel(name)
				.setCategory(hitCategory.name())
				.build();

		_track(service, hit);
	}

    /**
     * Track some explicit action e.g. switching the log level. Track additional <code>payload</code>.
     *
     * @param service       the <code>TrackingService</code> to track against.
     * @param trackItem     the type of the tracking event
     * @param hitCategory   the category context of the tracking event
     * @param payload       additional information to track
     */
    public static void track(final TrackingService service, final UsageTrackingPoint trackItem, final HitCategory hitCategory, final String payload) {
        track(service, trackItem.getLabel(), trackItem.getUuid(), hitCategory, payload);
    }


    /**
     * Track some explicit action e.g. switching the log level. Track additional <code>payload</code>.
     *
     * @param service           the <code>TrackingService</code> to track against.
     * @param itemAnnotation    the annotation of the tracking item
     * @param uuid              the <code>UUID</code> of the tracking event
     * @param hitCategory       the category context of the tracking event
     * @param payload           additional information to track
     */
    public static void track(final TrackingService service, final String itemAnnotation, final String uuid, final HitCategory hitCategory, final String payload) {
        // A malformed uuid string fails here with IllegalArgumentException.
        track(service, itemAnnotation, UUID.fromString(uuid), hitCategory, payload);
    }

	/**
	 * Track some explicit action e.g. switching the log level. Track additional <code>payload</code>.
	 *
	 * @param service           the <code>TrackingService</code> to track against.
	 * @param itemAnnotation    the annotation of the tracking item
	 * @param uuid              the <code>UUID</code> of the tracking event
	 * @param hitCategory       the category context of the tracking event
	 * @param payload           additional information to track
	 */
	public static void track(final TrackingService service, final String itemAnnotation, final UUID uuid, final HitCategory hitCategory, final String payload) {

		final String name = String.valueOf(itemAnnotation);

		// Event hit carrying the payload as its value, unlike the broker variant, which stores a
		// "_value" map entry.
		final Hit hit = new HitBuilders.EventBuilder()
				.setUUID(uuid)
				.setAction(name).setValue(payload).setLabel(name)
				.setCategory(hitCategory.name())
				.build();

		_track(service, hit);
	}

    /**
     * Track a {@link Runnable}s execution time.
     *
     * @param service       the <code>TrackingService</code> to track against.
     * @param myVarName     label to identify the tracking item by
     * @param theFunction   the <code>Runnable</code> to track
     */
    public static void track(final TrackingService service, final String myVarName, final Runnable theFunction) {
        // Times the runnable, then sends or buffers the result like any other hit.
        final Hit hit = new HitBuilders.TimingBuilder().measure(myVarName, theFunction).build();
        _track(service, hit);
    }

	/**
	 * Flush the collected <code>Hit</code>s.
	 *
	 * @param service       the <code>TrackingService</code> to track against.
	 */
	public static void flush(final TrackingService service) {
		// The service must not be null; this method does not fall back to the offline buffer.
		service.flush();
	}

	/**
	 * Flush the collected <code>Hit</code>s.
	 *
	 * @param broker       the <code>Broker</code> to track against.
	 */
	public static void flush(final SpecialistsBroker broker) {
		// The broker must not be null; if no tracking agent is available, the flush is silently
		// skipped.
		final TrackingAgent specialist = broker.requestSpecialist(TrackingAgent.TYPE);
		if (specialist != null) {
			specialist.getTracker().flush();
		}
	}

    /**
     * Persist the current state of evaluated feature switches.
     *
     * @param service the <code>TrackingService</code> to track against.
     */
    public static void trackFeatureSwitches(final TrackingService service, final HitCategory hitCategory) {
        for (final TsFeatures item : TsFeatures.values()) {
            // Each feature name hashes to a stable name-based UUID, and its state is recorded as
            // "true" or "false".
            track(service, item.name(), UUID.nameUUIDFromBytes(item.name().getBytes()).toString(), hitCategory, String.valueOf(item.isEnabled()));
        }
    }
    /**
     * Persist the current state of evaluated feature switches.
     *
     * @param broker the <code>Broker</code> to track against.
     */
    public static void trackFeatureSwitches(final SpecialistsBroker broker, final HitCategory hitCategory) {
        for (final TsFeatures item : TsFeatures.values()) {
            // Same UUID derivation as the service variant, so both paths report a feature under
            // one identifier.
            track(broker, item.name(), UUID.nameUUIDFromBytes(item.name().getBytes()).toString(), hitCategory, String.valueOf(item.isEnabled()));
        }
    }
}
