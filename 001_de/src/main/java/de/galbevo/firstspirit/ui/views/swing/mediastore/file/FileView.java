/*
 * Swing settings view that edits one media element's file in a given persistency language, or the
 * language-independent file when that language is null. createComponent builds three groups of
 * widgets, loadView copies the element's values into them, and storeView writes them back; the
 * encoding waits in _encoding between those two calls. Each edit of the filename is filed through
 * the clerk as a SynchronizationRequest, and the other language views copy the text in answer,
 * with _isSynchronizing stopping the echo. Upload, download and external editing run through
 * operation and agent specialists, and a successful upload saves the element and then refreshes
 * the labels on the event dispatch thread.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.file;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.PreviewElementOperation;
import de.galbevo.firstspirit.agency.ProcessOperation;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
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
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferWrappingCommodityContainer;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.TextComponentStringConsumer;
import de.galbevo.firstspirit.ui.views.swing.mediastore.MediaTransferDataProvider;
import de.galbevo.firstspirit.ui.views.swing.templatestore.PreviewImage;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import static java.util.Objects.requireNonNull;

/**
 * Base media view for a file.
 */
public class FileView extends AbstractSettingsView<Media> {
  /**
   * These keys are the GUI test names of the widgets and the modification keys passed to
   * notifyModification and registerModificationSource; DOWNLOAD_FILE, CREATE_WORKING_COPY and
   * STORE_WORKING_COPY have the same values as the literal identifiers set on the buttons.
   */
  public static final String PREVIEW_IMAGE = "Media.File.previewImage";
  public static final String FILENAME = "Media.File.filename";
  public static final String DESCRIPTION = "Media.File.description";
  public static final String PARSE_FILE = "Media.File.parseFile";
  public static final String UPLOAD_FILE = "Media.File.uploadFile";
  public static final String DOWNLOAD_FILE = "Media.File.downloadFile";
  public static final String CHANGE_ENCODING = "Media.File.changeEncoding";
  public static final String CREATE_WORKING_COPY = "Media.File.createWorkingCopy";
  public static final String STORE_WORKING_COPY = "Media.File.storeWorkingCopy";
  public static final String FILETYPE = "Media.File.filetype";
  public static final String FILESIZE = "Media.File.filesize";

  /**
   * Selects which File of the media is edited; null selects the language-independent identity and
   * means no ViewRequestHandling aspect is registered.
   */
  private final Language _persistencyLanguage;

  /**
   * Set by the ViewRequestFiling aspect; SynchronizingDocumentListener files every filename change
   * through it.
   */
  private ViewRequestFiling.Clerk _clerk;
  private RestrictedTextField _filename;
  private FsTextArea _description;
  private PreviewImage _previewImage;
  private JCheckBox _parseFile;
  private JLabel _filetype;
  private JLabel _filesize;
  /**
   * Non-null while an external editing session is open; set in registerExternalEditingListener and
   * cleared by the listener's onClose. It drives the enabled state of the edit and save buttons.
   */
  private ExternalEditingAgent.Handle _externalEditingHandle;
  private ExternalEditingAgent.Handle.Listener _externalEditingListener;
  private ButtonBarImpl _buttonBar;

  /**
   * True only while answer writes a peer's filename into _filename, so the document listener does
   * not file that change back as a new request.
   */
  private AtomicBoolean _isSynchronizing = new AtomicBoolean(false);
  /**
   * Holds a request that arrived before _filename existed; loadView uses its source's text once
   * and then clears it.
   */
  private SynchronizationRequest _synchronizationRequest;

  /**
   * Encoding not yet stored: loaded from the File in loadView, replaced by setEncoding, and
   * written to the File in storeView.
   */
  private String _encoding;

