/*
 * Shows the message board of one element as a tree of the board root, its messages and their
 * nested replies. A button bar lets the user post, reply and delete, and a details area shows the
 * selected message. getComponent builds the Swing parts once, and load fills the tree only after
 * that, so the component must exist before load has any effect. Tree selection drives
 * setSelectedMessage, which records the message, refreshes the reply and delete buttons and fills
 * the details labels. Posting and deleting call the Message or MessageBoard API and also edit the
 * tree model directly instead of reloading it.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MessageBoardAgent;
import de.galbevo.firstspirit.agency.MessageBoardAgent.Message;
import de.galbevo.firstspirit.agency.MessageBoardAgent.MessageBoard;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import org.apache.commons.lang.time.FastDateFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * View auf ein <code>MessageBoardAgent.MessageBoard</code>.
 */
public class MessageBoardView implements ControllableView, DataProcessor {

  /** Name fuer die Nachrichtentext-Area. */
  public static final String MESSAGE_BOARD_VIEW_MESSAGE_TEXT = "MessageBoardView.messageText";
  /** Name fuer das Nachrichtentext-Autor-Label. */
  public static final String MESSAGE_BOARD_VIEW_MESSAGE_AUTHOR = "MessageBoardView.messageAuthor";
  /** Name fuer das Nachrichtentext-Datum-Label. */
  public static final String MESSAGE_BOARD_VIEW_MESSAGE_DATE = "MessageBoardView.messageDate";
  /** Name fuer das Nachrichtentext-Titel-Label. */
  public static final String MESSAGE_BOARD_VIEW_MESSAGE_TITLE = "MessageBoardView.messageTitle";
  /** Name fuer den Tree. */
  public static final String MESSAGE_BOARD_VIEW_TREE = "MessageBoardView.tree";
  /**
   * Element whose board is shown; its store's type selects the icons, the button bar style and the
   * tree name.
   */
  private final IDProvider _element;
  private final ViewContext _context;
  private final LocalizationAgent _localizationAgent;
  private final ViewListenerMediator _viewListenerMediator;
  /**
   * This field and the widget fields below stay null until createComponent runs from the first
   * getComponent call.
   */
  private JTree _tree;
  private JLabel _messageTitle;
  private JLabel _messageAuthor;
  private FsTextArea _messageText;
  private ButtonBarImpl _buttonBar;
  private JLabel _messageDate;
  private JComponent _component;
  /**
   * Read by the reply and delete button models to decide enablement; null while nothing or only
   * the board root is selected.
   */
  private Message _selectedMessage;

  /**
   * Konstruiert eine <code>MessageBoardView</code>.
   *
   * @param element Element, auf dessen Nachrichtenbrett diese View die Nachrichten anzeigen soll
   * @param context Kontext der View
   */
  public MessageBoardView(final IDProvider element, final ViewContext context) {
    _element = element;
    _context = context;
    _localizationAgent = context.requireSpecialist(LocalizationAgent.TYPE);
    _viewListenerMediator = new ViewListenerMediator();
  }

  /**
   * Asked from the UIViewAgent on each call; getDisplayName shows this identifier's toString.
   */
  public View.Identifier getIdentifier() {
    final UIViewAgent uiViewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
    return uiViewAgent.getIdentifier(UIViewAgent.Identity.MESSAGE_BOARD);
  }

  public Icon getIcon() {
    return null;
  }

  public String getDisplayName() {
    return getIdentifier().toString();
  }

  public <T> T getAspect(final AspectType<T> aspect) {
    return null;
  }

  /**
   * The first call builds the component and then tells view listeners it was constructed; later
   * calls return the same instance without notifying again.
   */
  public JComponent getComponent() {
    if (_component == null) {
      _component = createComponent();
      _viewListenerMediator.onViewConstruction();
    }
    return _component;
  }

  /**
   * The order of the add calls fixes the grid layout: button bar row, tree, spacer, then a details
   * group with title and date on one row, author below and the text last.
   */
  private JComponent createComponent() {
    final ViewPanel component = GridBag.panel(_context);
    final Store.Type storeType = _element.getStore().getType();

    _buttonBar = ButtonBarImpl.create(storeType);
    _buttonBar.addButton(new ButtonBar.Button.Model() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.NEW);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NewMessageMsg"));
        button.setGuiTestIdentifier("MessageBoardView.new");
      }

