/*
 * Shows a dialog in which each tab puts two stored revisions of one element's file of a given type
 * side by side, as a text diff for comparable content or as two previews otherwise. Callers
 * register tabs with addTab and then call getResult, which ties tab switching to compare and opens
 * the dialog. Each tab is built only the first time it is shown, by initTab, which fills seven
 * parallel lists that addTab seeds with placeholders. Arrow buttons step either side through the
 * revision ids held in the tab's Revision2File, a sorted cache that loads files from the
 * RepositoryManager on demand. For text content a merge button combines the two revisions through
 * an external tool or a three-way merge, saves the element under lock and shows the new revision
 * on the right.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.CheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoError;
import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ShowLockMessageOperation;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.xml.XmlPrettyPrinter;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.diff.AcceptNonConflicts;
import de.galbevo.firstspirit.ui.diff.FsCodeEditorDiffPane;
import de.galbevo.firstspirit.ui.diff.ThreeWayMerge;
import de.galbevo.firstspirit.ui.operations.MergeOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RevisionDiffDialog extends SelfDisposingDialog
{
  private final RepositoryManager _repositoryManager;
  private final JTabbedPane _tabbedPane;

  /**
   * These lists run in parallel with the tabs: entry i belongs to tab i. addTab appends a
   * placeholder to each (null, or FALSE for _panelCompared) and initTab replaces them when the tab
   * is first shown, so a null in _panels means the tab has not been built yet.
   */
  private final List<JPanel> _panels = new ArrayList<JPanel>();
  private final List<Boolean> _panelCompared = new ArrayList<Boolean>();
  private final List<Revision2File> _revisions = new ArrayList<Revision2File>();
  /**
   * For each built tab, the revision ids shown on the left (index 0) and the right (index 1); -1
   * means that side has no file.
   */
  private final List<List<Long>> _selectedRevisions = new ArrayList<List<Long>>();
  /**
   * Per tab, the date labels of the left and the right side, in that order.
   */
  private final List<List<JLabel>> _selectionLabels = new ArrayList<List<JLabel>>();
  /**
   * Per tab, the previous and next arrow buttons of one side, always in that order, which
   * changeToRevision relies on when it reads index 0 and 1.
   */
  private final List<List<JButton>> _selectionLeftButtons = new ArrayList<List<JButton>>();
  private final List<List<JButton>> _selectionRightButtons = new ArrayList<List<JButton>>();

  /**
   * LEFT_PANEL and RIGHT_PANEL index the per-side lists; PREVIOUS_REVISION and NEXT_REVISION are
   * the direction codes for changeRevision.
   */
  private static final int LEFT_PANEL = 0;
  private static final int RIGHT_PANEL = 1;
  private static final int PREVIOUS_REVISION = 0;
  private static final int NEXT_REVISION = 1;

  /**
   * Title that getTitle uses for id -1; its three slots match the revision, editor and comment
   * parts of a real title.
   */
  public static final String NO_REVISION_TITLE = "- / - / -";

  /**
   * File extensions, lowercase and without a dot, whose media files isComparableFile treats as
   * text; the lookup is case-sensitive.
   */
  private static final Set<String> STRING_COMPARABLE_FILES = new HashSet<String>();

  static {
    STRING_COMPARABLE_FILES.add("conf");
    STRING_COMPARABLE_FILES.add("css");
    STRING_COMPARABLE_FILES.add("csv");
    STRING_COMPARABLE_FILES.add("htm");
    STRING_COMPARABLE_FILES.add("html");
    STRING_COMPARABLE_FILES.add("ini");
    STRING_COMPARABLE_FILES.add("js");
    STRING_COMPARABLE_FILES.add("jsp");
    STRING_COMPARABLE_FILES.add("log");
    STRING_COMPARABLE_FILES.add("php");
    STRING_COMPARABLE_FILES.add("txt");
    STRING_COMPARABLE_FILES.add("xml");
  }

  /**
   * Index of the tab marked as selected through addTab, or -1 while no tab has been marked.
   */
  private int _selectedIndex = -1;
  /**
   * One TabInfo per tab, appended by addTab, so it exists before the tab is built.
   */
  private final List<TabInfo> _tabInfos;
  /**
   * Class passed to Logging as the source of logged errors.
   */
  private static final Class<RevisionDiffDialog> LOGGER = RevisionDiffDialog.class;
  private final IDProvider _element;
  private final SpecialistsBroker _broker;
  private final ProjectAgent _projectAgent;

  /**
   * The dialog title comes from LocalizationAgent. The RepositoryManager supplies revisions, files
   * and content, and the ProjectAgent id is passed with every repository call.
   */
  public RevisionDiffDialog(final Window window, final SpecialistsBroker broker, final IDProvider element,
      final RepositoryManager repositoryManager)
  {
    super(window, broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.common.gui.RevisionDiffDialog_Title"), true);
    _broker = broker;
    _projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
    _element = element;
    _repositoryManager = repositoryManager;
    _tabInfos = new ArrayList<TabInfo>();

    _tabbedPane = new JTabbedPane();
    add(_tabbedPane);

    setSize(1000, 700);
    GuiUtil.centerWindow(this, getOwner());
  }

  /**
   * Compares the last two revisions of the list: for ids [10, 12, 15] the left side shows 12 and
   * the right 15. A single revision is compared with itself, an empty list throws
   * IllegalStateException, and the tab is not marked as selected.
   */
  public void addTab(final String title, final List<Revision> revisions, final de.galbevo.storage.Type type)
  {
    if (revisions.size() > 1) {
      addTab(title, revisions, type, revisions.get(revisions.size() - 2), revisions.get(revisions.size() - 1), false);
    } else if (!revisions.isEmpty()) {
      addTab(title, revisions, type, revisions.get(revisions.size() - 1), revisions.get(revisions.size() - 1), false);
    } else {
      throw new IllegalStateException("error adding tab: insufficient revisions existent");
    }
  }

  /**
   * Registers a tab without building it: the TabInfo records what to compare, each parallel list
   * gets a placeholder, and the tab holds an empty JPanel until compare calls initTab. The
   * revisions list is kept by reference, and mergeFiles later appends to it.
   */
  public void addTab(final String title, List<Revision> revisions, final de.galbevo.storage.Type type, final Revision revision1, final Revision revision2, final boolean selected)
  {
    final TabInfo tabInfo = new TabInfo(revisions, type, revision1, revision2);

    _tabInfos.add(tabInfo);
    _tabbedPane.addTab(title, new JPanel());
    _panels.add(null);
    _panelCompared.add(Boolean.FALSE);
    _selectedRevisions.add(null);
    _revisions.add(null);
    _selectionLeftButtons.add(null);
    _selectionRightButtons.add(null);
    _selectionLabels.add(null);

    // Marking a tab as selected sets _selectedIndex, which turns off the check below for all later
    // calls.
    if (selected) {
      _selectedIndex = _tabbedPane.getTabCount() - 1;
      _tabbedPane.setSelectedIndex(_selectedIndex);
    }

    // Until a tab is marked, the currently selected tab is checked. If its type is the media store
    // node XML type, _selectedIndex goes from -1 to 0 and tab 0 is selected, so this check does
    // not run again.
    if (_selectedIndex == -1) {
      final int selectedIndex = _tabbedPane.getSelectedIndex();
      final TabInfo info = _tabInfos.get(selectedIndex);

      if (info.getType().getType() == Types.MEDIA_STORE_NODE_XML.getType()) {
        _tabbedPane.setSelectedIndex(++_selectedIndex);
      }
    }
  }

  /**
   * Attaches the tab listener and builds the visible tab before showing the dialog, so the first
   * tab starts loading at once. Every later tab switch calls compare again.
   */
  public void getResult()
  {
    _tabbedPane.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(final ChangeEvent e)
      {
        compare();
      }
    });

    compare();
    setVisible(true);
  }

  /**
   * Builds the selected tab once: while its _panels entry is null, initTab runs as the action of a
   * progress dialog. An already built tab is left alone, so switching back keeps its content and
   * the revisions chosen on it.
   */
  private void compare()
  {
    final int selectedIndex = _tabbedPane.getSelectedIndex();

    if (_panels.get(selectedIndex) == null) {
      final LocalizationAgent localizationService = _broker.requireSpecialist(LocalizationAgent.TYPE);

      final IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(this,
          localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"), true, 300);
      progressBarDialog.setText(localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"));

      final Runnable runnable = new Runnable()
      {
        @Override
        public void run()
        {
          // initTab fills _panels at this index, so the lookup below sees the new panel.
          initTab(selectedIndex);

          final JPanel panel = _panels.get(selectedIndex);

          // Only text diff panes need the extra diff call; initTab already marks FileDiffPanel
          // tabs as compared.
          if (panel instanceof FsCodeEditorDiffPane) {
            Boolean compared = _panelCompared.get(selectedIndex);

            // A null flag counts as not compared.
            if (compared == null) {
              compared = false;
            }

            if (!compared) {
              // The diff is posted with invokeLater after initTab posted its own setComponentAt.
              // The flag is set only when diff succeeds, so a failed diff is logged and the tab
              // stays marked as not compared.
              final Runnable runnable = new Runnable()
              {
                @Override
                public void run()
                {
                  try {
                    ((FsCodeEditorDiffPane) panel).diff();
                    _panelCompared.set(selectedIndex, true);
                  } catch (final Exception e) {
                    Logging.logError("error comparing files - " + e, e, LOGGER);
                  }
                }

              };

              EventDispatchThreadHelper.invokeLater(runnable);
            }
          }
        }
      };

      progressBarDialog.setAction(runnable);
      progressBarDialog.setVisible(true);
    }
  }


  /**
   * Creates the Revision2File for the tab, resolves both start revisions to the revisions of their
   * nearest stored files, and builds the selector row and the diff panel. All per-tab state is
   * stored in the parallel lists at selectedIndex, and the finished panel replaces the placeholder
   * through invokeLater.
   */
  private void initTab(final int selectedIndex)
  {
    final TabInfo tabInfo = _tabInfos.get(selectedIndex);

    final Revision2File revision2File = new Revision2File(tabInfo.getType(), _element.getId());

    // Every known revision id is entered with a null file, so the arrow buttons can step through
    // all of them; get fetches a file only when it reaches such an entry.
    for (final Revision revision : tabInfo.getRevisions()) {
      revision2File.put(revision.getId(), null);
    }

    // initFile may move to another revision: if revision 14 has no file of its own and the nearest
    // stored file belongs to revision 12, revision1 becomes 12 and the file is cached under 12.
    final Revision revision1 = revision2File.initFile(tabInfo.getRevision1());
    final Revision revision2 = revision2File.initFile(tabInfo.getRevision2());
    final File file1 = revision2File.get(revision1.getId());
    final File file2 = revision2File.get(revision2.getId());
    final List<JButton> leftButtons = new ArrayList<JButton>();
    final List<JButton> rightButtons = new ArrayList<JButton>();
    final List<JLabel> labels = new ArrayList<JLabel>();
    final List<Long> selectedRevisions = new ArrayList<Long>();
    final long revisionId1;

    // A side without a file gets id -1, which getTitle shows as NO_REVISION_TITLE. hasPrevious(-1)
    // is false, while hasNext(-1) is true whenever the map holds any id.
    if (file1 != null) {
      revisionId1 = file1.getRevisionId();
    } else {
      revisionId1 = -1L;
    }

    selectedRevisions.add(revisionId1);

    final long revisionId2;

    if (file2 != null) {
      revisionId2 = file2.getRevisionId();
    } else {
      revisionId2 = -1L;
    }

    selectedRevisions.add(revisionId2);
    final JPanel tabContentPanel = new JPanel(new BorderLayout());
    tabContentPanel.setOpaque(false);
    final JPanel selectionPanel = new JPanel(new GridLayout(1, 2));
    selectionPanel.setOpaque(false);
    final JPanel leftSelection = new JPanel(new FlowLayout(FlowLayout.CENTER));
    leftSelection.setOpaque(false);

    // hasPrevious can contact the server and add an older revision to the map when no id below is
    // cached (see getPreviousKey).
    final JButton prevButtonLeft = new StoreHoverButton(_element.getStore().getType(), IconLibrary.ARROW_LEFT);

    if (!revision2File.hasPrevious(revisionId1)) {
      prevButtonLeft.setEnabled(false);
    }

    prevButtonLeft.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // The side is passed as a literal, 0 here and 1 for the right-side buttons; changeRevision
        // acts on whichever tab is selected when the button is clicked.
        changeRevision(0, PREVIOUS_REVISION);
      }
    });

    // Buttons are added previous first, then next; changeToRevision reads them back by that
    // position.
    leftButtons.add(prevButtonLeft);
    leftSelection.add(prevButtonLeft);
    String labelLeftText = "-";

    // The date is looked up only for a side that has a file; otherwise the label shows a dash.
    if (file1 != null) {
      labelLeftText = getRevisionDate(revisionId1);
    }

    final JLabel labelLeft = new JLabel(labelLeftText);
    labels.add(labelLeft);
    leftSelection.add(labelLeft);

    final JButton nextButtonLeft = new StoreHoverButton(_element.getStore().getType(), IconLibrary.ARROW_RIGHT);

    if (!revision2File.hasNext(revisionId1)) {
      nextButtonLeft.setEnabled(false);
    }

    nextButtonLeft.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        changeRevision(0, NEXT_REVISION);
      }
    });

    leftButtons.add(nextButtonLeft);
    leftSelection.add(nextButtonLeft);

    final JPanel rightSelection = new JPanel(new FlowLayout(FlowLayout.CENTER));
    rightSelection.setOpaque(false);
    final JButton prevButtonRight = new StoreHoverButton(_element.getStore().getType(), IconLibrary.ARROW_LEFT);

    if (!revision2File.hasPrevious(revisionId2)) {
      prevButtonRight.setEnabled(false);
    }

    prevButtonRight.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        changeRevision(1, PREVIOUS_REVISION);
      }
    });

    rightButtons.add(prevButtonRight);
    rightSelection.add(prevButtonRight);
    String labelRightText = "-";

    if (file2 != null) {
      labelRightText = getRevisionDate(revisionId2);
    }

    final JLabel labelRight = new JLabel(labelRightText);
    labels.add(labelRight);
    rightSelection.add(labelRight);

    final JButton nextButtonRight = new StoreHoverButton(_element.getStore().getType(), IconLibrary.ARROW_RIGHT);

    if (!revision2File.hasNext(revisionId2)) {
      nextButtonRight.setEnabled(false);
    }

    nextButtonRight.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        changeRevision(1, NEXT_REVISION);
      }
    });

    rightButtons.add(nextButtonRight);
    rightSelection.add(nextButtonRight);
    // The selection row has a single grid row, so adding the merge panel between the two sides
    // gives three columns instead of two.
    selectionPanel.add(leftSelection);

    final de.galbevo.storage.Type type = tabInfo.getType();

    // Pictures never get a text diff; every other type is text unless isComparableFile rules out a
    // media file.
    final boolean stringComparable = !isPicture(type) && this.isComparableFile(type);

    // Merging is offered only for text content of a type that is not disabled. The button is
    // enabled when the element may be changed and the type is either unprotected or the user is an
    // admin.
    if (stringComparable && !Types.isDisabled(type)) {
      final StoreHoverButton merge = new StoreHoverButton(_element.getStore().getType(), IconLibrary.MERGE);

      merge.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.global_Merge"));
      merge.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          mergeFiles(selectedIndex);
        }
      });

      merge.setEnabled(_element.getPermission().canChange() && (!Types.isProtected(type) || getUser().isAdmin()));

      final JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      actionPanel.add(merge);
      selectionPanel.add(actionPanel);
    }

    selectionPanel.add(rightSelection);
    tabContentPanel.add(selectionPanel, BorderLayout.NORTH);

    // Binary content is shown as two previews, which need no diff step, so the tab counts as
    // compared at once.
    if (!stringComparable) {

      final FileDiffPanel panel = new FileDiffPanel();
      panel.setLeftComponent(FileDiffPanel.createPreviewPanel(_repositoryManager, _broker, file1, revision1), getTitle(revisionId1));
      panel.setRightComponent(FileDiffPanel.createPreviewPanel(_repositoryManager, _broker, file2, revision2), getTitle(revisionId2));

      tabContentPanel.add(panel, BorderLayout.CENTER);
      _panels.set(selectedIndex, panel);
      _panelCompared.set(selectedIndex, true);
    } else {

      // Text content goes into a code editor diff pane. It is marked as not compared so that
      // compare runs diff after the pane is shown.
      final FsCodeEditorDiffPane codeEditorDiffPane = new FsCodeEditorDiffPane();
      codeEditorDiffPane.setFromTitle(getTitle(revisionId1));
      codeEditorDiffPane.setFromText(getContent(file1));
      codeEditorDiffPane.setToTitle(getTitle(revisionId2));
      codeEditorDiffPane.setToText(getContent(file2));
      tabContentPanel.add(codeEditorDiffPane, BorderLayout.CENTER);

      // the panel list also holds code editor diff panes, which are stored through the raw list
      ((List) _panels).set(selectedIndex, codeEditorDiffPane);
      _panelCompared.set(selectedIndex, false);
    }

    // Per-tab state is stored only after the panel is built, so the arrow and merge buttons find
    // it when they are clicked.
    _selectedRevisions.set(selectedIndex, selectedRevisions);
    _revisions.set(selectedIndex, revision2File);
    _selectionLeftButtons.set(selectedIndex, leftButtons);
    _selectionRightButtons.set(selectedIndex, rightButtons);
    _selectionLabels.set(selectedIndex, labels);

    // The placeholder panel is swapped for the finished one through the event dispatch thread
    // helper.
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        _tabbedPane.setComponentAt(selectedIndex, tabContentPanel);
      }
    });
  }

  /**
   * Merges the older of the two shown revisions into the newer one: with left 12 and right 15,
   * thisRevisionId is 15 and otherRevisionId is 12. A non-null result is saved as a new revision
   * of the element, added to the cache and to the tab's revision list, and shown on the right
   * side. A null result, or store returning null, leaves the tab unchanged.
   */
  private void mergeFiles(final int index)
  {
    final List<Long> selectedRevisions = _selectedRevisions.get(index);
    final Revision2File revision2File = _revisions.get(index);
    final Long leftRevisionId = selectedRevisions.get(0);
    final Long rightRevisionId = selectedRevisions.get(1);
    final long thisRevisionId = leftRevisionId < rightRevisionId ? rightRevisionId : leftRevisionId;
    final long otherRevisionId = leftRevisionId < rightRevisionId ? leftRevisionId : rightRevisionId;
    final String thisContent;
    final File thisFile = revision2File.get(thisRevisionId);

    thisContent = getContent(thisFile);

    final String otherContent;
    final File otherFile = revision2File.get(otherRevisionId);

    otherContent = getContent(otherFile);

    final String mergeResult;

    // A user binding named mergeTool with non-blank text selects the MergeOperation, which gets
    // the older and then the newer content.
    if (useExternalMergeTool()) {
      final MergeOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(MergeOperation.TYPE));
      mergeResult = operation.perform(otherContent, thisContent);
    } else {
      // Otherwise a three-way merge also gets the content of the element's current revision,
      // resolved through initFile to its nearest stored file, and accepts non-conflicting changes
      // from the modified side.
      final Revision currentRevision = revision2File.initFile(_element.getRevision());
      final File currentFile = revision2File.get((currentRevision.getId()));
      final String currentContent = getContent(currentFile);
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

      final ThreeWayMerge threeWayMerge = new ThreeWayMerge(_broker);
      threeWayMerge.setOriginalHeader(getTitle(otherRevisionId));
      threeWayMerge.setModifiedHeader(localizationAgent.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_CurrentVersion"));
      threeWayMerge.setResultHeader(localizationAgent.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_MergeResult"));
      threeWayMerge.setAcceptNonConflicts(AcceptNonConflicts.MODIFIED);
      mergeResult = threeWayMerge.perform(otherContent, thisContent, currentContent);
    }

    if (mergeResult != null) {
      final TabInfo tabInfo = _tabInfos.get(index);
      final Revision revision = store(mergeResult, tabInfo.getType(), leftRevisionId, rightRevisionId);

      if (revision != null) {
        // The new revision is cached and appended to the caller's list. changeToRevision works on
        // the selected tab, which holds the merge button that was clicked.
        revision2File.initFile(revision);
        tabInfo.getRevisions().add(revision);
        changeToRevision(RIGHT_PANEL, revision.getId());
      }
    }
  }

  /**
   * True when the user's bindings hold a mergeTool entry that is not blank after trimming; null,
   * empty and whitespace-only values choose the built-in three-way merge.
   */
  private boolean useExternalMergeTool()
  {
    final Map<String, String> userBindings = getUser().getUserBindings();
    final String mergeTool = userBindings.get("mergeTool");
    return mergeTool != null && !mergeTool.trim().isEmpty();
  }

  private User getUser()
  {
    return _broker.requireSpecialist(UserAgent.TYPE).getUser();
  }

  /**
   * Locks the element, saves it with a comment naming both revision ids, and reads the revision
   * after the save so that the merged content is written into that revision's file, which
   * getCreateFile creates if needed. Returns that revision, or null after showing a message when
   * LockException or ElementDeletedException is thrown; an IOException is rethrown as IoError. The
   * finally block always releases the lock and drops any error from releasing it.
   */
  private Revision store(final String content, final de.galbevo.storage.Type type, final long revision1, final long revision2)
  {
    try {
      _element.setLock(true, false);

      _element.save("merge of revisions " + revision1 + " and " + revision2, false);

      final Revision revision = _element.getRevision();
      final long revisionId = revision.getId();
      final long projectId = _projectAgent.getId();
      final File mergeFile = _repositoryManager.getCreateFile(projectId, revisionId, type, _element.getId());
      _repositoryManager.setContent(projectId, mergeFile, content);
      return revision;
    } catch (final IOException e) {
      throw new IoError(e);
    } catch (final LockException e) {
      final ShowLockMessageOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(ShowLockMessageOperation.TYPE));
      operation.setLockException(e);
      operation.perform();
    } catch (final ElementDeletedException e) {
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

      final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
      operation.setKind(RequestOperation.Kind.ERROR);
      operation.addOk();
      operation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg") + '\n' +
          localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
    } finally {
      try {
        _element.setLock(false, false);
      } catch (final CheckedException e) {
        // a failure while releasing the lock is ignored
      }
    }

    return null;
  }

  /**
   * Decides whether a media store file is diffed as text; every other type, and any element that
   * is not Media, counts as comparable. The language is the one for which the type's string ends
   * with an underscore followed by the hashCode of its abbreviation. If none matches, lang stays
   * null and is passed to getFile as it is, and a null file throws NullPointerException. The file
   * is text when its extension is in STRING_COMPARABLE_FILES or it declares a non-empty encoding.
   */
  private boolean isComparableFile(final de.galbevo.storage.Type type)
  {
    if (type.getType() == Types.MEDIA_STORE_FILE.getType()) {
      if (_element instanceof Media) {
        Language lang = null;

        for (final Language language : _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
          if (type.toString().endsWith("_" + language.getAbbreviation().hashCode())) {
            lang = language;
            break;
          }
        }

        final Media media = (Media) _element;
        final de.galbevo.firstspirit.access.store.mediastore.File file = Objects.requireNonNull(media.getFile(lang));
        return STRING_COMPARABLE_FILES.contains(file.getExtension())
            || file.getEncoding() != null && !file.getEncoding().isEmpty();
      }
    }

    return true;
  }

  /**
   * The three picture-like types that never get a text diff: media pictures, cached previews and
   * template preview pictures.
   */
  private boolean isPicture(final de.galbevo.storage.Type type)
  {
    return (type.getType() == Types.MEDIA_STORE_PICTURE.getType()
        || type.getType() == Types.MEDIA_STORE_CACHED_PREVIEW.getType()
        || type.getType() == Types.TEMPLATE_PREVIEW_PICTURE.getType());
  }

  /**
   * Returns the text of a stored file. No file or no content gives an empty string; otherwise the
   * bytes are decoded as UTF-8, trimmed and pretty-printed when the base type is XML. Read
   * failures become IOError.
   */
  private String getContent(final File file)
  {
    if (file == null) {
      return "";
    }


    try {
      final byte[] bytes = getFileContent(file);
      if (bytes == null) {
        return "";
      }
      return prettyPrint(file.getType().getBaseType(), new String(bytes, "UTF-8").trim());
    } catch (final IOException e) {
      throw new IOError("error reading content of file: " + file, e);
    }
  }

  /**
   * Reformats XML only when the trimmed content starts with '<' and ends with '>'. For example,
   * '<a><b/></a>' goes to XmlPrettyPrinter, while 'abc' or an empty string comes back unchanged,
   * as does any content for which the printer throws.
   */
  private String prettyPrint(final de.galbevo.storage.Type baseType, final String content)
  {
    if (Types.isXmlType(baseType)) {
      if (!content.isEmpty() && content.charAt(0) == '<' && content.charAt(content.length() - 1) == '>') {
        try {
          return XmlPrettyPrinter.prettyPrint(content);
        } catch (final Exception e) {
          return content;
        }
      }
    }

    return content;
  }

  /**
   * Reads the raw bytes by project id, the file's own revision id, its type and its id; a null
   * file gives null.
   */
  private byte[] getFileContent(final File file) throws IOException
  {
    if (file == null) {
      return null;
    }

    return _repositoryManager.getContent(_projectAgent.getId(), file.getRevisionId(), file.getType(), file.getId());
  }

  /**
   * Formats the revision's creation time with a medium date style and a short time style in the
   * default locale. An IOException becomes an IOError that carries only the id, not the cause.
   */
  private String getRevisionDate(final Long revisionId)
  {
    final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    final Long date;

    try {
      date = _repositoryManager.getRevision(_projectAgent.getId(), revisionId).getCreationTime();
    } catch (final IOException e) {
      throw new IOError("error reading revision from server 'FSRevision-ID: " + revisionId + '\'');
    }

    final GregorianCalendar c = new GregorianCalendar();
    c.setTime(new Date(date));
    return dateFormat.format(c.getTime());
  }

  /**
   * Builds a side's header as label, id, editor and comment joined by ' / ': with the localized
   * revision label L, revision 15 with an empty editor and no comment gives 'L: 15 / -'. The
   * comment is first passed through getRevisionComment and is left out when that yields an empty
   * string.
   */
  private String getTitle(final long revisionId)
  {
    if (revisionId == -1) {
      return NO_REVISION_TITLE;
    } else {
      final Revision revision = getRevision(revisionId);
      final LocalizationAgent localizationService = _broker.requireSpecialist(LocalizationAgent.TYPE);
      final StringBuilder title = new StringBuilder();
      title.append(localizationService.getMessage("global_Revision")).append(": ").append(revisionId);
      title.append(" / ").append(!revision.getEditor().isEmpty() ? revision.getEditor() : "-");

      final String comment = localizationService.getRevisionComment(revision.getComment());

      if (!Strings.isEmpty(comment)) {
        title.append(" / ").append(comment);
      }

      return title.toString();
    }
  }

  /**
   * Fetches revision metadata from the repository and turns an IOException into IOError.
   */
  private Revision getRevision(final long revisionId)
  {
    try {
      return _repositoryManager.getRevision(_projectAgent.getId(), revisionId);
    } catch (final IOException e) {
      throw new IOError("error reading revision from server 'FSRevision-ID: " + revisionId + '\'');
    }
  }

  /**
   * Steps one side of the selected tab to the neighbouring id in the tab's Revision2File. With ids
   * {10, 12, 15} and the side at 12, NEXT_REVISION moves to 15; at 15 getNextKey gives -1 and
   * nothing changes. A previous step may first fetch an older revision from the server (see
   * getPreviousKey).
   */
  public void changeRevision(final int panelIndex, final int direction)
  {
    final LocalizationAgent localizationService = _broker.requireSpecialist(LocalizationAgent.TYPE);

    final IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(this,
        localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"), true, 300);
    progressBarDialog.setText(localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"));

    final int selectedTabIndex = _tabbedPane.getSelectedIndex();
    final List<Long> selectedTabRevisions = _selectedRevisions.get(selectedTabIndex);
    final long currentSelectedRevisionId = selectedTabRevisions.get(panelIndex);
    final Revision2File revision2File = _revisions.get(selectedTabIndex);

    final long selectedRevisionId;


    if (direction == NEXT_REVISION) {
      selectedRevisionId = revision2File.getNextKey(currentSelectedRevisionId);
    } else {
      selectedRevisionId = revision2File.getPreviousKey(currentSelectedRevisionId);
    }

    // Only positive ids are applied, which filters out the -1 sentinel.
    if (selectedRevisionId > 0) {
      changeToRevision(panelIndex, selectedRevisionId);
    }
  }

  /**
   * Shows revisionId on one side of the selected tab. The stored id, the title and the date label
   * are updated at once; the content is loaded by the progress dialog's action, and runAfter puts
   * it into the panel, refreshes that side's arrow buttons and repeats the diff for text panes.
   */
  private void changeToRevision(final int panelIndex, final long revisionId)
  {
    final int selectedTabIndex = _tabbedPane.getSelectedIndex();
    final List<Long> selectedTabRevisions = _selectedRevisions.get(selectedTabIndex);
    final Revision2File revision2File = _revisions.get(selectedTabIndex);

    selectedTabRevisions.set(panelIndex, revisionId);

    final JPanel panel = _panels.get(selectedTabIndex);

    final List<List<JButton>> selectionButtons;

    if (panelIndex == LEFT_PANEL) {
      selectionButtons = _selectionLeftButtons;
    } else {
      selectionButtons = _selectionRightButtons;
    }

    final String title = getTitle(revisionId);
    _selectionLabels.get(selectedTabIndex).get(panelIndex).setText(getRevisionDate(revisionId));
    final JButton prevButton = selectionButtons.get(selectedTabIndex).get(0);
    final JButton nextButton = selectionButtons.get(selectedTabIndex).get(1);

    // Carries the loaded content from action to runAfter: a String for a text pane, a File for a
    // preview panel. runAfter reads element 0, so it needs action to have run first.
    final List<Object> contents = new ArrayList<Object>(2);

    final Runnable action = new Runnable()
    {
      @Override
      public void run()
      {
        if (panel instanceof FsCodeEditorDiffPane) {
          contents.add(getContent(revision2File.get(revisionId)));
        } else if (panel instanceof FileDiffPanel) {
          contents.add(revision2File.get(revisionId));
        }
      }
    };

    final Runnable runAfter = new Runnable()
    {
      @Override
      public void run()
      {
        if (panel instanceof FsCodeEditorDiffPane) {
          final FsCodeEditorDiffPane codeEditorDiffPane = (FsCodeEditorDiffPane) panel;
          final String content = (String) contents.get(0);

          if (panelIndex == LEFT_PANEL) {
            codeEditorDiffPane.setFromText(content);
            codeEditorDiffPane.setFromTitle(title);
          } else {
            codeEditorDiffPane.setToText(content);
            codeEditorDiffPane.setToTitle(title);
          }
        } else if (panel instanceof FileDiffPanel) {
          final FileDiffPanel dPanel = (FileDiffPanel) panel;
          final File file = (File) contents.get(0);

          // With no file, the preview and its title stay as they were.
          if (file != null) {
            final MediaPreviewPanel previewPanel = FileDiffPanel.createPreviewPanel(_repositoryManager, _broker, file, getRevision(revisionId));

            if (panelIndex == LEFT_PANEL) {
              dPanel.setLeftComponent(previewPanel, title);
            } else {
              dPanel.setRightComponent(previewPanel, title);
            }
          }
        }

        // Button states are recomputed for the new id; hasPrevious may add an older revision from
        // the server to the map.
        prevButton.setEnabled(revision2File.hasPrevious(revisionId));
        nextButton.setEnabled(revision2File.hasNext(revisionId));

        // The text diff is recomputed once the changed side holds its new text.
        if (panel instanceof FsCodeEditorDiffPane) {
          ((FsCodeEditorDiffPane) panel).diff();
        }
      }
    };

    final LocalizationAgent localizationService = _broker.requireSpecialist(LocalizationAgent.TYPE);

    final IndeterminateProgressBarDialog progressBarDialog = new IndeterminateProgressBarDialog(this,
        localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"), true, 300);
    progressBarDialog.setText(localizationService.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_LoadingData"));

    progressBarDialog.setAction(action);
    progressBarDialog.setRunnable(runAfter);
    progressBarDialog.setVisible(true);
  }

  /**
   * Fixed description of one tab: the revisions to navigate, the stored file type and the two
   * start revisions. The revisions list is the caller's own, so mergeFiles appending a revision
   * changes it too.
   */
  private static class TabInfo
  {
    private final List<Revision> _revisions;
    private final de.galbevo.storage.Type _type;
    private final Revision _revision1;
    private final Revision _revision2;

    TabInfo(final List<Revision> revisions, final de.galbevo.storage.Type type, final Revision revision1, final Revision revision2)
    {
      _revisions = revisions;
      _type = type;
      _revision1 = revision1;
      _revision2 = revision2;
    }

    public List<Revision> getRevisions()
    {
      return _revisions;
    }

    public de.galbevo.storage.Type getType()
    {
      return _type;
    }

    public Revision getRevision1()
    {
      return _revision1;
    }

    public Revision getRevision2()
    {
      return _revision2;
    }

  }

  /**
   * Sorted cache from revision id to the element's file of one type, held in _revisionsMap. put
   * and size are overridden to use it and get takes a Long, so the calls made in this class all
   * reach it. A key with a null value is a known revision whose file has not been fetched; get
   * fetches it on first access.
   */
  private class Revision2File extends TreeMap<Long, File>
  {
    private final SortedMap<Long, File> _revisionsMap = new TreeMap<Long, File>();
    private final de.galbevo.storage.Type _fileType;
    private final Long _id;

    private Revision2File(final de.galbevo.storage.Type fileType, final Long id)
    {
      _fileType = fileType;
      _id = id;
    }

    /**
     * Looks up the nearest stored file for the revision, caches it under the file's own revision
     * id and returns that revision from the repository. If no file is found, nothing is cached and
     * the given revision is returned.
     */
    public Revision initFile(final Revision revision)
    {
      File nearestFile = loadFileFromServer(revision, true);

      if (nearestFile != null) {
        _revisionsMap.put(nearestFile.getRevisionId(), nearestFile);

        try {
          return _repositoryManager.getRevision(_projectAgent.getId(), nearestFile.getRevisionId());
        } catch (final IOException e) {
          throw new IOError("error reading revision from server 'FSRevision: " + revision.getId() + '\'', e);
        }
      }

      return revision;
    }

    @Override
    public File put(final Long key, final File file)
    {
      return _revisionsMap.put(key, file);
    }

    /**
     * Returns the file of the greatest cached id not above key: with ids {10, 12, 15}, get(14)
     * uses the entry of 12. If that entry holds no file yet, the file is fetched for key exactly,
     * without the nearest lookup, and cached under key. When no id is at or below key, as for -1,
     * lastKey throws and the result is null.
     */
    public File get(final Long key)
    {
      try {
        File realKey = _revisionsMap.get(_revisionsMap.headMap(key + 1).lastKey());

        if (realKey == null) {
          try {
            realKey = loadFileFromServer(_repositoryManager.getRevision(_projectAgent.getId(), key), false);
            _revisionsMap.put(key, realKey);
          } catch (final IOException e) {
            throw new IOError("error reading revision from server 'FSRevision-ID: " + key + '\'');
          }
        }

        return realKey;
      } catch (final NoSuchElementException e) {
        return null;
      }
    }

    /**
     * nearest chooses getNearestFile over the exact getFile; either failure becomes an IOError
     * naming the revision, the id and the type.
     */
    private File loadFileFromServer(final Revision revision, final boolean nearest)
    {
      try {
        if (nearest) {
          return _repositoryManager.getNearestFile(_projectAgent.getId(), revision.getId(), _fileType, _id);
        } else {
          return _repositoryManager.getFile(_projectAgent.getId(), revision.getId(), _fileType, _id);
        }
      } catch (final IOException e) {
        throw new IOError("error reading file from server 'FSRevision: " + revision.getId() + ", ID: " + _id + ", Type: " + _fileType.toString() + '\'', e);
      }
    }

    /**
     * Smallest cached id above key, or -1 when there is none. It never asks the server, so forward
     * steps stay within the ids already known.
     */
    public Long getNextKey(final Long key)
    {
      try {
        return _revisionsMap.tailMap(key + 1).firstKey();
      } catch (final NoSuchElementException e) {
        return -1L;
      }
    }

    public boolean hasNext(final Long key)
    {
      return (getNextKey(key).longValue() != -1L);
    }

    /**
     * Greatest cached id below key. When none is cached and key is above 1, the server's nearest
     * file for key - 1 is cached and its revision id returned, so stepping back can reach
     * revisions the tab's list did not name. A missing file, a logged IOException or a key of 1 or
     * less gives -1.
     */
    public Long getPreviousKey(final Long key)
    {
      final SortedMap<Long, File> headMap = _revisionsMap.headMap(key);

      if (headMap.isEmpty()) {
        if (key > 1) {
          try {
            final File file = _repositoryManager.getNearestFile(_projectAgent.getId(), key - 1, _fileType, _id);

            if (file != null) {
              _revisionsMap.put(file.getRevisionId(), file);
              return file.getRevisionId();
            }
          } catch (final IOException e) {
            Logging.logError("RevisionDiffDialog$Revision2File.getPreviousKey() - " + e, e, LOGGER);
          }
        }

        return -1L;
      }

      return headMap.lastKey();
    }

    /**
     * Has the same side effect as getPreviousKey, which can add an entry to the map.
     */
    public boolean hasPrevious(final Long key)
    {
      return (getPreviousKey(key).longValue() != -1L);
    }

    /**
     * Counts every entry of _revisionsMap, including those whose file has not been fetched.
     */
    @Override
    public int size()
    {
      return _revisionsMap.size();
    }
  }
}
