/*
 * Transfer item for a GUI tree store element that exports the underlying store element as a zip
 * stream. Its header, extract and thumbnail come from a snippet provider looked up through the
 * broker, in the broker's context language. These values and the type icon are cached lazily in
 * protected fields. A null result is not cached, so it is looked up again on the next call.
 * Equality compares language and project through equalTo, and hashCode mixes both into the
 * superclass hash. dispose clears only the thumbnail, so it is rebuilt on next request.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.Icon;

/**
 * Extends the {@link AbstractTransferDataItem} to enable store element export transfer operations.
 *
 * @param <T> the concrete GuiStoreElement type
 */
public class GuiStoreElementTransferDataItem<T extends GuiStoreElement> extends AbstractTransferDataItem<T> {

	/**
	 * Used as both width and height, so thumbnails are scaled to 40 by 40.
	 */
	protected static final int PREVIEW_IMAGE_SCALE_FACTOR = 40;

	private final Project _project;
	private final Language _language;
	protected final SpecialistsBroker _broker;

	protected Icon _thumbnail;
	protected Icon _icon;
	protected String _header;
	protected String _extract;

	public GuiStoreElementTransferDataItem(final T element, final Project project, final SpecialistsBroker broker) {
		// No language is stored; null languages compare equal to each other in equalTo and hash as
		// 0.
		this(element, project, broker, null);
	}

	public GuiStoreElementTransferDataItem(final T element, final Project project, final SpecialistsBroker broker, final Language language) {
		super(element);
		setStoreType(element.getStoreType());
		// The project must be non-null here, as its name is read at once and hashCode relies on
		// it.
		setProjectname(project.getName());

		_project = project;
		_language = language;
		_broker = broker;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The export is written into the buffer's output side before the input side is handed
		// back. With no store element, nothing is written first.
		final BufferedStream bufStream = new BufferedStream();
		final IDProvider storeElement = getData().getStoreElement();

		if (storeElement != null) {
			storeElement.exportStoreElement(bufStream.getOutputStream(), null);
		}

		return bufStream.getInputStream();
	}

	@Override
	public String getFilename() {
		final IDProvider storeElement = getData().getStoreElement();

		if (storeElement != null) {
			// The element name is cleaned for use as a file name, and "unknown" is used when the
			// GUI element has no store element.
			return FilenameCleaner.makeClean(storeElement.getName());
		} else {
			return "unknown";
		}
	}

	@Override
	public String getExtension() throws IOException {
		// Always "zip", to match the export written by getInputStream.
		return "zip";
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}

	@Override
	public String getHeader() {
		// A header is cached only once it is non-null. If the snippet provider or its header is
		// null, the lookup repeats on every call.
		if (_header == null) {
			final SnippetProvider snippetProvider = getSnippetProvider();

			if (snippetProvider != null) {
				// Uses the broker context's current language, not the language given to the
				// constructor.
				final Language language = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
				_header = snippetProvider.getHeader(language);
			}
		}

		return _header;
	}

	@Override
	public String getExtract() {
		if (_extract == null) {
			final SnippetProvider snippetProvider = getSnippetProvider();

			if (snippetProvider != null) {
				final Language language = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
				_extract = snippetProvider.getExtract(language);
			}
		}

		return _extract;
	}

	@Override
	public Icon getThumbnail() {
		if (_thumbnail == null) {
			final SnippetProvider snippetProvider = getSnippetProvider();

			if (snippetProvider != null) {
				final Language language = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
				final Image<?> thumbnail = snippetProvider.getThumbnail(language);

				if (thumbnail != null) {
					// The snippet image is turned into an icon scaled by
					// PREVIEW_IMAGE_SCALE_FACTOR in both directions.
					_thumbnail = Images.getIcon(thumbnail, PREVIEW_IMAGE_SCALE_FACTOR, PREVIEW_IMAGE_SCALE_FACTOR, language);
				}
			}
		}

		return _thumbnail;
	}

	@Override
	public Icon getTypeIcon() {
		if (_icon == null) {
			final IDProvider storeElement = getData().getStoreElement();
			if (storeElement != null) {
				// The icon is chosen by the runtime class of the store element, so all elements of
				// one class share an icon.
				_icon = StoreElementIcons.getSimpleIcon(storeElement.getClass());
			}
		}

		return _icon;
	}

	@Override
	public Icon getPreviewIcon() {
		// No preview icon is offered; the thumbnail serves as the visual instead.
		return null;
	}

	private SnippetProvider getSnippetProvider() {
		final IDProvider idProvider = getData().getStoreElement();

		if (idProvider == null) {
			return null;
		}

		return _broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(idProvider);
	}

	@Override
	protected boolean equalTo(final AbstractTransferDataItem<T> other) {
		// Only language and project are compared here; the element itself is not compared in this
		// method.
		final GuiStoreElementTransferDataItem<T> that = (GuiStoreElementTransferDataItem<T>) other;
		return NullSafe.equal(_language, that._language) &&
				NullSafe.equal(_project, that._project);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + _project.hashCode();
		result = 31 * result + (_language != null ? _language.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder("GuiStoreElementTransferDataItem");
		stringBuilder.append("{element=").append(getData());
		stringBuilder.append(", project=").append(_project);
		stringBuilder.append(", language=").append(_language);
		stringBuilder.append('}');
		return stringBuilder.toString();
	}

	@Override
	protected void finalize() throws Throwable {
		// Clears the cached thumbnail before the object is collected.
		dispose();
		super.finalize();
	}

	@Override
	public void dispose() throws IOException {
		// Only the thumbnail is dropped; the header, extract and type icon stay cached. The next
		// getThumbnail call rebuilds the thumbnail from the snippet provider.
		_thumbnail = null;
	}
}