  public FileView(final Media element, final ViewContext context, final Language persistencyLanguage) {
    super(element, context);
    _persistencyLanguage = persistencyLanguage;

    // Three aspects are registered here: filing receives the clerk, request handling exists only
    // for a language-bound view, and preview opens the element preview without a triggering event.
    _aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
      @Override
      public void setClerk(final Clerk clerk) {
        _clerk = clerk;
      }
    });

    // Only views with a language answer requests, so filename synchronisation runs between the
    // language variants of one media element.
    if (_persistencyLanguage != null) {
      _aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
        @Override
        public boolean handle(final ViewRequest<?> request) {
          return answer(request);
        }
      });
    }

    _aspects.put(PreviewableView.TYPE, new PreviewableView() {
      @Override
      public View.Identifier getIdentifier() {
        return FileView.this.getIdentifier();
      }

      @Override
      public void preview(final PreviewHost previewHost) {
        previewFile(null);
      }
    });
  }

  @Override
  public View.Identifier getIdentifier() {
    // A language-bound view is identified by its language; otherwise it uses the fixed
    // language-independent file identity.
    final UIViewAgent uiViewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
    if (_persistencyLanguage != null) {
      return uiViewAgent.getIdentifier(_persistencyLanguage);
    } else {
      return uiViewAgent.getIdentifier(UIViewAgent.Identity.LANGUAGE_INDEPENDENT_FILE);
    }
  }

  @Override
  public String getDisplayName() {
    if (_persistencyLanguage != null) {
      final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
      return uiAgent.getDisplayName(_persistencyLanguage);
    } else {
      return super.getDisplayName();
    }
  }

  @Override
  protected JComponent createComponent(final TransferHost transferHost) {
    // The groups are added in order: media information, options, then file details. appendOptions
    // creates _buttonBar, which updateViewStates and the external-editing listener later update.
    final ViewPanel component = GridBag.panel(_context);

    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.MEDIASTORE);
    appendMediaInformation(component, transferHost);
    component.closeGroup();

    component.insertSpacer();

    component.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.MEDIASTORE);
    appendOptions(component);
    component.closeGroup();

    component.insertSpacer();

    component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DetailedInfoMsg"), Store.Type.MEDIASTORE);
    appendFileInformation(component);
    component.closeGroup();

    component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

    return wrapInScrollpane(component);
  }

  private void appendMediaInformation(final JComponent component, final TransferHost transferHost) {
    // Filename:
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FileNameMsg")), GridBag.forLabel().getConstraints());
    // The second argument is the string of ASCII letters, digits, underscore, hyphen and dot.
    _filename = new RestrictedTextField(1, "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_-.");
    // The generator reads the stored filename from the element itself, while the description
    // generator below reads from the language's File.
    registerModificationSource(_filename, FILENAME, new Generator<String>() {
      @Override
      public String invoke() {
        return _element.getFilename();
      }
    });
    // Every insert, remove or attribute change in the filename document files a
    // SynchronizationRequest.
    _filename.getDocument().addDocumentListener(new SynchronizingDocumentListener());
    GuiUtil.setGuiTestName(_filename, FILENAME);
    component.add(_filename, GridBag.forRemainingCells().getConstraints());

    // Description:
    component.add(new JLabel(_localizationAgent.getMessage("global_Description")), GridBag.forLabel().getConstraints());
    _description = new FsTextArea(3, 1);
    _description.setLineWrap(true);
    registerModificationSource(_description, DESCRIPTION, new Generator<String>() {
      @Override
      public String invoke() {
        return getFile().getDescription();
      }
    });
    GuiUtil.setGuiTestName(_description, DESCRIPTION);
    final WheelingScrollPane descriptionScrollPane = new WheelingScrollPane(_description, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    component.add(descriptionScrollPane, GridBag.forRemainingCells().fillBoth().getConstraints());

    // Preview image:
    component.add(new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_previewImage")), GridBag.forLabel().getConstraints());
    _previewImage = new PreviewImage(_context);
    final JComponent previewImageComponent = _previewImage.getComponent();
    GuiUtil.setGuiTestName(previewImageComponent, PREVIEW_IMAGE);
    component.add(previewImageComponent, GridBag.forRemainingCells().fillNone().getConstraints());
    // The preview image is also a drag source for this element in this view's language.
    IDProviderDndHelper.createDragHandler(previewImageComponent, MediaTransferDataProvider.from(_element, _persistencyLanguage, _context));
    previewImageComponent.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Only a single left click opens the preview; a double click has a click count of 2 and
        // does nothing here.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
          previewFile(e);
        }
      }
    });

    // Transfer:
    final TransferAgent transferAgent = _context.requireSpecialist(TransferAgent.TYPE);
    final TransferHost.Consumer fileConsumer = new TransferHost.Consumer() {
      @Override
      public boolean accepts(final CommodityContainer commodities, final Point location) {
        // On Mac and Linux a wrapped container is accepted as soon as it offers the external type,
        // whatever the file count. Everywhere else exactly one external file is required, so a
        // drop of two files gives a size of 2 and is refused.
        if (OsUtil.isAnyMac() || OsUtil.isLinux()) { // on linux and mac os, accept wrapped containers offering the external type
          if (commodities instanceof TransferWrappingCommodityContainer) {
            final TransferWrappingCommodityContainer twcc = (TransferWrappingCommodityContainer)commodities;
            if (twcc.getContainingTransferTypes().contains(transferAgent.getExternalType())) {
              return true;
            }
          }
        } 
        final List<EnhancedFile> files = commodities.get(transferAgent.getExternalType());
        return files.size() == 1;
      }

      @Override
      public void consume(final CommodityContainer commodities, final Point location) {
        final List<EnhancedFile> files = commodities.get(transferAgent.getExternalType());
        // Only the first dropped file is used.
        final EnhancedFile file = files.get(0);
        // If checkConstraints throws UploadRejectedException, no encoding dialog opens and an
        // error dialog shows the file name and the localized exception message. Unlike the button
        // path, this path does not check that the file exists or has bytes.
        try {
          //Prüfe ob Upload erlaubt ist:
          _context.requireSpecialist(MediaConstraintsAgent.TYPE).checkConstraints(file);
          
          // The encoding dialog opens with no preselection; cancelling returns null, and then
          // nothing is uploaded.
          final String encoding = selectEncoding(null);
          if (encoding != null) {
            uploadFile(file, encoding);
          }
        } catch (UploadRejectedException e){
          final RequestOperation operation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
          operation.setKind(RequestOperation.Kind.ERROR);
          operation.addOk();
          final String message = Localizables.getExceptionMessage(e, _localizationAgent);
          operation.perform(_localizationAgent.getMessage("fs.client_CreateMediaErrorMsg") + '\n' + file.getName() + ": " + message);
        }
        
      }
    };
    // File drops are accepted anywhere on the whole panel, while text drops are registered on the
    // two text components separately below.
    transferHost.registerConsumer(component, fileConsumer, transferAgent.getExternalType());

    registerStringConsumer(transferHost, transferAgent, _filename);
    registerStringConsumer(transferHost, transferAgent, _description);
  }

  private static void registerStringConsumer(final TransferHost transferHost, final TransferAgent transferAgent, final JTextComponent component) {
    // Each text component accepts both the string type and the plain-text type.
    final TextComponentStringConsumer stringConsumer = new TextComponentStringConsumer(
        component,
        transferAgent.getStringType(),
        transferAgent.getPlainTextType()
    );
    transferHost.registerConsumer(component, stringConsumer, stringConsumer.getTransferTypes());
  }

  /**
   * The preview aspect passes null, so the operation is not configured from an event; if no
   * PreviewElementOperation is available, nothing happens.
   */
  private void previewFile(final EventObject e) {
    final PreviewElementOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(PreviewElementOperation.TYPE);
    if (operation != null) {
      if (e != null) {
        operation.configureFrom(e);
      }
      operation.setLanguage(_persistencyLanguage);
      operation.perform(_element);
    }
  }

  private void appendOptions(final JComponent component) {
    _parseFile = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ParseFileMsg"));
    _parseFile.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ParseFileTooltip"));
    _parseFile.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Reports the checkbox state against the element's stored flag, so toggling back to the
        // stored value compares equal again.
        notifyModification(PARSE_FILE, _parseFile.isSelected(), _element.getParseFile());
      }
    });
    GuiUtil.setGuiTestName(_parseFile, PARSE_FILE);

    component.add(_parseFile, GridBag.forLabel().getConstraints());

    _buttonBar = createButtonBar();
    component.add(_buttonBar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());
  }

  /**
   * Adds five buttons: upload, download and change encoding, a separator, then edit externally and
   * save the working copy. Each model's update recomputes its enabled state on every call to
   * buttonBar.update().
   */
  private ButtonBarImpl createButtonBar() {
    final ButtonBarImpl buttonBar = ButtonBarImpl.create(Store.Type.MEDIASTORE);

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.selectFile);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateFile"));
        button.setGuiTestIdentifier("Media.File.uploadFile");
      }

      public void update(final ButtonBar.Button button) {
        button.setEnabled(isEnabled());
      }

      public void onActivation(final ExecutionContext executionContext) {
        uploadFile();
      }
    });

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.exportFile);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ExportFile"));
        button.setGuiTestIdentifier("Media.File.downloadFile");
      }

      public void update(final ButtonBar.Button button) {
        // Export depends only on the file having bytes and not on isEnabled, so a read-only view
        // can still download.
        final boolean fileAvailable = getFile().getSize() > 0L;
        button.setEnabled(fileAvailable);
      }

      public void onActivation(final ExecutionContext executionContext) {
        downloadFile();
      }
    });

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.changeEncoding);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ChangeEncodingTooltip"));
        button.setGuiTestIdentifier("Media.File.changeEncoding");
      }

      public void update(final ButtonBar.Button button) {
        final boolean fileAvailable = getFile().getSize() > 0L;
        button.setEnabled(isEnabled() && fileAvailable);
      }

      public void onActivation(final ExecutionContext executionContext) {
        changeEncoding();
      }
    });

    buttonBar.addSeparator();

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.EDIT_RESOLUTION);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_EditFile"));
        button.setGuiTestIdentifier("Media.File.createWorkingCopy");
      }

      public void update(final ButtonBar.Button button) {
        // Editing can start only when no session is open; registerExternalEditingListener would
        // also ignore a second handle.
        button.setEnabled(isEnabled() && _externalEditingHandle == null);
      }

      public void onActivation(final ExecutionContext executionContext) {
        startExternalEditing();
      }
    });

    buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.CST_save_normal);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SaveLocalFile"));
        button.setGuiTestIdentifier("Media.File.storeWorkingCopy");
      }

      public void update(final ButtonBar.Button button) {
        // The field is read once, so the null check and isModified use the same handle even if
        // onClose clears the field.
        final ExternalEditingAgent.Handle externalEditingHandle = _externalEditingHandle;
        button.setEnabled(isEnabled() && externalEditingHandle != null && externalEditingHandle.isModified());
      }

      public void onActivation(final ExecutionContext executionContext) {
        storeExternalEdited();
      }
    });

    return buttonBar;
  }

  /**
   * The two labels start empty; updateFileInformation fills them.
   */
  private void appendFileInformation(final JComponent component) {
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FileType")), GridBag.forLabel().getConstraints());
    _filetype = new JLabel();
    GuiUtil.setGuiTestName(_filetype, FILETYPE);
    component.add(_filetype, GridBag.forLabel().remainingCells().getConstraints());

    component.add(new JLabel(_localizationAgent.getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSize")), GridBag.forLabel().getConstraints());
    _filesize = new JLabel();
    GuiUtil.setGuiTestName(_filesize, FILESIZE);
    component.add(_filesize, GridBag.forLabel().remainingCells().getConstraints());
  }

  /**
   * The picker result is used only when it holds exactly one file. A missing file returns
   * silently, and a zero-length file shows an info message and stops before the encoding dialog
   * opens.
   */
  private void uploadFile() {
    final SelectFileOperation selectFileOperation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE));
    selectFileOperation.setPathContext(SelectFileOperation.PathContext.FILE);
    selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_FILE);
    final List<EnhancedFile> files = selectFileOperation.perform();
    if (files.size() == 1) {
      final EnhancedFile file = files.get(0);
      if (!file.exists()) {
        return;
      }

      if (file.length() <= 0L) {
        final RequestOperation operation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.INFO);
        operation.addOk();
        operation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore.FileView_NullByteFile"));
        return;
      }
      
      final String encoding = selectEncoding(null);
      if (encoding != null) {
        uploadFile(file, encoding);
      }
    }
  }

  /**
   * A failed process triggers nothing. On success, setEncoding reports CHANGE_ENCODING and the
   * element is saved with the comment "file upload". The labels are then refreshed and UPLOAD_FILE
   * is reported as true against false, so the view counts as modified; this step is moved onto the
   * event dispatch thread.
   */
  private void uploadFile(final EnhancedFile enhancedFile, final String encoding) {
    final ProcessOperation processOperation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(ProcessOperation.TYPE));
    processOperation.setTitle("Upload " + enhancedFile.getName());
    final UploadProcess process = new UploadProcess(enhancedFile, encoding);
    processOperation.perform(process, new OutcomeCallback() {
      @Override
      public void onDone(final boolean success) {
        if (success) {
          setEncoding(encoding);
          _element.save("file upload");
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              updateFileInformation();
              notifyModification(UPLOAD_FILE, true, false);
            }
          });
        }
      }
    });
  }

  private void downloadFile() {
    final SelectFileOperation selectFileOperation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE));
    selectFileOperation.setPathContext(SelectFileOperation.PathContext.FILE);
    selectFileOperation.setKind(SelectFileOperation.Kind.SAVE);

    // The stored extension both restricts the selectable extensions and ends the default filename.
    final String extension = getFile().getExtension();

    selectFileOperation.addSelectableExtensions(extension);
    selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.USER_DEFINED);

    // The default name is the element's filename, then an underscore and the language abbreviation
    // when a language is set, then a dot and the extension; for example "logo", "EN" and "png"
    // give "logo_EN.png", and a language-independent view gives "logo.png".
    final StringBuilder filename = new StringBuilder(_element.getFilename());
    if (_persistencyLanguage != null) {
      filename.append('_').append(_persistencyLanguage.getAbbreviation());
    }
    filename.append('.').append(extension);
    selectFileOperation.setFilename(filename.toString());

    final List<EnhancedFile> files = selectFileOperation.perform();

    if (files.size() == 1) {
      final EnhancedFile enhancedFile = files.get(0);
      final ProcessOperation processOperation = requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(ProcessOperation.TYPE));
      processOperation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore_Download"));
      // The download runs non-blocking, with no callback, so the view is not refreshed afterwards.
      processOperation.perform(new DownloadProcess(enhancedFile), null);
    }
  }

  private void changeEncoding() {
    // The dialog preselects the current pending encoding; the choice only updates _encoding and
    // the labels until storeView writes it.
    final String encoding = selectEncoding(_encoding);
    if (encoding != null) {
      setEncoding(encoding);
      updateFileInformation();
    }
  }

  private void setEncoding(final String encoding) {
    // An empty choice is normalised to null, so "" and null both mean no encoding; the pending
    // value is reported against the File's stored encoding.
    _encoding = encoding == null || encoding.isEmpty() ? null : encoding;
    notifyModification(CHANGE_ENCODING, _encoding, getFile().getEncoding());
  }

  private void startExternalEditing() {
    final ExternalEditingAgent externalEditingAgent = _context.requireSpecialist(ExternalEditingAgent.TYPE);
    // Editing sessions are opened for this view's element and language; the new handle is then
    // tracked so the buttons can react.
    final FileEditable editable = new FileEditable(this, _element, _persistencyLanguage);
    final ExternalEditingAgent.Handle handle = externalEditingAgent.startEditing(editable);
    registerExternalEditingListener(handle);
    _buttonBar.update();
  }

  private void registerExternalEditingListener(final ExternalEditingAgent.Handle handle) {
    if (_externalEditingHandle != null) {
      return;
    }

    _externalEditingHandle = handle;
    _externalEditingListener = new ExternalEditingAgent.Handle.Listener() {
      // A modification in the external editor marks the view modified by reporting UPLOAD_FILE,
      // and the save button becomes enabled while the handle reports isModified.
      public void onModification() {
        _buttonBar.update();
        notifyModification(UPLOAD_FILE, true, false);
      }

      public void onClose() {
        // Clearing both fields re-enables the edit button and disables save on the following
        // update.
        _externalEditingHandle = null;
        _externalEditingListener = null;
        _buttonBar.update();
      }
    };
    handle.addListener(_externalEditingListener);
  }

  private void storeExternalEdited() {
    // Reads the field once, then stores the working copy only if a session is still open.
    final ExternalEditingAgent.Handle handle = _externalEditingHandle;
    if (handle != null) {
      handle.store();
    }
  }

  @Override
  protected void loadView() {
    // A pending peer filename takes precedence over the stored one, so an edit made in another
    // language view before this one was built is kept.
    if (_synchronizationRequest != null) {
      _filename.setText(_synchronizationRequest._source._filename.getText());
      _synchronizationRequest = null;
    } else {
      _filename.setText(_element.getFilename());
    }
    final File file = getFile();
    _description.setText(file.getDescription());
    _parseFile.setSelected(_element.getParseFile());
    // Reloading discards any encoding that was chosen but not stored.
    _encoding = file.getEncoding();
    updateFileInformation();
  }

  /**
   * Filetype text is the extension, a space, then the lowercased encoding in parentheses: "txt"
   * with "UTF-8" gives "txt (utf-8)", and no extension with "ISO-8859-1" gives "(iso-8859-1)".
   */
  private void updateFileInformation() {
    final File file = getFile();
    _previewImage.load(_element, _persistencyLanguage);
    final StringBuilder filetype = new StringBuilder();
    final String extension = file.getExtension();
    if (extension != null) {
      filetype.append(extension);
    }
    if (_encoding != null) {
      if (filetype.length() > 0) {
        filetype.append(' ');
      }
      filetype.append('(').append(_encoding.toLowerCase(Locale.ENGLISH)).append(')');
    }
    _filetype.setText(filetype.toString());
    final long size = file.getSize();
    // The last argument is 0 for sizes above 1024 bytes and 4 otherwise, so exactly 1024 bytes
    // still gets 4.
    _filesize.setText(StringUtil.getHumanReadableSize(size, StringUtil.SizeUnit.KILO_BYTE, false, size > 1024L ? 0 : 4));
  }

  @Override
  protected void storeView() {
    _element.setFilename(_filename.getText());
    final File file = getFile();
    file.setDescription(_description.getText());
    file.setEncoding(_encoding);
    _element.setParseFile(_parseFile.isSelected());

    if (_externalEditingHandle != null) {
      _externalEditingHandle.store();
    }
  }

  @Override
  protected void updateViewStates() {
    // The two text fields become read-only rather than disabled, so their text stays selectable in
    // a disabled view.
    _filename.setEditable(isEnabled());
    _description.setEditable(isEnabled());
    _parseFile.setEnabled(isEnabled());

    _buttonBar.update();
  }

  private File getFile() {
    // Throws NullPointerException when the element has no File for this language.
    return requireNonNull(_element.getFile(_persistencyLanguage));
  }

  private String selectEncoding(final String selectedEncoding) {
    // The dialog is centered on its owner window and preselects the given encoding. It returns the
    // chosen encoding only when the dialog reports confirmation, otherwise null, which every
    // caller treats as cancel.
    final SelectEncodingDialog dialog = new SelectEncodingDialog(SwingUtilities.getWindowAncestor(getComponent()), _context, true);
    dialog.setSelectedEncoding(selectedEncoding);
    GuiUtil.centerWindow(dialog, dialog.getOwner());
    dialog.setVisible(true);
    return dialog.isConfirmed() ? dialog.getSelectedEncoding() : null;
  }

  private boolean answer(final ViewRequest<?> request) {
    // Requests filed by this same view are ignored. If the text field exists, the peer's text is
    // copied while the flag is set, so the listener does not file it again; otherwise the request
    // is kept for loadView. The method returns false in every case.
    if (request instanceof FileView.SynchronizationRequest) {
      final SynchronizationRequest synchronizationRequest = (SynchronizationRequest) request;
      if (!synchronizationRequest._source.equals(this)){
        _isSynchronizing.set(true);
        if (_filename != null) {
          _filename.setText(synchronizationRequest._source._filename.getText());
        } else {
          _synchronizationRequest = synchronizationRequest;
        }
        _isSynchronizing.set(false);
      }
    }
    return false;
  }

  /* ----------------------------
   * SynchronizationRequest
   * ---------------------------- */

  private static class SynchronizationRequest extends ViewRequest.Adapter<Void> {
    /**
     * Receivers read this source view's _filename text directly rather than a copied value.
     */
    private final FileView _source;

    SynchronizationRequest(final FileView source) {
      _source = source;
    }
  }

  /* -----------------------------------------------------------
   * SynchronizingDocumentListener
   * ----------------------------------------------------------- */

  private class SynchronizingDocumentListener implements DocumentListener {
    @Override
    public void insertUpdate(final DocumentEvent e) {
      // Inserts, removals and attribute changes all go through changedUpdate, so each document
      // edit files one request unless a synchronisation is in progress.
      changedUpdate(e);
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
      changedUpdate(e);
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
      if (!_isSynchronizing.get()){
        _clerk.fileAndWait(new FileView.SynchronizationRequest(FileView.this));
      }
    }
  }

  /* ----------------------------
   * UploadProcess
   * ---------------------------- */

  private class UploadProcess implements ProcessOperation.Process {
    private final EnhancedFile _enhancedFile;
    private final String _encoding;

    UploadProcess(final EnhancedFile enhancedFile, final String encoding) {
      _enhancedFile = enhancedFile;
      _encoding = encoding;
    }

    public boolean isBlocking() {
      return true;
    }

    public void execute(final ProcessOperation.Progress progress) throws Exception {
      InputStream in = null;
      try {
        final File file = getFile();
        in = new ProgressStream(_enhancedFile.getFile(), progress);
        file.setFile(_enhancedFile.length(), in, _enhancedFile.getExtension());
        if (_encoding != null) {
          file.setEncoding(_encoding);
        }
      } finally {
        IoUtil.safeClose(in);
      }
    }
  }

  /* ----------------------------
   * DownloadProcess
   * ---------------------------- */

  private class DownloadProcess implements ProcessOperation.Process {
    private final EnhancedFile _file;

    DownloadProcess(final EnhancedFile file) {
      _file = file;
    }

    public boolean isBlocking() {
      return false;
    }

    public void execute(final ProcessOperation.Progress progress) throws Exception {
      InputStream in = null;
      try {
        final File file = getFile();
        in = file.getInputStream();
        final ProgressStream progressStream = new ProgressStream(in, file.getSize(), progress);
        final FileOutputStream out = new FileOutputStream(_file.getFile());
        IoUtil.copyStream(progressStream, out, true);
      } finally {
        IoUtil.safeClose(in);
      }
    }
  }
}