      public void onActivation(final ExecutionContext executionContext) {
        postMessage();
      }
    });
    // As an UpdatableModel, update runs when setSelectedMessage calls _buttonBar.update() and once
    // from setTool, so reply stays disabled until a message is selected.
    _buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.REPLY);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_AnswerMsg"));
        button.setGuiTestIdentifier("MessageBoardView.reply");
        update(button);
      }

      public void update(final ButtonBar.Button button) {
        button.setEnabled(_selectedMessage != null);
      }

      public void onActivation(final ExecutionContext executionContext) {
        postReply();
      }
    });
    // Delete follows the same enablement rule as reply: only with a message selected.
    _buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.TRASH);
        button.setToolTipText(_localizationAgent.getMessage("global_Erase"));
        button.setGuiTestIdentifier("MessageBoardView.trash");
        update(button);
      }

      public void update(final ButtonBar.Button button) {
        button.setEnabled(_selectedMessage != null);
      }

      public void onActivation(final ExecutionContext executionContext) {
        deleteMessage();
      }
    });
    // The bar takes the rest of its row without stretching and sits at the top right.
    component.add(_buttonBar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

    // Tree
    _tree = new JTree();
    _tree.setName(storeType.getName() + "-treeCell-StoreElementTree");
    // The view context is passed as the renderer's specialist broker, so board labels are
    // localized through the same context.
    final MessageBoardRenderer cellRenderer = new MessageBoardRenderer(_context, storeType);
    _tree.setCellRenderer(cellRenderer);
    _tree.setShowsRootHandles(false);
    // With single selection, getLastSelectedPathComponent is the one selected node, which the
    // listener, postReply and deleteMessage all rely on.
    _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Selecting a message node shows it; selecting the root, or clearing the selection, resets the
    // details through setSelectedMessage(null).
    _tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(final TreeSelectionEvent e) {
        final Object selectedPathComponent = _tree.getLastSelectedPathComponent();
        if (selectedPathComponent != null && selectedPathComponent instanceof DefaultMutableTreeNode) {
          final Object userObject = ((DefaultMutableTreeNode) selectedPathComponent).getUserObject();
          if (userObject instanceof Message) {
            setSelectedMessage((Message) userObject);
            return;
          }
        }
        setSelectedMessage(null);
      }
    });
    GuiUtil.setGuiTestName(_tree, MESSAGE_BOARD_VIEW_TREE);
    WheelingScrollPane scrollPane = new WheelingScrollPane(_tree);
    // The tree asks for 200 by 200 pixels, and vertical(1) gives it the spare height of the panel.
    scrollPane.setPreferredSize(new Dimension(200, 200));
    component.add(scrollPane, GridBag.forRemainingCells().fillBoth().vertical(1).getConstraints());

    component.insertSpacer();
    component.openGroup(_localizationAgent.getMessage("global_details"), storeType);
    // A single space rather than empty text keeps the label one text line tall while no message is
    // selected.
    _messageTitle = new JLabel(" ");
    _messageTitle.setFont(_messageTitle.getFont().deriveFont(Font.BOLD));
    GuiUtil.setGuiTestName(_messageTitle, MESSAGE_BOARD_VIEW_MESSAGE_TITLE);
    component.add(_messageTitle, GridBag.forCell().horizontal(1).getConstraints());

    _messageDate = new JLabel(" ");
    GuiUtil.setGuiTestName(_messageDate, MESSAGE_BOARD_VIEW_MESSAGE_DATE);
    component.add(_messageDate, GridBag.forRemainingCells().anchorToFirstLineEnd().fillNone().horizontal(0).getConstraints());

    _messageAuthor = new JLabel(" ");
    // One point smaller than the label's default font.
    _messageAuthor.setFont(_messageAuthor.getFont().deriveFont(_messageAuthor.getFont().getSize() - 1f));
    GuiUtil.setGuiTestName(_messageAuthor, MESSAGE_BOARD_VIEW_MESSAGE_AUTHOR);
    component.add(_messageAuthor, GridBag.forRemainingCells().getConstraints());

    _messageText = new FsTextArea();
    _messageText.setRows(7);
    _messageText.setEditable(false);
    _messageText.setBorder(null);
    // The read-only text area drops its border and gets a fully transparent colour (alpha 0), so
    // it blends into the surrounding group.
    _messageText.setBackground(new Color(0, 0, 0, 0));
    GuiUtil.setGuiTestName(_messageText, MESSAGE_BOARD_VIEW_MESSAGE_TEXT);
    final WheelingScrollPane textScrollPane = new WheelingScrollPane(_messageText);
    // Fixing the minimum to the preferred size (seven rows) stops the layout from squeezing the
    // text area below that height.
    textScrollPane.setMinimumSize(textScrollPane.getPreferredSize());
    component.add(textScrollPane, GridBag.forRemainingCells().getConstraints());
    component.closeGroup();
    return component;
  }

  private void postMessage() {
    // Without a board root built by load there is nothing to post to, so nothing happens.
    final DefaultTreeModel treeModel = (DefaultTreeModel) _tree.getModel();
    // load sets a model with a null root when the element has no board, which is the case caught
    // here.
    final DefaultMutableTreeNode messageBoardTreeNode = (DefaultMutableTreeNode) treeModel.getRoot();
    if (messageBoardTreeNode == null) {
      return;
    }
    postMessage(messageBoardTreeNode);
  }

  /**
   * Only a node holding a Message can be answered; with the root or nothing selected the reply
   * does nothing.
   */
  private void postReply() {
    final Object selectedPathComponent = _tree.getLastSelectedPathComponent();
    if (selectedPathComponent != null && selectedPathComponent instanceof DefaultMutableTreeNode) {
      final Object userObject = ((DefaultMutableTreeNode) selectedPathComponent).getUserObject();
      if (userObject instanceof Message) {
        postMessage((DefaultMutableTreeNode) selectedPathComponent);
      }
    }
  }

  /**
   * Builds a dialog with a title field, a wrapped text area and OK and Cancel buttons; OK hides
   * the dialog and then posts under parentNode, while Cancel only hides it.
   */
  private void postMessage(final DefaultMutableTreeNode parentNode) {
    final SelfDisposingDialog dialog = new SelfDisposingDialog(SwingUtilities.getWindowAncestor(getComponent()), true);
    dialog.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NewRemarkMsg"));
    final JPanel component = GridBag.panel(_context);
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ObjectiveMsg")), GridBag.forLabel().getConstraints());
    final FsTextField title = new FsTextField(30);
    component.add(title, GridBag.forRemainingCells().getConstraints());
    final FsTextArea text = new FsTextArea(8, 30);
    text.setLineWrap(true);
    component.add(new WheelingScrollPane(text), GridBag.forRemainingCells().vertical(1).fillBoth().getConstraints());
    final JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
    final AbstractAction okAction = new AbstractAction(_localizationAgent.getMessage("global_OK")) {
      public void actionPerformed(final ActionEvent e) {
        dialog.setVisible(false);
        postMessage(parentNode, title.getText(), text.getText());
      }
    };
    final JButton ok = new JButton(okAction);
    buttons.add(ok);
    final AbstractAction cancelAction = new AbstractAction(_localizationAgent.getMessage("global_Cancel")) {
      public void actionPerformed(final ActionEvent e) {
        dialog.setVisible(false);
      }
    };
    final JButton cancel = new JButton(cancelAction);
    buttons.add(cancel);
    component.add(buttons, GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());
    // Escape triggers the cancel action whenever the dialog window has focus.
    component.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Wir beantworten eine Nachricht => uebernehme den Nachrichtentitel
    final Object userObject = parentNode.getUserObject();
    if (userObject instanceof Message) {
      final String orgTitle = ((Message) userObject).getTitle();
      // The prefix check is case-sensitive: "Hello" becomes "RE: Hello", "RE: Hello" stays as it
      // is so prefixes do not pile up, and "Re: Hello" becomes "RE: Re: Hello".
      if (orgTitle.startsWith("RE: ")) {
        title.setText(orgTitle);
      } else {
        title.setText("RE: " + orgTitle);
      }
    }
    dialog.add(component);
    dialog.pack();
    // The dialog is packed to its content first, so centring over the owner uses the final size.
    GuiUtil.centerWindow(dialog, dialog.getOwner());
    dialog.setVisible(true);
  }

  /**
   * A message parent gets a reply through Message.postReply; any other user object is cast to
   * MessageBoard and gets a top-level message.
   */
  private void postMessage(DefaultMutableTreeNode parentNode, String title, String text) {
    final DefaultTreeModel treeModel = (DefaultTreeModel) _tree.getModel();
    final Message reply;
    final Object userObject = parentNode.getUserObject();
    if (userObject instanceof Message) {
      final Message message = (Message) userObject;
      reply = message.postReply(title, text);
    } else {
      final MessageBoard messageBoard = (MessageBoard) userObject;
      reply = messageBoard.postMessage(title, text);
    }
    final DefaultMutableTreeNode replyTreeNode = createMessageTreeNode(reply);
    // Inserting through the model at index childCount appends the node as the last child and
    // notifies the JTree, which adding to parentNode directly would not.
    treeModel.insertNodeInto(replyTreeNode, parentNode, treeModel.getChildCount(parentNode));
    final TreePath treePath = new TreePath(replyTreeNode.getPath());
    // Selecting the new node fires the selection listener, so the new message shows in the details
    // at once.
    _tree.setSelectionPath(treePath);
    _tree.scrollPathToVisible(treePath);
  }

  /**
   * Deletes the selected message only after the user answers yes to a confirmation question; the
   * root or an empty selection is ignored.
   */
  private void deleteMessage() {
    final Object selectedPathComponent = _tree.getLastSelectedPathComponent();
    if (selectedPathComponent != null && selectedPathComponent instanceof DefaultMutableTreeNode) {
      final Object userObject = ((DefaultMutableTreeNode) selectedPathComponent).getUserObject();
      if (userObject instanceof Message) {
        final Message message = (Message) userObject;
        final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
        // Throws NullPointerException if the operation agent supplies no request operation.
        final RequestOperation operation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.QUESTION);
        final RequestOperation.Answer yes = operation.addYes();
        operation.addNo();
        final RequestOperation.Answer answer = operation.perform(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ConfirmDeleteMessageMsg"));
        // Only the exact yes answer object counts; No or any other result leaves both tree and
        // board untouched.
        if (yes.equals(answer)) {
          final DefaultTreeModel treeModel = (DefaultTreeModel) _tree.getModel();
          final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedPathComponent;
          // A message node always sits below the board root or another message, so its parent is
          // not null here.
          final DefaultMutableTreeNode parentTreeNode = (DefaultMutableTreeNode) treeNode.getParent();
          treeModel.removeNodeFromParent(treeNode);
          final TreePath treePath = new TreePath(parentTreeNode.getPath());
          // Selecting the parent fires the listener; if that parent is the root, the details clear
          // and reply and delete become disabled.
          _tree.setSelectionPath(treePath);
          _tree.scrollPathToVisible(treePath);
          // The node leaves the tree before message.delete() runs, so if delete throws, the tree
          // lacks the node until the next load.
          message.delete();
        }
      }
    }
  }

  /**
   * Called from the tree selection listener with the chosen message or null.
   */
  private void setSelectedMessage(Message selectedMessage) {
    _selectedMessage = selectedMessage;
    _buttonBar.update();
    if (selectedMessage != null) {
      // Long date with short time, in the default locale and time zone; the result is appended to
      // the author, giving "author, date".
      final FastDateFormat df = FastDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
      final String formattedDate = df.format(selectedMessage.getDate());
      _messageTitle.setText(selectedMessage.getTitle());
      _messageAuthor.setText(selectedMessage.getAuthor() + ", " + formattedDate);
      _messageText.setText(selectedMessage.getText());
      // The date already appears in the author label, so the date label is kept blank.
      _messageDate.setText(" "); // TODO Kann man das sinnvoll weg lassen?
    } else {
      _messageTitle.setText(" ");
      _messageAuthor.setText(" ");
      _messageText.setText("");
      _messageDate.setText(" ");
    }
    // Wir sollten immer oben anfangen, also nach oben scrollen
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      public void run() {
        _messageText.scrollRectToVisible(new Rectangle(1, 1));
      }
    }, true);
  }

  public void onBeforeLoad() {
  }

  /**
   * Does nothing before the tree exists. Each call rebuilds the whole tree, and replacing the
   * model clears the tree selection, which resets the details.
   */
  public void load() {
    if (_tree != null) {
      final MessageBoardAgent messageBoardAgent = _context.requireSpecialist(MessageBoardAgent.TYPE);
      final MessageBoard messageBoard = messageBoardAgent.getMessageBoard(_element);
      if (messageBoard != null) {
        final DefaultMutableTreeNode messageBoardTreeNode = new DefaultMutableTreeNode(messageBoard);
        for (Message message : messageBoard.getMessages()) {
          final DefaultMutableTreeNode messageTreeNode = createMessageTreeNode(message);
          messageBoardTreeNode.add(messageTreeNode);
        }
        _tree.setModel(new DefaultTreeModel(messageBoardTreeNode));
      } else {
        // A model with a null root shows an empty tree, and postMessage() then returns without
        // posting.
        _tree.setModel(new DefaultTreeModel(null));
      }
    }
  }

  /**
   * Nothing is buffered in this view; posts and deletes call the board API immediately.
   */
  public void store() {
  }

  public boolean requiresViewSetup() {
    return true;
  }

  public void setEnabled(boolean enable) {
  }

  /**
   * Depth-first recursion that mirrors the reply hierarchy, so the recursion depth equals the
   * deepest reply nesting.
   */
  private static DefaultMutableTreeNode createMessageTreeNode(final Message message) {
    final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(message);
    for (Message reply : message.getReplies()) {
      final DefaultMutableTreeNode replyTreeNode = createMessageTreeNode(reply);
      treeNode.add(replyTreeNode);
    }
    return treeNode;
  }

  /**
   * Registered listeners receive onViewConstruction when getComponent first builds the component.
   */
  public void addViewListener(final ViewListener listener) {
    _viewListenerMediator.add(listener);
  }
}
