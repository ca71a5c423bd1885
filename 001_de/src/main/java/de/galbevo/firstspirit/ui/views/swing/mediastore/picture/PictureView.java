/*
 * Shows and edits a picture medium's settings for one persistency language, or for the
 * language-independent state when that language is null: the file name, the description, a preview
 * image and a resolution table with a button bar. loadView copies values from the element's
 * Picture into the Swing fields, and storeView writes them back and stores every open
 * external-editing session. Each button acts on the resolution currently selected in Resolutions,
 * and several of them save the element at once and then refresh the preview, the table and the
 * modification state through notifyResolutionChanged. Edits to the file name are filed as
 * SynchronizationRequests so that the views for other languages copy the same text. Open
 * external-editing handles and their listeners are tracked per resolution in two maps.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.agency.MediaPreviewOperation;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProcessOperation;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.gui.picture.PictureCropDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.TextComponentStringConsumer;
import de.galbevo.firstspirit.ui.views.swing.mediastore.MediaTransferDataProvider;
import de.galbevo.firstspirit.ui.views.swing.templatestore.PreviewImage;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * View for picture settings - file name, description, preview image, resolutions ...
 */
public class PictureView extends AbstractSettingsView<Media> implements PictureUploadHandler {
  /**
   * Keys used to register modification sources and as GUI test identifiers for the matching fields
   * and buttons.
   */
  public static final String PREVIEW_IMAGE = "Media.Picture.previewImage";
  public static final String FILENAME = "Media.Picture.filename";
  public static final String DESCRIPTION = "Media.Picture.description";
  public static final String CROP_PICTURE = "Media.Picture.cropPicture";
  public static final String CHECKED_RESOLUTION = "Media.Picture.checkedResolution";
  public static final String DELETE_PICTURE = "Media.Picture.deletePicture";
  public static final String UPLOAD_PICTURE = "Media.Picture.uploadPicture";
  public static final String CREATE_WORKING_COPY = "Media.Picture.createWorkingCopy";
  public static final String STORE_WORKING_COPY = "Media.Picture.storeWorkingCopy";
  public static final String PREVIEW_PICTURE = "Media.Picture.previewPicture";
  public static final String DOWNLOAD_PICTURE = "Media.Picture.downloadPicture";

  /**
   * Language of persistency for {@link #_element} or {@code null} for current element state.
   */
  private final Language _persistencyLanguage;

  /**
   * Set through the ViewRequestFiling aspect after construction; SynchronizingDocumentListener
   * files through it, so filename edits rely on the framework having handed it over first.
   */
  private ViewRequestFiling.Clerk _clerk;

  /**
   * Null until createComponent has run; answer() checks for this and parks an early request in
   * _synchronizationRequest instead.
   */
  private RestrictedTextField _filename;
  private FsTextArea _description;

  /**
   * Reloaded by loadView and whenever the original resolution changes.
   */
  private PreviewImage _previewImage;

  private ButtonBarImpl _buttonBar;
  /**
   * Its selected resolution decides every button's enabled state and the target of each button
   * action.
   */
  private Resolutions _resolutions;

  /**
   * One entry per resolution from startExternalEditing until the handle reports onClose; an entry
   * disables the edit button and can enable the store button for that resolution.
   */
  private final Map<Resolution, ExternalEditingAgent.Handle> _externalEditingHandles;
  /**
   * Kept in step with _externalEditingHandles; both entries are removed together in the listener's
   * onClose.
   */
  private final Map<Resolution, ExternalEditingAgent.Handle.Listener> _externalEditingListeners;

  /**
   * True only while answer() writes a filename taken from another view, so the document listener
   * does not file that change again and echo it back.
   */
  private AtomicBoolean _isSynchronizing = new AtomicBoolean(false);
  /**
   * A request that arrived before the components existed; loadView consumes it once and then sets
   * it back to null.
   */
  private SynchronizationRequest _synchronizationRequest;

