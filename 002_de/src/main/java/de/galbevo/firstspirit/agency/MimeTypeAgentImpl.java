/*
 * Answers MIME type guessing and best-match queries by delegating each call to MimeUtilFacade. It
 * also feeds extra mappings from the server property mime.types.additional into that facade. The
 * constructor reads the property once and then registers this object for configuration-changed
 * events. Each event, like reloadConfigProperty, reparses the whole property and adds every valid
 * mapping again, logging and usage-tracking each one.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.ConfigurationChangedEventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeList;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MimeTypeAgentImpl implements MimeTypeAgent, EventListener<ServerEvent> {

	/**
	 * The class itself serves as the logging category passed to Logging.
	 */
	private static final Class<MimeTypeAgentImpl> LOGGER = MimeTypeAgentImpl.class;

	private final ServerManager _serverManager;
	private final Connection _connection;

	public static MimeTypeAgent from(final Connection connection) {
		return new MimeTypeAgentImpl(connection);
	}

	private MimeTypeAgentImpl(Connection connection) {
		_connection = connection;
		// The connection is cast to ManagerProvider, so a connection that is not one fails here
		// with a ClassCastException.
		_serverManager = ((ManagerProvider) _connection).getManager(ServerManager.class);
		// This runs before the listener is added, so the current property value is applied even if
		// no change event ever arrives.
		readServerConfigEntry();
		EventManager eventManager = ((ManagerProvider) _connection).getManager(EventManager.class);
		eventManager.addCollectableEventListener(new ConfigurationChangedEventFilter(), this, this);
	}

	void reloadConfigProperty() {
		readServerConfigEntry();
	}

	private void readServerConfigEntry() {
		String property = _serverManager.getProperty("mime.types.additional");

		for (Pair<String, String> mappings : parseProperty(property)) {
			addMimeType(mappings.getKey(), mappings.getValue());

			Logging.logDebug("Added additional Mime-Type mapping entry=" + mappings.getKey() + " : " + mappings.getValue(), LOGGER);
			// track
			TrackingUtil.track(_connection.getBroker(), UsageTrackingPoint.MIME_TYPE_AGENT_CUSTOM_MIME_TYPE_ADDED, HitCategory.SRV, mappings.getKey() + " : " + mappings.getValue());
		}
	}

	private List<Pair<String, String>> parseProperty(String property) {
		List<Pair<String, String>> result = new ArrayList<>();

		final String trim = property.trim();

		// Entries are separated by ";" and each entry by ":". For "image/x-a: xa ; bad ; a:b:c"
		// only the pair (image/x-a, xa) is kept: "bad" splits into one part and "a:b:c" into
		// three, so both are logged and skipped.
		final String[] mappingEntries = trim.split(";");

		for (final String s : mappingEntries) {
			final String[] entry = s.trim().split(":");

			if (entry.length == 2) {
				Pair<String, String> pair = Pair.create(entry[0].trim(), entry[1].trim());
				result.add(pair);
			} else {
				Logging.logDebug("Skipping mime-type mapping. entry=" + Arrays.toString(entry), LOGGER);
			}
		}

		return result;
	}

	@Override
	public MimeTypeList guessMimeTypes(final InputStream inputStream) {
		return MimeUtilFacade.guessMimeTypes(inputStream);
	}

	@Override
	public List<MimeType> guessMimeTypes(final File inputFile) {
		return MimeUtilFacade.guessMimeTypes(inputFile);
	}

	@Override
	public List<MimeType> guessMimeTypes(final BufferedImage image) {
		return MimeUtilFacade.guessMimeTypes(image);
	}

	@Override
	public MimeType getBestMimeType(final List<MimeType> mimeTypes, final String extension) {
		// A null list yields null without calling the facade; the other arguments pass through
		// unchecked.
		if (mimeTypes == null) {
			return null;
		}

		return MimeUtilFacade.getBestMimeType(mimeTypes, extension);
	}

	@Override
	public String getBestExtension(final MimeType mimeType, final String proposedExtension) {
		return MimeUtilFacade.getBestExtension(mimeType, proposedExtension);
	}

	@Override
	public void addMimeType(final String mimeType, final String extension) {
		MimeUtilFacade.addEntry(mimeType, extension);
	}

	@Override
	public void onEvent(ServerEvent event) {
		// The event content is not inspected; the filter given at registration decides which
		// events arrive here.
		readServerConfigEntry();
	}
}
