/*
 * Builds a small Swing panel that shows a template's preview image next to a choose button and a
 * reset button. The panel also accepts media-store pictures or external files dropped onto the
 * image. The panel and the PreviewImage it wraps are created lazily by the first getComponent
 * call; before that, load, save and isModified do nothing or return false, and setEditable only
 * records the flag. Images from the chooser or from a drop are decoded and re-encoded into a byte
 * array before they are handed to PreviewImage.set. Each change of the image notifies the
 * registered SignalListeners.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;

import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PreviewImageView {

	/**
	 * GUI test names for the image component, the choose button and the reset button, so UI tests
	 * can find them.
	 */
	public static final String PREVIEW_IMAGE_IMAGE = "PreviewImage.image";
	public static final String PREVIEW_IMAGE_SELECTOR = "PreviewImage.selector";
	public static final String PREVIEW_IMAGE_ERASER = "PreviewImage.eraser";

	private final SpecialistsBroker _broker;

	private final LocalizationAgent _localizationAgent;
	private final OperationAgent _operationAgent;

	/**
	 * Copy-on-write lets a listener add or remove listeners while notifyListeners iterates, and
	 * addIfAbsent keeps duplicates out, so each listener fires once per change.
	 */
	private final CopyOnWriteArrayList<SignalListener> _listeners;

	/**
	 * Null until createComponent runs, which is why the public methods check isSetUp before
	 * touching it.
	 */
	private PreviewImage _previewImage;

	private AbstractAction _previewImageSelect;
	private AbstractAction _previewImageErase;

	private JComponent _component;

	/**
	 * May be set before the component exists; createComponent applies it through
	 * updatePreviewImageButtons.
	 */
	private boolean _enabled;

	public PreviewImageView(final SpecialistsBroker broker) {
		_broker = broker;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		_operationAgent = broker.requireSpecialist(OperationAgent.TYPE);

		_listeners = new CopyOnWriteArrayList<SignalListener>();
	}

	public void addChangeListener(final SignalListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeChangeListener(final SignalListener listener) {
		_listeners.remove(listener);
	}

	private void notifyListeners() {
		for (final SignalListener listener : _listeners) {
			listener.onEvent();
		}
	}

	public boolean isModified() {
		return isSetUp() && _previewImage.isModified();
	}

	/**
	 * Built once; later calls return the same panel and ignore their transferHost, so the drop
	 * consumer is registered only with the first host.
	 */
	public JComponent getComponent(final TransferHost transferHost) {
		if (_component == null) {
			_component = createComponent(transferHost);
		}
		return _component;
	}

	/**
	 * Before getComponent has been called this does nothing, so the image is neither shown nor,
	 * through save, written back.
	 */
	public void load(final PreviewImageProvider imageProvider) {
		if (isSetUp()) {
			_previewImage.load(imageProvider);
		}
	}

	public void save(final PreviewImageProvider imageProvider) {
		if (isSetUp()) {
			_previewImage.save(imageProvider);
		}
	}

	public void setEditable(final boolean enabled) {
		_enabled = enabled;
		if (isSetUp()) {
			updatePreviewImageButtons();
		}
	}

	private boolean isSetUp() {
		return _component != null;
	}

	private JComponent createComponent(final TransferHost transferHost) {
		_previewImage = new PreviewImage(_broker);
		final JComponent previewImageComponent = _previewImage.getComponent();
		GuiUtil.setGuiTestName(previewImageComponent, PREVIEW_IMAGE_IMAGE);

		final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
		// Both transfer types are registered because a drop can carry either media-store pictures
		// or external files.
		final HashSet<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(transferAgent.getMediaType(Picture.class));
		transferTypes.add(transferAgent.getExternalType());

		final TransferHost.Consumer consumer = new TransferHost.Consumer() {
			// Rejects every drop while not editable; otherwise accepts when there is at least one
			// picture medium, and only then checks external files.
			@Override
			public boolean accepts(final CommodityContainer commodities, final Point location) {
				if (!_enabled) {
					return false;
				}
				final List<Media> media = commodities.get(transferAgent.getMediaType(Picture.class));
				if (!media.isEmpty()) {
					return true;
				} else {
					final List<EnhancedFile> files = commodities.get(transferAgent.getExternalType());
					return !files.isEmpty();
				}
			}

			@Override
			public void consume(final CommodityContainer commodities, final Point location) {
				consumePreviewImage(commodities);
			}
		};
		transferHost.registerConsumer(previewImageComponent, consumer, transferTypes);

		_previewImageSelect = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				choosePreviewImage();
			}
		};
		_previewImageSelect.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("global_Choose"));
		final StoreHoverButton previewImageSelector = new StoreHoverButton(_previewImageSelect, Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
		GuiUtil.setGuiTestName(previewImageSelector, PREVIEW_IMAGE_SELECTOR);

		_previewImageErase = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				resetPreviewImage();
			}
		};
		_previewImageErase.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.global_Reset"));
		final StoreHoverButton previewImageEraser = new StoreHoverButton(_previewImageErase, Store.Type.TEMPLATESTORE, IconLibrary.clearField);
		GuiUtil.setGuiTestName(previewImageEraser, PREVIEW_IMAGE_ERASER);

		final JPanel panel = new JPanel(new GridBagLayout());
		panel.add(previewImageComponent, GridBag.forCell().fillNone().getConstraints());
		panel.add(previewImageSelector, GridBag.forCell().getConstraints());
		panel.add(previewImageEraser, GridBag.forCell().getConstraints());

		// Applies an editable flag set earlier through setEditable to the new actions.
		updatePreviewImageButtons();
		return panel;
	}

	/**
	 * Only the first medium or the first file of a drop is used, and media take precedence over
	 * files; a medium's picture is read in the master language at the original resolution.
	 */
	private void consumePreviewImage(final CommodityContainer commodities) {
		final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
		final List<Media> media = commodities.get(transferAgent.getMediaType(Picture.class));
		if (!media.isEmpty()) {
			final Media medium = media.get(0);
			final Picture picture = medium.getPicture(_broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage());
			// A medium with no picture in the master language is ignored; returning here skips the
			// button update and listener notification.
			if (picture == null) {
				Logging.logDebug("No picture found in '" + medium.getUid() + "'.", MasterTemplatePropertiesView.class);
				return;
			}
			final Resolution resolution = _broker.requireSpecialist(ResolutionAgent.TYPE).getOriginalResolution();
			try {
				final InputStream inputStream = picture.getInputStream(resolution);
				final BufferedImage bufferedImage = ImageUtil.loadImageFromStream(inputStream);
				final MediaMetaData metaData = picture.getPictureMetaData(resolution);
				// Falls back to "jpg" when no metadata exists; otherwise the stored extension,
				// translated by FilenameCleaner, selects the output format.
				String extension = "jpg";
				if (metaData != null) {
					final String lastExtension = metaData.getExtension();
					extension = FilenameCleaner.getExtensionTranslated(lastExtension);
				}
				final byte[] bytes = ImageUtil.saveImageToByteArray(bufferedImage, extension, null);
				_previewImage.set(bytes);
			} catch (IOException e) {
				Logging.logDebug("Could not load picture for '" + medium.getUid() + " (" + resolution.getUid() + ")'.", MasterTemplatePropertiesView.class);
				return;
			}
		} else {
			final List<EnhancedFile> files = commodities.get(transferAgent.getExternalType());
			if (!files.isEmpty()) {
				final EnhancedFile file = files.get(0);
				// External files are decoded and encoded again, like files picked in the chooser.
				try {
					final BufferedImage image = ImageUtil.loadImageFromFile(file.getFile());
					_previewImage.set(ImageUtil.saveImageToByteArray(image, file.getExtension(), null));
				} catch (IllegalArgumentException e) {
					Logging.logDebug("Could not load picture from '" + file.getFile() + "'.", MasterTemplatePropertiesView.class);
					return;
				}
			}
		}
		// The reset button now depends on whether an image is set, so its state is recomputed
		// before listeners hear of the change.
		updatePreviewImageButtons();
		notifyListeners();
	}

	/**
	 * Opens a file chooser limited to pictures and uses the first selection; an empty selection
	 * leaves the image unchanged. requireNonNull throws NullPointerException if the operation is
	 * not available.
	 */
	private void choosePreviewImage() {
		final SelectFileOperation operation = Objects.requireNonNull(_operationAgent.getOperation(SelectFileOperation.TYPE));
		operation.setPathContext(SelectFileOperation.PathContext.PICTURE);
		operation.setMediaConstraint(SelectFileOperation.MediaConstraint.PICTURE);
		final List<EnhancedFile> selections = operation.perform();
		if (!selections.isEmpty()) {
			final EnhancedFile selection = selections.get(0);
			try {
				final BufferedImage image = ImageUtil.loadImageFromFile(selection.getFile());
				_previewImage.set(ImageUtil.saveImageToByteArray(image, selection.getExtension(), null));
				notifyListeners();
			} catch (IllegalArgumentException e) {
				// Unlike a dropped file, which is only logged, a chosen file that cannot be
				// decoded is reported to the user in an error dialog.
				final RequestOperation requestOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
				requestOperation.setKind(RequestOperation.Kind.ERROR);
				requestOperation.perform("fs-resource.gui.ui.views.PropertiesView_errorInvalidFileForImage");
			}
		}
	}

	/**
	 * Reachable only through the reset action, which exists only after createComponent, so
	 * _previewImage is set here.
	 */
	private void resetPreviewImage() {
		_previewImage.unset();
		notifyListeners();
	}

	/**
	 * Choose follows the editable flag alone; reset also needs an image. For example, editable
	 * with no image gives choose enabled and reset disabled. Both actions and _previewImage must
	 * exist, so this is only called after createComponent.
	 */
	private void updatePreviewImageButtons() {
		_previewImageSelect.setEnabled(_enabled);
		_previewImageErase.setEnabled(_enabled && _previewImage.isSet());
	}

}