  /**
   * Creates an new {@link PictureView} instance.
   *
   * @param element            associated media
   * @param context            view context
   * @param persistencyLanguage language of persistency or null
   */
  public PictureView(final Media element, final ViewContext context, final Language persistencyLanguage) {
    super(element, context);

    _persistencyLanguage = persistencyLanguage;
    _externalEditingHandles = new HashMap<>();
    _externalEditingListeners = new HashMap<>();

    // Registered first, so the aspect map holds navigation, filing and preview aspects for every
    // instance, and request handling only for language-bound ones.
    _aspects.put(NavigationbarSettingUp.TYPE, new PictureViewNavigationbarSettingUp(context));

    // Without this aspect _clerk would stay null and typing a filename could not be broadcast.
    _aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
      @Override
      public void setClerk(final ViewRequestFiling.Clerk clerk) {
        _clerk = clerk;
      }
    });

    // A language-independent view gets no handling aspect, so it never receives
    // SynchronizationRequests, but it still files them when its own filename changes.
    if (_persistencyLanguage != null) { // synchronize changes among different languages
      _aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
        @Override
        public boolean handle(final ViewRequest<?> request) {
          // answer() returns false for every request, including the ones it acts on.
          return answer(request);
        }
      });
    }
    _aspects.put(PreviewableView.TYPE, new PreviewableView() {
      @Override
      public View.Identifier getIdentifier() {
        return PictureView.this.getIdentifier();
      }

      @Override
      public void preview(final PreviewableView.PreviewHost previewHost) {
        // The preview host is ignored; the selected resolution is previewed, and nothing happens
        // when none is selected.
        previewPicture();
      }
    });
  }

  @Override
  public View.Identifier getIdentifier() {
    // A language-bound view is identified by its language; otherwise the fixed
    // language-independent picture identity is used.
    final UIViewAgent uiViewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
    if (_persistencyLanguage != null) {
      return uiViewAgent.getIdentifier(_persistencyLanguage);
    } else {
      return uiViewAgent.getIdentifier(UIViewAgent.Identity.LANGUAGE_INDEPENDENT_PICTURE);
    }
  }

  @Override
  public String getDisplayName() {
    // Language-bound views take the language's display name, which sets them apart from the view
    // for another language of the same medium.
    if (_persistencyLanguage != null) {
      return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(_persistencyLanguage);
    } else {
      return super.getDisplayName();
    }
  }

  @Override
  protected JComponent createComponent(final TransferHost transferHost) {
    // Two groups, general properties and resolutions, are separated by a spacer, and the whole
    // panel is wrapped in a scroll pane.
    final ViewPanel component = GridBag.panel(_context);

    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"),
                        Store.Type.MEDIASTORE);
    // This creates _filename, _description and _previewImage; loadView and storeView use them and
    // would fail if it had not run.
    appendMediaInformation(component, transferHost);
    component.closeGroup();

    component.insertSpacer();

    component.openGroup(_localizationAgent.getMessage("global_Resolutions"), Store.Type.MEDIASTORE);
    appendResolutions(component);
    component.closeGroup();

    return wrapInScrollpane(component);
  }

  private void appendMediaInformation(final JComponent component, final TransferHost transferHost) {
    // file name
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FileNameMsg")), GridBag.forLabel().getConstraints());
    // Only ASCII letters, digits, underscore, hyphen and dot can be typed into the file name.
    _filename = new RestrictedTextField(1, "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_-.");
    // The generator reads the stored filename from the element, not the text in the field.
    registerModificationSource(_filename, FILENAME, new Generator<String>() {
      public String invoke() { return _element.getFilename(); }
    });
    // Every insert, removal or attribute change in the filename document files a
    // SynchronizationRequest, unless a foreign filename is being applied.
    _filename.getDocument().addDocumentListener(new SynchronizingDocumentListener());
    GuiUtil.setGuiTestName(_filename, FILENAME);
    component.add(_filename, GridBag.forRemainingCells().getConstraints());

    // description
    component.add(new JLabel(_localizationAgent.getMessage("global_Description")), GridBag.forLabel().getConstraints());
    _description = new FsTextArea(3, 1);
    _description.setLineWrap(true);
    // The generator reads the description through getPicture, which throws when the element has no
    // Picture for this language.
    registerModificationSource(_description, DESCRIPTION, new Generator<String>() {
      public String invoke() { return getPicture().getDescription(); }
    });
    GuiUtil.setGuiTestName(_description, DESCRIPTION);
    // Only a vertical scroll bar is shown, because line wrapping keeps the text within the width.
    final WheelingScrollPane descriptionScrollPane = new WheelingScrollPane(_description, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    component.add(descriptionScrollPane, GridBag.forRemainingCells().fillBoth().getConstraints());

    // preview image
    component.add(new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_previewImage")), GridBag.forLabel().getConstraints());
    _previewImage = new PreviewImage(_context);
    // A single left click previews with a null resolution and hands the mouse event to the preview
    // operation to configure it.
    _previewImage.getComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          // Double clicks have a click count of 2 and fall through without a preview.
          if (e.getClickCount() == 1) {
            previewPicture(null, e);
          }
        }
      }
    });
    GuiUtil.setGuiTestName(_previewImage.getComponent(), PREVIEW_IMAGE);
    component.add(_previewImage.getComponent(), GridBag.forRemainingCells().fillNone().getConstraints());

    // drag source for preview image
    IDProviderDndHelper.createDragHandler(_previewImage.getComponent(), MediaTransferDataProvider.from(_element, _persistencyLanguage, _context));

    // drop targets for text fields
    final TransferAgent transferAgent = _context.requireSpecialist(TransferAgent.TYPE);
    // Both text fields accept dropped string and plain-text transfers through the transfer host.
    registerStringConsumer(transferHost, transferAgent, _filename);
    registerStringConsumer(transferHost, transferAgent, _description);
  }

  /**
   * Registers a consumer for string and plain text transfers on the given text component.
   */
  private static void registerStringConsumer(final TransferHost stateHost, final TransferAgent transferAgent, final JTextComponent textComponent) {
    // The consumer is built with the agent's string and plain-text types and registered for the
    // types it reports.
    final TextComponentStringConsumer stringConsumer = new TextComponentStringConsumer(textComponent, transferAgent.getStringType(), transferAgent.getPlainTextType());
    stateHost.registerConsumer(textComponent, stringConsumer, stringConsumer.getTransferTypes());
  }

  private void appendResolutions(final JComponent component) {
    // The button bar must exist before the selection listener below fires, because that listener
    // calls _buttonBar.update().
    _buttonBar = createButtonBar();
    component.add(_buttonBar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

    _resolutions = new Resolutions(_context, this);
    // Resolutions calls this callback to preview its current selection.
    _resolutions.showPreviewCallback(new UnaryProcedure<Void>() {
      @Override
      public void invoke(final Void parameter) {
        previewPicture();
      }
    });
    // Each selection change re-evaluates the enabled state of all buttons.
    _resolutions.addSelectionListener(new UnaryProcedure<Resolution>() {
      @Override
      public void invoke(final Resolution resolution) {
        _buttonBar.update();
      }
    });

    component.add(_resolutions.getComponent(), GridBag.forRemainingCells().vertical(1).fillBoth().getConstraints());
  }

  private ButtonBarImpl createButtonBar() {
    // Buttons in order: crop, clear deprecated flag, delete, upload; then edit externally, store
    // working copy; then preview and download.
    final ButtonBarImpl buttonBar = ButtonBarImpl.create(Store.Type.MEDIASTORE);
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.generateResolution);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_CropImage"));
        button.setGuiTestIdentifier(CROP_PICTURE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        // Crop needs an enabled view, a selection, and a picture in that resolution or in the
        // original one.
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        button.setEnabled(isEnabled() && selectedResolution != null && isPictureAvailable(selectedResolution));
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        // The selection is read again on activation and skipped if it has become null.
        if (selectedResolution != null) {
          cropPicture(selectedResolution);
        }
      }
    });
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.ok);
        button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore.PictureView_DeleteDeprecatedFlag"));
        button.setGuiTestIdentifier(CHECKED_RESOLUTION);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (isEnabled() && selectedResolution != null) {
          // Enabled only when the selected resolution is flagged deprecated; checkedResolution
          // clears the crop data, and the flag then follows from the reloaded table.
          button.setEnabled(getPictureResolution(selectedResolution).isDeprecated());
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          checkedResolution(selectedResolution);
        }
      }
    });
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.TRASH);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DeleteResolution"));
        button.setGuiTestIdentifier(DELETE_PICTURE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        // The original resolution can never be deleted from here.
        if (isEnabled() && selectedResolution != null && !selectedResolution.isOriginal()) {
          final PictureResolution pictureResolution = getPictureResolution(selectedResolution);
          // Needs a size other than -1 and a picture revision; -1 is the size deletePicture passes
          // to setPicture.
          button.setEnabled(pictureResolution.getSize() != -1 && pictureResolution.getPictureRevision() != null);
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          deletePicture(selectedResolution);
        }
      }
    });
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.uploadPicture);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateResolution"));
        button.setGuiTestIdentifier(UPLOAD_PICTURE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        // Upload only needs an enabled view and a selection, so the original resolution can be
        // replaced too.
        button.setEnabled(isEnabled() && selectedResolution != null);
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          uploadPicture(selectedResolution);
        }
      }
    });

    buttonBar.addSeparator();

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.EDIT_RESOLUTION);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_EditResolution"));
        button.setGuiTestIdentifier(CREATE_WORKING_COPY);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (isEnabled() && selectedResolution != null && isPictureAvailable(selectedResolution)) {
          final ExternalEditingAgent.Handle handle = _externalEditingHandles.get(selectedResolution);
          // At most one external editing session per resolution can be started from the button: it
          // is disabled while a handle is tracked.
          button.setEnabled(handle == null);
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          startExternalEditing(selectedResolution);
        }
      }
    });
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.CST_save_normal);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_StoreLocalCopy"));
        button.setGuiTestIdentifier(STORE_WORKING_COPY);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (isEnabled() && selectedResolution != null) {
          final ExternalEditingAgent.Handle handle = _externalEditingHandles.get(selectedResolution);
          // Store is enabled only for a tracked handle that reports modifications.
          button.setEnabled(handle != null && handle.isModified());
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          storeExternalEdited(selectedResolution);
        }
      }
    });

    buttonBar.addSeparator();

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.PREVIEW_RESOLUTION);
        button.setToolTipText(_localizationAgent.getMessage("global_Preview"));
        button.setGuiTestIdentifier(PREVIEW_PICTURE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        // Preview ignores isEnabled, so it also works while the view is read-only.
        button.setEnabled(selectedResolution != null);
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        previewPicture(); // use selected resolution
      }
    });
    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.DOWNLOAd_RESOLUTION);
        button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore_Download"));
        button.setGuiTestIdentifier(DOWNLOAD_PICTURE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final PictureResolution selectedResolution = _resolutions.getSelectedValue(4);
        // A size of 0 or -1 disables the download, so empty or deleted resolutions cannot be saved
        // to disk.
        button.setEnabled(selectedResolution != null && selectedResolution.getSize() > 0);
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Resolution selectedResolution = _resolutions.getSelectedResolution();
        if (selectedResolution != null) {
          try {
            downloadFile(selectedResolution);
          } catch (final IOException e) {
            // onActivation declares no checked exception, so the IOException is handed to
            // Objects.rethrowException.
            Objects.rethrowException(e);
          }
        }
      }
    });
    return buttonBar;
  }

  @SuppressWarnings("ConstantConditions")
  private void downloadFile(final Resolution resolution) throws IOException {
    // A save dialog in the picture path context that offers only the resolution's own extension.
    final SelectFileOperation selectFileOperation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE));
    selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE);
    selectFileOperation.setKind(SelectFileOperation.Kind.SAVE);

    final String extension = getPicture().getPictureMetaData(resolution).getExtension();
    selectFileOperation.addSelectableExtensions(extension);
    selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.USER_DEFINED);

    // The suggested name is the filename, then the language abbreviation if any, then the
    // extension; filename "logo", abbreviation "EN" and extension "png" give "logo_EN.png", and
    // without a language "logo.png".
    final StringBuilder filename = new StringBuilder(_element.getFilename());
    if (_persistencyLanguage != null) {
      filename.append('_').append(_persistencyLanguage.getAbbreviation());
    }
    filename.append('.').append(extension);
    selectFileOperation.setFilename(filename.toString());

    final java.util.List<EnhancedFile> files = selectFileOperation.perform();
    // Any result other than exactly one file, an empty list included, ends the download with
    // nothing written.
    if (files.size() == 1) {
      final EnhancedFile enhancedFile = files.get(0);
      final ProcessOperation processOperation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(ProcessOperation.TYPE));
      processOperation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore_Download"));
      // The null callback means nothing is refreshed after the download.
      processOperation.perform(new DownloadProcess(enhancedFile, resolution), null);
    }
  }

  /*
   *
   * Callback methods.
   *
   */

  private void previewPicture() {
    // Without a selected resolution no preview is opened.
    final Resolution selectedResolution = _resolutions.getSelectedResolution();
    if (selectedResolution != null) {
      previewPicture(selectedResolution, null);
    }
  }

  private void notifyResolutionChanged(final Resolution resolution) {

    // The refresh is queued through EventDispatchThreadHelper.invokeLater rather than run inside
    // the caller.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Only changes to the original resolution reload the preview image; other resolutions just
        // reload their table row.
        if (resolution.isOriginal()) {
          _previewImage.load(_element, _persistencyLanguage);
        }
        _resolutions.reload(resolution);
        _buttonBar.update();
        // The key is the prefix plus the resolution uid, e.g. uid "thumb" gives
        // "Media.Picture.Resolution.thumb", the same key the external-editing listener reports.
        notifyModification("Media.Picture.Resolution." + resolution.getUid(), true, false);
      }
    });
  }

  private boolean isPictureAvailable(final Resolution resolution) {
    // available if the resolution itself or the original resolution has a picture
    final Resolution originalResolution = _context.requireSpecialist(ResolutionAgent.TYPE).getOriginalResolution();

    // A resolution with no revision of its own still counts as available when the original has
    // one, so it can be cropped or edited from the original.
    return getPictureResolution(resolution).getPictureRevision() != null
           || getPictureResolution(originalResolution).getPictureRevision() != null;
  }

  private void cropPicture(final Resolution resolution) {
    // Cropping the original needs a confirmation; any answer other than yes, closing the question
    // included, cancels.
    if (resolution.isOriginal()) {
      final RequestOperation operation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
      operation.setKind(RequestOperation.Kind.QUESTION);
      operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_CreateResolutions"));
      final RequestOperation.Answer yes = operation.addYes();
      operation.addNo();
      final RequestOperation.Answer answer = operation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_QuestionCropOriginal"));
      if (!yes.equals(answer)) {
        return;
      }
    }
    final Window owner = SwingUtilities.getWindowAncestor(getComponent());
    final PictureCropDialog.Builder builder = PictureCropDialog.getBuilder().parent(owner).broker(_context);
    final PictureCropDialog dialog = builder.build();
    final Picture picture = getPicture();
    try {
      // The view is refreshed only when the dialog reports a positive result.
      dialog.init(_element, picture, resolution);
      GuiUtil.centerWindowOnScreen(dialog);
      if (dialog.getResult()) {
        notifyResolutionChanged(resolution);
      }
    } catch (final IllegalStateException e) {
      // An IllegalStateException is only logged; the user sees nothing.
      Logging.logError(e.toString(), e, PictureView.class);
    } catch (final UnsupportedImageTypeException e) {
      final RequestOperation operation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
      operation.setKind(RequestOperation.Kind.ERROR);
      // An unsupported image type is shown as a localized error built from the exception's error
      // code and context.
      final String message = _localizationAgent.parseMessage(e.getErrorCode(), e.getContext());
      operation.perform(message);
    }
  }

  private void checkedResolution(final Resolution resolution) {
    // Removing the crop data is the whole action; the refreshed row then shows the new state of
    // the resolution.
    getPictureResolution(resolution).setCropData(null);
    notifyResolutionChanged(resolution);
  }

  private void deletePicture(final Resolution resolution) {
    final Picture picture = getPicture();
    try {
      // Size -1 with a null stream and null extension removes the picture; crop data is then
      // cleared and the element saved at once, outside storeView.
      picture.setPicture(resolution, -1, null, null);
      getPictureResolution(resolution).setCropData(null);
      _element.save();
      notifyResolutionChanged(resolution);
    } catch (final IOException e) {
      // An IOException ends in an error dialog with an OK button, and the view is not refreshed.
      final RequestOperation operation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
      operation.setKind(RequestOperation.Kind.ERROR);
      operation.addOk();
      operation.perform(e.toString());
    }
    // The buttons are updated after both success and failure.
    _buttonBar.update();
  }

  private void uploadPicture(final Resolution resolution) {
    final SelectFileOperation selectFileOperation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE));
    selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE);
    // File selection is restricted by the project picture media constraint.
    selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_PICTURE);
    final java.util.List<EnhancedFile> files = selectFileOperation.perform();
    if (files.size() == 1) {
      final EnhancedFile file = files.get(0);
      // A missing file is ignored silently, while an empty file gets an info message and no
      // upload.
      if (!file.exists()) {
        return;
      }
      if (file.length() > 0) {
        uploadPicture(resolution, file);
      } else {
        final RequestOperation operation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.INFO);
        operation.addOk();
        operation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore.FileView_NullByteFile"));
      }
    }
  }

  @Override
  public void uploadPicture(final Resolution resolution, final EnhancedFile enhancedFile) {
    // Also reached from outside through PictureUploadHandler; the element is saved with the
    // comment "picture upload" only after a successful process, so a failed upload leaves it
    // unsaved.
    final ProcessOperation processOperation = java.util.Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(ProcessOperation.TYPE));
    final UploadProcess process = new UploadProcess(resolution, enhancedFile);
    processOperation.perform(process, new OutcomeCallback() {
      @Override
      public void onDone(final boolean success) {
        if (success) {
          _element.save("picture upload");
          notifyResolutionChanged(resolution);
        }
      }
    });
  }

  private void startExternalEditing(final Resolution resolution) {
    final ExternalEditingAgent externalEditingAgent = _context.requireSpecialist(ExternalEditingAgent.TYPE);
    // The editable gets this view, the element, the language and the resolution.
    final PictureEditable editable = new PictureEditable(_context, this, _element, _persistencyLanguage, resolution);
    final ExternalEditingAgent.Handle handle = externalEditingAgent.startEditing(editable);
    // If a handle for this resolution is already tracked, the new one is neither stored nor
    // listened to.
    registerExternalEditingListener(resolution, handle);
    _buttonBar.update();
  }

  private void storeExternalEdited(final Resolution resolution) {
    // Without a tracked handle nothing is stored.
    final ExternalEditingAgent.Handle handle = _externalEditingHandles.get(resolution);
    if (handle != null) {
      handle.store();
    }
  }

  private void previewPicture(final Resolution resolution, final EventObject e) {
    // A missing preview operation means the request is dropped without feedback.
    final MediaPreviewOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(MediaPreviewOperation.TYPE);
    if (operation != null) {
      // Only mouse-triggered previews pass an event; button and callback previews pass null.
      if (e != null) {
        operation.configureFrom(e);
      }
      // The persistency language is passed as is, null included, together with a possibly null
      // resolution.
      operation.setLanguage(_persistencyLanguage);
      operation.setResolution(resolution);
      operation.perform(_element);
    }
  }

  @Override
  protected void loadView() {
    // A filename received from another view before the components existed takes precedence over
    // the stored one, since that view may not have saved it yet.
    if (_synchronizationRequest != null) {
      // use filename from source view (may not yet be stored)
      _filename.setText(_synchronizationRequest._source._filename.getText());
      _synchronizationRequest = null;
    } else {
      // Setting the text fires the document listener, which files a SynchronizationRequest as
      // well.
      _filename.setText(_element.getFilename());
    }
    final Picture picture = getPicture();
    _description.setText(picture.getDescription());
    _previewImage.load(_element, _persistencyLanguage);
    // Resolutions gets the same Picture instance that the description was read from.
    _resolutions.setPicture(picture);
  }

  @Override
  protected void storeView() {
    // Besides the filename and description, every open external editing session is stored, so
    // saving the view also saves external edits.
    _element.setFilename(_filename.getText());
    final Picture picture = getPicture();
    picture.setDescription(_description.getText());
    for (ExternalEditingAgent.Handle handle : _externalEditingHandles.values()) {
      handle.store();
    }
  }

  @Override
  protected void updateViewStates() {
    // Read-only state blocks text editing, and the buttons re-check isEnabled through update().
    _filename.setEditable(isEnabled());
    _description.setEditable(isEnabled());
    _buttonBar.update();
  }

  private void registerExternalEditingListener(final Resolution resolution, final ExternalEditingAgent.Handle handle) {
    // The first handle registered for a resolution wins.
    if (_externalEditingHandles.containsKey(resolution)) {
      return;
    }

    _externalEditingHandles.put(resolution, handle);
    final ExternalEditingAgent.Handle.Listener listener = new ExternalEditingAgent.Handle.Listener() {
      @Override
      public void onModification() {
        // A modification enables the store button and marks the view modified under the
        // resolution's key.
        _buttonBar.update();
        notifyModification("Media.Picture.Resolution." + resolution.getUid(), true, false);
      }

      @Override
      public void onClose() {
        // Closing drops both map entries, which enables the edit button again for that resolution.
        _externalEditingHandles.remove(resolution);
        _externalEditingListeners.remove(resolution);
        _buttonBar.update();
      }
    };
    _externalEditingListeners.put(resolution, listener);
    handle.addListener(listener);
  }


  /*
   *
   * Helper methods.
   *
   */

  private Picture getPicture() {
    // Throws NullPointerException when the element has no Picture for _persistencyLanguage.
    return java.util.Objects.requireNonNull(_element.getPicture(_persistencyLanguage));
  }

  private PictureResolution getPictureResolution(final Resolution resolution) {
    // Looks up the resolution in a freshly fetched Picture on each call.
    return getPicture().getPictureResolution(resolution);
  }

  private boolean answer(final ViewRequest<?> request) {
    // Requests of any other type are ignored.
    if (request instanceof SynchronizationRequest) {
      final SynchronizationRequest synchronizationRequest = (SynchronizationRequest) request;
      // Requests filed by this view itself are skipped, so a view never overwrites its own field.
      if (!synchronizationRequest._source.equals(this)) {
        // The flag is raised around setText so the document listener does not file the copied text
        // as a new request.
        _isSynchronizing.set(true);
        if (_filename != null) {
          _filename.setText(synchronizationRequest._source._filename.getText());
        } else {
          // Components are not built yet, so the request is kept for loadView.
          _synchronizationRequest = synchronizationRequest;
        }
        _isSynchronizing.set(false);
      }
    }

    return false;
  }

  /**
   * Carries the view whose filename changed; receivers read that view's current field text, not a
   * copied value.
   */
  private static class SynchronizationRequest extends ViewRequest.Adapter<Void> {
    private final PictureView _source;

    SynchronizationRequest(final PictureView source) {
      _source = source;
    }
  }


  /*
   *
   * Inner classes.
   *
   */
  private class SynchronizingDocumentListener implements DocumentListener {
    /**
     * Inserts, removals and attribute changes all take the same path.
     */
    public void insertUpdate(final DocumentEvent e) {
      changedUpdate(e);
    }

    public void removeUpdate(final DocumentEvent e) {
      changedUpdate(e);
    }

    public void changedUpdate(final DocumentEvent e) {
      // Skipped while answer() is applying a filename from another view.
      if (!_isSynchronizing.get()) {
        _clerk.fileAndWait(new SynchronizationRequest(PictureView.this));
      }
    }
  }

  /**
   * Blocking process that uploads a local file into one resolution of the picture.
   */
  private class UploadProcess implements ProcessOperation.Process {
    private final Resolution _resolution;
    private final EnhancedFile _enhancedFile;

    UploadProcess(final Resolution resolution, final EnhancedFile enhancedFile) {
      _resolution = resolution;
      _enhancedFile = enhancedFile;
    }

    @Override
    public boolean isBlocking() {
      return true;
    }

    @Override
    public void execute(final ProcessOperation.Progress progress) throws Exception {
      // The file is read through a ProgressStream that reports to progress; the Picture gets the
      // file's length and extension, then the resolution's crop data is cleared.
      final Picture picture = getPicture();
      InputStream in = null;
      try {
        in = new ProgressStream(_enhancedFile.getFile(), progress);
        picture.setPicture(_resolution, _enhancedFile.length(), in, _enhancedFile.getExtension());
        final PictureResolution pictureResolution = getPictureResolution(_resolution);
        pictureResolution.setCropData(null); // scaling should be calculated automatically
      } finally {
        // The input stream is closed even when setPicture throws; the exception itself still
        // reaches the process operation.
        IoUtil.safeClose(in);
      }
    }

  }

  /**
   * Blocking process that writes one resolution of the picture to a local file.
   */
  private class DownloadProcess implements ProcessOperation.Process {
    private final EnhancedFile _file;
    private final Resolution _resolution;

    DownloadProcess(final EnhancedFile file, final Resolution resolution) {
      _file = file;
      _resolution = resolution;
    }

    @Override
    public boolean isBlocking() {
      return true;
    }

    @Override
    public void execute(final ProcessOperation.Progress progress) throws Exception {
      InputStream in = null;
      try {
        // The Picture is fetched when the process runs, not when it is created.
        final Picture file = getPicture();
        in = file.getInputStream(_resolution);
        // Progress is measured against the size in the resolution's metadata.
        final ProgressStream progressStream = new ProgressStream(in, file.getPictureMetaData(_resolution).getSize(), progress);
        final FileOutputStream out = new FileOutputStream(_file.getFile());
        IoUtil.copyStream(progressStream, out, true);
      } finally {
        // Only the resolution's input stream is closed here; the output stream goes to
        // IoUtil.copyStream.
        IoUtil.safeClose(in);
      }
    }
  }
}
