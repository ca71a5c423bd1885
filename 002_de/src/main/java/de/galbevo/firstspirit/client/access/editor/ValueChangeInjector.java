package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes a value to an {@link de.galbevo.firstspirit.access.editor.EditorValue} for a given language whenever the
 * value reports a change.
 *
 * @param <T> The type of value this injector is able to process.
 */
public class ValueChangeInjector<T> implements ValueChangeListener {
	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////
	private T _value;
	private final Language _language;
	private final EditorValue<T> _editorValue;
	private AtomicBoolean _halt;

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a new {@code ValueChangeInjector}. The {@code valueOwner} parameter specifies the editor value to write
	 * the value to.
	 *
	 * @param valueOwner The editor value to write the value to.
	 * @param language The language to set the respective value for.
	 * @throws IllegalArgumentException In case argument {@code valueOwner} or {@code language} is null.
	 */
	public ValueChangeInjector(final EditorValue<T> valueOwner, final Language language) {
		if (language == null || valueOwner == null) {
			throw new IllegalArgumentException("Must provide a valid editor value and language!");
		}
		this._language = language;
		this._editorValue = valueOwner;
		// Starts unhalted. The flag is shared by all threads, unlike the per-thread isNotifying
		// guard.
		_halt = new AtomicBoolean();
	}

	protected EditorValue<T> getEditorValue() {
		return _editorValue;
	}

	/**
	 * Retrieves the language you specified to set the value for.
	 *
	 * @return the language you have passed in on creation.
	 */
	protected Language getLanguage() {
		return _language;
	}

	/**
	 * Retrieves the current value assigned for injection.
	 *
	 * @return The previously assigned value or {@code null} if no value for injection has been assigned yet.
	 */
	protected T getValue() {
		return _value;
	}

	/**
	 * Assigns the specified {@code value} to this injector. If the value is a {@link ValueChangeNotifier}, this injector
	 * registers itself as a listener so that changes of the value get saved.
	 *
	 * @param value the value to use on injection.
	 */
	public void setValue(final T value) {
		_value = value;
		// Only notifiers can report later changes. Other values are written only when some other
		// notifier this injector listens to reports a change.
		if (_value instanceof ValueChangeNotifier) {
			final ValueChangeNotifier notifier = (ValueChangeNotifier) _value;
			notifier.addChangeListener(this);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Overwrites
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Guards against saving again on the current thread while a save is already in progress.
	 */
	private ThreadLocal<Boolean> isNotifying = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	@Override
	public final void valueChanged(final ValueChangeEvent event) {
		// Skips a save started from inside another save on this thread, e.g. when writing to the
		// editor value reports a change back here, and skips all saves while halted.
		if (isNotifying.get() || isHalted()) {
			return;
		}

		isNotifying.set(true);

		try {
			save(event);
		} catch(InvalidValueException ignored) {
			// invalid values are not saved
		} finally {
			// Sits in finally so the flag clears even when save throws an unchecked exception.
			// remove() drops the entry, so the next get() returns FALSE again.
			isNotifying.remove();
		}
	}

	/**
	 * Indicates whether this injector currently suppresses calls to {@link #save(ValueChangeEvent)} made whenever a
	 * value change is reported via {@link #valueChanged(ValueChangeEvent) valueChanged}.
	 *
	 * @return {@code true} if saving is suspended, {@code false} otherwise.
	 */
	public boolean isHalted() {
		return _halt.get();
	}

	/**
	 * @see #isHalted()
	 */
	public void halt() {
		_halt.set(true);
	}

	/**
	 * @see #isHalted()
	 */
	public void resume() {
		_halt.set(false);
	}

	///////////////////////////////////////////////////////////////////////////
	// Helpers
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the current value assigned via {@link #setValue(Object)} and writes this value to the editor value
	 * owning this injector for the configured language.
	 *
	 * @throws InvalidValueException In case the value assigned to this injector is invalid.
	 *
	 * @see #getValue()
	 * @see #setValue(Object)
	 */
	protected void save(final ValueChangeEvent event) throws InvalidValueException {
		// Passes null when setValue was never called.
		getEditorValue().set(getLanguage(), getValue());
	}
}
