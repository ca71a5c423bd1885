/*
 * Wraps one Dataset as an autonomously locked sub form whose input fields are shown through a
 * FormHandle attached later. Until setHandle supplies that handle, changes, a forced-modified
 * flag, the language selector choice and a highlight request are kept in fields and replayed when
 * it arrives; once a handle is set, they go to it directly. Locking goes through the dataset,
 * reloads the handle from the form data, recomputes editability as modifiable and locked, and
 * notifies the lock listeners. Saving copies the handle's values into the dataset's form data,
 * saves the dataset and reloads the handle.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesResponse;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * The DatasetSubForm fulfills all necessary requirement to display a input fields of an dataset inside a super form.
 */
class DatasetSubForm implements SubForm, AutonomousForm {

	private final Collection<Rule> _ruleset;
	private final CopyOnWriteArrayList<SubFormLockListener> _lockListeners;
	private final boolean _isRelease;
	private final Viewport _viewport;
	private final Dataset _target;
	private boolean _modifiable;
	private boolean _modified;
	private boolean _forcedModified;
	private FormHandle _handle;
	private ValueState _state;
	private boolean _showsLanguageSelector;
	/**
	 * Holds changes applied while no handle exists. setHandle takes and clears them, so they are
	 * applied only once.
	 */
	private final AtomicReference<Map<Language, ValueHoldingGadgetChangeSet>> _pendingChanges;
	/**
	 * Holds the System.nanoTime value of the last modification callback, which can also be set
	 * within the package. Such values are only meaningful compared with each other.
	 */
	private long _touched;

	/**
	 * String containing the regular expression for highlighting content (if a highlight was requested)
	 */
	private String _highlightRegexp;

	DatasetSubForm(final Dataset dataset,
				final Viewport viewport,
				final boolean release,
				final boolean modifiable) {
		_target = dataset;
		_viewport = viewport;
		_isRelease = release;
		_modifiable = modifiable;
		_ruleset = Rules.from(dataset.getTableTemplate());
		_lockListeners = new CopyOnWriteArrayList<SubFormLockListener>();
		_pendingChanges = new AtomicReference<Map<Language, ValueHoldingGadgetChangeSet>>();
	}

	@Override
	public FormData getFormData() {
		return _target.getFormData();
	}

	@Override
	public ContainerType getContainerType() {
		return ContainerType.NONE;
	}

	@Override
	public Collection<Rule> getRuleset() {
		return _ruleset;
	}

	@Override
	public Store.Type getStoreType() {
		return Store.Type.CONTENTSTORE;
	}

	@Override
	public Viewport getViewport() {
		return _viewport;
	}

