/*
 * Lets an external editor work on a view through its ExternalEditable delegate. The display name
 * comes from the delegate, falling back to the view's own name when the delegate returns null; the
 * file extension comes from the delegate. Loading first asks the UI control to focus the view, and
 * only after that succeeds writes the content to the output stream and reports to the callback.
 * Storing passes the input stream straight to the delegate.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.ui.views.AsyncCallback;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExternalEditableView implements ExternalEditingAgent.Editable {
	private final SpecialistsBroker _broker;
	private final EditorialViewControlAgent.UIControl _control;
	private final Object _model;
	private final View _view;
	private final ExternalEditable _delegate;

	public ExternalEditableView(final SpecialistsBroker broker, final EditorialViewControlAgent.UIControl control, final Object model, final View view, final ExternalEditable delegate) {
		_broker = broker;
		_control = control;
		_model = model;
		_view = view;
		_delegate = delegate;
	}

	@Override
	public Object getModel() {
		return _model;
	}

	@Override
	public String getDisplayName() {
		final String displayName = _delegate.getDisplayName();
		if (displayName != null) {
			return displayName;
		}
		return _view.getDisplayName();
	}

	@Override
	public String getExtension() {
		return _delegate.getExtension();
	}

	@Override
	public void load(final FileOutputStream out, final AsyncCallback callback) {
		// The focus is built from the view's identifier through the UIViewAgent that the broker
		// supplies.
		final ViewFocus focus = _broker.requireSpecialist(UIViewAgent.TYPE).createFocus(_view.getIdentifier(), null);
		_control.focusOn(focus, new OutcomeCallback() {
			@Override
			public void onDone(final boolean success) {
				if (success) {
					try {
						_delegate.load(out);
						callback.onSuccess();
					} catch (final IOException e) {
						callback.onFailure(e);
					}
				} else {
					// A failed focus is reported as an IllegalArgumentException, and the output
					// stream is not written.
					callback.onFailure(new IllegalArgumentException("Focussing view '" + _view.getIdentifier() + "' failed"));
				}
			}
		});
	}

	@Override
	public void store(final FileInputStream in, final boolean autoSave) throws IOException {
		// IOExceptions from the delegate propagate directly to the caller.
		_delegate.store(in);
	}

}
