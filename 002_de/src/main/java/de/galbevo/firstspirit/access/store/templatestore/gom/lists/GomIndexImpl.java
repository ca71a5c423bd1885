/*
 * Holds the FS_INDEX form element, which lists entries from an external data source defined by a
 * nested GomIndexSourceImpl. height() and viewMode() fall back to 4 and DETAILS, while relation
 * support and transfer types are taken from the source. getTransferTypes opens a data access
 * session through the source and records each transfer type its TransferHandling aspect registers.
 * It returns null when no source is set, the session cannot be created or the aspect is missing.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIndexTreatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.RelationEnabling;
import de.galbevo.firstspirit.access.store.templatestore.gom.Treatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of external elements.
 */
@GomDoc(description = "An index of external elements.", since = "5.2")
public class GomIndexImpl extends AbstractGomFormElement implements GomIndex, RelationEnabling, GomTransferHandling, GomIndexTreatment {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "FS_INDEX";

	private PositiveInteger _height;
	private ViewMode _viewMode;

	private GomIndexSourceImpl _source;
	/**
	 * Returned unchanged by getIndexTreatment, so an unset treatment is reported as null.
	 */
	private Treatment _treatment;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Initial height of the component in number of lines.
	 *
	 * @return the height in number of lines
	 * @since 5.2
	 */
	@GomDoc(description = "Initial height of the component in number of lines.", since = "5.2")
	@Default("4")
	public PositiveInteger getHeight() {
		return _height;
	}

	public void setHeight(final PositiveInteger height) {
		_height = height;
	}

	/**
	 * Initial view mode for displaying index entries.
	 *
	 * @return the view mode
	 * @since 5.2
	 */
	@GomDoc(description = "Initial view mode for displaying index entries.", since = "5.2")
	@Default("DETAILS")
	public ViewMode getViewMode() {
		return _viewMode;
	}

	public void setViewMode(final ViewMode viewMode) {
		_viewMode = viewMode;
	}

	/**
	 * Source definition for index entries.
	 *
	 * @return the source definition
	 * @since 5.2
	 */
	@GomDoc(description = "Source definition for index entries.", since = "5.2")
	@Mandatory
	public GomIndexSourceImpl getSource() {
		return _source;
	}

	public void setSource(final GomIndexSourceImpl source) {
		_source = source;
	}

	@Override
	public YesNo getHFill() {
		// Fixed: the index always fills horizontally, whatever was configured.
		return YesNo.YES;
	}

	@Override
	public YesNo getNoBreak() {
		return YesNo.NO;
	}

	@Override
	public boolean allowsRelations() {
		// Without a source no relations are allowed; otherwise the source decides.
		return _source != null && _source.allowsRelations();
	}

	@Override
	public void verify() throws IllegalStateException {
		super.verify();
		// Check mandatory attributes
		if (_source == null) {
			// The source is mandatory and is checked before its own verification runs.
			throw new IllegalStateException("The source must be set.");
		}
		// Verify nested source
		_source.verify();
	}

	@Override
	public void validate(GomCheckable.Context context) throws GomValidationError {
		// Assumes a source is present, as verify ensures.
		_source.validate(context);
	}

	@GomDoc(description = "Provides the option defining how to treat following associations.", since="5.2.12")
	@Default("DEFAULT")
	@Override
	public Treatment getIndexTreatment() {
		return _treatment;
	}

	@Override
	public void setIndexTreatment(final Treatment treatment) {
		_treatment = treatment;
	}

	@Override
	public int height() {
		return _height == null ? 4 : _height.intValue();
	}

	@Override
	public ViewMode viewMode() {
		return _viewMode == null ? ViewMode.DETAILS : _viewMode;
	}

	@Override
	public GomIndexSourceImpl source() {
		return _source;
	}

	/**
	 * {@inheritDoc}
	 * <p>May return null. Returns null if there is an exception creating a session for the source implementation.
	 */
	@Override
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
		if (_source != null) {
			try {
				// The session is created with readOnly false and is used here only to query its
				// transfer aspect.
				DataAccessSession<Object> session = _source.createSession(broker, false);
				return collectTransferTypes(session);
			} catch (Exception e) {
				// Any exception from creating the session or collecting the types is logged as a
				// warning and yields a null result.
				Logging.logWarning("Failed to collect supported transfer types: " + e, e, GomIndexImpl.class);
			}
		}
		return null;
	}

	private <T> List<TransferType<?>> collectTransferTypes(DataAccessSession<T> session) {
		// The generic helper binds the session's element type T so the aspect and handler host
		// types line up.
		TransferHandling<T> transferHandling = session.getAspect(TransferHandling.TYPE);
		if (transferHandling != null) {
			final List<TransferType<?>> transferTypes = new ArrayList<>();
			// The host ignores each handler and keeps only its type, in registration order; a type
			// registered twice appears twice.
			transferHandling.registerHandlers(new HandlerHost<T>() {
				@Override
				public <A> void registerHandler(TransferType<A> type, Handler<T, A> handler) {
					transferTypes.add(type);
				}
			});
			return transferTypes;
		}
		return null;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public YesNo getAllowEmpty() {
		// Fixed: an index may always be left empty.
		return YesNo.YES;
	}
}
