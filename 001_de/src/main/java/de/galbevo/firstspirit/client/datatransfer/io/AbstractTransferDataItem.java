/*
 * Base class for items carried in a transfer. It wraps a non-null payload together with an
 * optional project name, text component, text MIME type, store type and aspectable, which callers
 * or subclasses set. Text support comes from the payload: a String payload gives its own text and
 * an HTML or plain MIME type, and it can be drawn as a small thumbnail. That drawing is deferred
 * into a LazyIcon when running on the event dispatch thread. Equality compares class, project name
 * and payload, then calls the subclass hook equalTo, while hashCode uses the payload alone.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.ui.TextTransferDataProvider;
import de.galbevo.firstspirit.common.gui.LazyIcon;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;

public abstract class AbstractTransferDataItem<T> implements TransferDataItem<T>, Disposable, TextTransferDataProvider {

	/**
	 * Wrapped data payload, never {@code null}.
	 */
	private final T _data;
	private String _projectname;

	private String _textMimeType;
	private JTextComponent _textComponent;
	private Store.Type _storeType;

	private Aspectable _aspectable;

	AbstractTransferDataItem(final T data) {
		// Rejecting null here lets hashCode and the instanceof checks below use _data without
		// guards.
		_data = Objects.requireNonNull(data, "transfer payload missing");
	}

	@Override
	public final T getData() {
		return _data;
	}

	public final void setProjectname(String projectname) {
		_projectname = projectname;
	}

	@Override
	public final String getProjectname() {
		return _projectname;
	}

	@Override
	public JTextComponent getComponent() {
		return _textComponent;
	}

	@Override
	public void setComponent(JTextComponent component) {
		this._textComponent = component;
	}

	@Override
	public String getText() {
		// Only a String payload counts as text; any other payload reports null.
		return _data instanceof String ? (String) _data : null;
	}

	@Override
	public String getTextContentType() {
		// The type is worked out once and cached: a String containing an HTML tag becomes
		// text/html, any other String text/plain. A value given to setTextContentType takes
		// precedence because it makes the field non-null, and non-String payloads keep null unless
		// one is set.
		if (this._textMimeType == null && _data instanceof String) {
			String data = (String) _data;
			this._textMimeType = TransferUtil.containsHtmlTag(data) ? "text/html" : "text/plain";
		}
		return this._textMimeType;
	}

	@Override
	public void setTextContentType(String mimeType) {
		this._textMimeType = mimeType;
	}

	@Override
	public Store.Type getStoreType() {
		return this._storeType;
	}

	public void setStoreType(final Store.Type storeType) {
		this._storeType = storeType;
	}

	public void setAspectable(final Aspectable aspectable) {
		this._aspectable = aspectable;
	}

	public Aspectable getAspectable() {
		return _aspectable;
	}

	/**
	 * some string typed items has no thumbnail (txt-like files) so we create a thumbnail by their content and use this thumb.
	 * the thumb is an image that contains a part of the text.
	 * @return  Icon or null, if no thumb can be created
	 */
	protected Icon createThumbnailFromString() {
		// Off the event dispatch thread the image is drawn right away; on it, drawing is handed to
		// a LazyIcon producer that calls back into the same routine.
		if (!EventQueue.isDispatchThread()) {
			return _createThumbnailFromString();
		}

		return new LazyIcon(new LazyIcon.IconProducerAdapter() {
			@Override
			public Icon create() {
				return AbstractTransferDataItem.this._createThumbnailFromString();
			}
		});
	}

	private Icon _createThumbnailFromString() {
		if (getData() instanceof String) {
			String text = String.valueOf(getData());
			// Only the first 1000 characters are drawn, e.g. a 5000-character string is cut to
			// 1000 before rendering.
			if (text.length() > 1000) {
				text = text.substring(0, 1000);
			}
			final Icon thumbnail = ImageUtil.stringToThumbnail(text);
			final int imgWidth = thumbnail.getIconWidth();
			final int imgHeight = thumbnail.getIconHeight();
			// The factor fits the thumbnail into a 40-pixel box: a 200x100 image gives min(0.2,
			// 0.4) = 0.2, below 1, so it is scaled to 40. An image at most 40 pixels on both sides
			// is returned as drawn.
			float factor = Math.min(40.0f / imgWidth, 40.0f / imgHeight);
			if (factor < 1.0F) {
				return IconUtil.scaleIcon(thumbnail, 40);
			}
			return thumbnail;
		}
		return null;
	}

	@Override
	public int hashCode() {
		return _data.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// isInstance accepts obj only if it is this runtime class or a subclass of it, so the
		// result can depend on which side equals is called from.
		if (!getClass().isInstance(obj)) {
			return false;
		}
		final AbstractTransferDataItem<?> that = (AbstractTransferDataItem<?>) getClass().cast(obj);

		if (!NullSafe.equal(_projectname, that.getProjectname())) {
			return false;
		}
		if (!NullSafe.equal(_data, that.getData())) {
			return false;
		}

		// The unchecked cast hands subclasses a typed item in equalTo, which runs only after
		// project name and payload have matched.
		@SuppressWarnings("unchecked")
		final AbstractTransferDataItem<T> thatObjectUntyped = (AbstractTransferDataItem<T>) that;
		return equalTo(thatObjectUntyped);
	}

	/**
	 *  Classes that use the recursive equals(Object) method should implement this method to avoid multiple runtime casts.
	 */
	protected abstract boolean equalTo(AbstractTransferDataItem<T> _that);

	@Override
	public abstract String toString();

	@Override
	protected void finalize() throws Throwable {
		// Runs dispose when the garbage collector finalizes the item, before the superclass
		// finalizer.
		dispose();
		super.finalize();
	}

	/**
	 * Disposes another item only if it implements Disposable. An IOException is logged at debug
	 * level and not rethrown, so callers can dispose items in a loop without handling failures.
	 */
	protected void dispose(final TransferDataItem<T> dataItem) {
		if (dataItem instanceof Disposable) {
			try {
				((Disposable) dataItem).dispose();
			} catch (IOException e) {
				Logging.logDebug("Dispose failure.", e, getClass());
			}
		}
	}
}