	@Override
	public void setHandle(final FormHandle handle) {
		// The handle is editable only if the form is modifiable and the dataset is locked. Pending
		// state is then replayed in this order: editability, language selector, stored changes,
		// forced modification.
		this._handle = handle;
		_handle.setEditable(_modifiable && isLocked());
		_handle.setShowLanguageSelector(_showsLanguageSelector);
		final Map<Language, ValueHoldingGadgetChangeSet> changes = _pendingChanges.getAndSet(null);
		if (changes != null) {
			_handle.applyChanges(changes);
		}
		if (_forcedModified) {
			_handle.beModified();
		}
		final String regExp = _highlightRegexp;
		if (regExp != null) {
			// The stored expression is applied later on the Swing event queue, through whichever
			// handle is current when the task runs.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setHighlights(regExp, getFormHandle());
					_highlightRegexp = regExp;
				}
			});
		}
	}

	@Override
	public FormHandle getFormHandle() {
		return _handle;
	}

	@Override
	public void onModification(final boolean isModified) {
		this._modified = isModified;
		touch();
	}

	private void touch() {
		_touched = System.nanoTime();
	}

	long getTouched() {
		return _touched;
	}

	void setTouched(final long touched) {
		_touched = touched;
	}

	@Override
	public void onTearDown(final boolean isConfirmed) {
		// A confirmed teardown first stores the handle's values into the dataset. In either case,
		// the handle and all lock listeners are dropped.
		if (isConfirmed) {
			store();
		}
		_handle = null;
		_lockListeners.clear();
	}

	public void triggerTearDown() {
		if (_handle != null) {
			_handle.tearDown(false);
		}
	}

	@Override
	public void onValidation(final ValueState state) {
		this._state = state;
	}

	boolean isModified() {
		// A modification reported by the handle counts, and so does one forced through beModified.
		// A successful save clears both.
		return _modified || _forcedModified;
	}

	public void onBeforeStore() throws PreconditionFailedException {
		if (_handle != null) {
			_handle.onBeforeStore();
		}
	}

	public void store() {
		// Without a handle nothing is written. Otherwise the handle fills the dataset's form data
		// object, which is then set back on the dataset.
		if (_handle != null) {
			final FormData formData = _target.getFormData();
			_handle.store(formData);
			_target.setFormData(formData);
		}
	}

	public ValueState getState() {
		return _state;
	}

	@Override
	public Dataset getElement() {
		return _target;
	}

	@Override
	public boolean isRelease() {
		return _isRelease;
	}

	@Override
	public boolean allowsEditing() {
		return true;
	}

	@Override
	public boolean useEditingTools() {
		return false;
	}

	@Override
	public boolean useAutonomousLock() {
		return true;
	}

	@Override
	public boolean lockOnEnabling() {
		return false;
	}

	@Override
	public void setEditable(final boolean editable) {
		final FormHandle formHandle = getFormHandle();
		if (formHandle != null) {
			formHandle.setEditable(_modifiable && editable);
		}
	}

	@Override
	public void setLock(final boolean lock) throws StorageException {
		try {
			// The dataset lock is changed only when it differs from the request. On locking, the
			// handle is reloaded before editability is recomputed and listeners are notified.
			if (_target.isLocked() != lock) {
				_target.setLock(lock, false);
			}

			final FormHandle formHandle = getFormHandle();
			if (lock && (formHandle != null)) {
				formHandle.load(getFormData(), isRelease());
			}

			setEditable(lock);

			fireLockStateChanged();
		} catch (final LockException e) {
			throw new StorageException(e.getMessage(), e);
		} catch (final ElementDeletedException e) {
			Logging.logError(e.toString(), e, DatasetSubForm.class);
		}
	}

	@Override
	public boolean isLocked() {
		return _target.isLocked();
	}

	@Override
	public SubForm subForm() {
		return this;
	}

	@Override
	public void save() throws StorageException {
		// Saves only when the form is modified or the entity is in a change state. A failure in
		// store or in the dataset save is wrapped in a StorageException and leaves the modified
		// flags set.
		if (isModified() || isNew()) {
			try {
				store();
				_target.save();
				_modified = false;
				_forcedModified = false;

				if (_handle != null) {
					// Reloading from the saved form data and resetting the modified state keeps
					// the handle in line with the dataset.
					_handle.load(getFormData(), _isRelease);
					_handle.resetModified();
				}
			} catch (final Exception e) {
				throw new StorageException(e.getMessage(), e);
			}
		}
	}

	private boolean isNew() {
		final Entity entity = _target.getEntity();

		// A missing entity counts as not new.
		return entity != null ? entity.getState().isChangeState() : false;
	}

	@Override
	public void addLockListener(final SubFormLockListener listener) {
		// Adding the same listener twice keeps a single entry. The copy-on-write list lets
		// fireLockStateChanged iterate while listeners are added or removed.
		_lockListeners.addIfAbsent(listener);
	}

	@Override
	public void removeLockListener(final SubFormLockListener listener) {
		_lockListeners.remove(listener);
	}

	private void fireLockStateChanged() {
		for (final SubFormLockListener lockListener : _lockListeners) {
			lockListener.onLockChange(this);
		}
	}

	/**
	 * Allow this {@code SubForm} to possibly show a language selector. This in no way has to be used, but can.
	 *
	 * @param showsLanguageSelector
	 * 		defines whether to show the language selector
	 */
	public void showLanguageSelector(final boolean showsLanguageSelector) {
		_showsLanguageSelector = showsLanguageSelector;
		if (_handle != null) {
			_handle.setShowLanguageSelector(_showsLanguageSelector);
		}
	}

	public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
		// With a handle, the live changes are returned. Otherwise the pending map from
		// applyChanges is returned, or an empty map if there is none.
		if (_handle != null) {
			return _handle.collectChanges();
		} else {
			final Map<Language, ValueHoldingGadgetChangeSet> changes = _pendingChanges.get();
			if (changes != null) {
				return changes;
			} else {
				return Collections.emptyMap();
			}
		}
	}

	public void applyChanges(final Map<Language, ValueHoldingGadgetChangeSet> changes) {
		if (_handle != null) {
			_handle.applyChanges(changes);
		} else {
			// Without a handle, this map replaces any earlier pending map rather than merging with
			// it.
			_pendingChanges.set(changes);
		}
	}

	public void beModified() {
		_forcedModified = true;
		if (_handle != null) {
			_handle.beModified();
		}
	}

	public void setModifiable(final boolean modifiable) {
		_modifiable = modifiable;
		// Editability is recomputed from the current lock, so clearing modifiable at once makes an
		// attached handle read-only.
		setEditable(isLocked());
	}

	/**
	 * The {@code DatasetSubForm.HighlightRequestResult} used as a result if a highlight for a {@code DatasetSubForm} was performed.
	 * <ul>
	 *     <li>{@code TRUE}: successfully highlighted</li>
	 *     <li>{@code FALSE}: highlighting failed (nothing to highlight, regexp not valid, etc.)</li>
	 *     <li>{@code UNKNOWN}: highlight was requested but result is not known now (Form is not displayed yet)</li>
	 * </ul>
	 */
	public enum HighlightRequestResult {
		TRUE, FALSE, UNKNOWN
	}

	/**
	 * Highlights (searchterms, etc.) sequences for this {@code DatasetSubForm}.
	 *
	 * @param regepx
	 * 		The regular expression to search in (and highlight) the content with.
	 * @return {@link de.galbevo.firstspirit.ui.gadgets.swing.dataset.DatasetSubForm.HighlightRequestResult} true, if something was highlighted {@code false} otherwise.
	 */
	public HighlightRequestResult setHighlights(final String regepx) {
		final FormHandle formHandle = getFormHandle();
		// Without a handle, the expression is stored and UNKNOWN is returned; setHandle applies it
		// later.
		if (formHandle != null) {
			return setHighlights(regepx, formHandle) ? HighlightRequestResult.TRUE : HighlightRequestResult.FALSE;
		} else {
			_highlightRegexp = regepx;
			return HighlightRequestResult.UNKNOWN;
		}
	}

	private boolean setHighlights(final String regepx, final FormHandle formHandle) {
		final SwingGadgetHighlightSequencesRequest request = new SwingGadgetHighlightSequencesRequest(regepx);
		final SwingGadgetHighlightSequencesResponse response = formHandle.handle(request);
		// The result depends only on whether the handle's response reports a highlight.
		return response.hasHighlighted();
	}

}
