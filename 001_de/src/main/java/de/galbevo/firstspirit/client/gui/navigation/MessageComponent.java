/*
 * Shows a small status-bar label with the count of incoming push messages, and a translucent
 * speech-bubble popup that lists them. The component registers with the ActionProcessor while it
 * is in a hierarchy. getModelTypes builds a dispatcher whose project and connection callbacks
 * attach the component as message receiver to the current server connection. received() hands chat
 * messages to the chat window; any other message is stored, the count is updated on the event
 * thread, and the popup is opened or the message is appended to it. Clicking the label toggles the
 * popup, which follows the master frame's moves, resizes and state changes and offers a reply link
 * per message.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.dialog.CMSChatWindow;
import de.galbevo.firstspirit.client.dialog.SendMessageDialog;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.communication.notification.MessageFilter;
import de.galbevo.firstspirit.server.communication.notification.MessageReceiver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The message label for the status bar.
 */
public class MessageComponent
      extends JLabel
      implements ModelChangeListener, MessageReceiver, MouseListener, WindowStateListener, ComponentListener
{
   /**
    * Supplies the master frame, resource bundle, session id, user service and message manager used
    * by the popup and the reply links.
    */
   private final GuiHost _host;
   private final ActionProcessor _processor;

   /**
    * Every non-chat message received, in arrival order; nothing in this class removes entries, so
    * the count only grows while the component lives.
    */
   private final List<MessageEntry> _messages = new ArrayList<MessageEntry>();

   /**
    * Created anew on each getModelTypes call; onModelChange needs it to exist, so getModelTypes
    * must run first.
    */
   private ModelChangeDispatcher _dispatcher;
   /**
    * Connection the receiver is currently registered on; replaced by registerMessageReceiver and
    * cleared in removeNotify only if still connected.
    */
   private ServerConnection _connection;

   /**
    * Rebuilt together with _popup each time showPopup opens a new window.
    */
   private MessagePopupPanel _panel;
   private JWindow _popup;
   /**
    * Frame that currently carries this component's component and window-state listeners, so its
    * moves reposition the popup.
    */
   private Window _parent;

   /**
    * Starts invisible; the first received message makes it visible with a count.
    */
   MessageComponent(final GuiHost host, final ActionProcessor processor)
   {
      _host = host;
      _processor = processor;

      this.setOpaque(false);
      this.setVisible(false);
      this.setIcon(IconLibrary.statusBarMessage);
      this.setIconTextGap(0);
      this.setFont(this.getFont().deriveFont(8f));
      this.setForeground(new Color(9451608));
      this.setAlignmentX(Component.RIGHT_ALIGNMENT);
      this.setAlignmentY(Component.TOP_ALIGNMENT);
      this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
      // Own mouse events toggle the popup; own component events call move() so the popup follows
      // the label.
      this.addMouseListener(this);
      this.addComponentListener(this);
   }

   /**
    * Both enrolled callbacks end in registerMessageReceiver: the project callback takes the
    * connection from the current project's user service, the connection callback uses the
    * connection itself; null model, project or connection are ignored.
    */
   @Override
   public Collection<ModelType> getModelTypes()
   {
      _dispatcher = new ModelChangeDispatcher();

      ProjectHandler.enrolForDispatch(_dispatcher, (process, model) -> {
         if (model == null) return;
         final Project project = model.getCurrentProject();
         if (project == null) return;

         // The cast assumes the user service hands out a ServerConnection.
         final ServerConnection connection = (ServerConnection) project.getUserService().getConnection();
         if (connection != null) {
            registerMessageReceiver(connection);
         }
      });

      ConnectionHandler.enrolForDispatch(_dispatcher, (process, connection) -> {
         if (connection != null) {
            registerMessageReceiver((ServerConnection) connection);
         }
      });

      return _dispatcher.getModelTypes();
   }

   /**
    * Callers pass a non-null connection. Any previous connection's registration is dropped through
    * its PushMessageManager before the receiver is registered on the new one with a filter built
    * from that connection's session id.
    */
   private void registerMessageReceiver(final ServerConnection connection)
   {
      if (_connection != null) {
         _connection.getManager(PushMessageManager.class).unregister(this);
      }

      _connection = connection;
      _connection.getManager(MessageManager.class).registerReceiver(new MessageFilter(_connection.getSessionId(), true), this);
   }

   /**
    * Forwards to the dispatcher built in getModelTypes, which invokes the matching callback above.
    */
   @Override
   public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
   {
      _dispatcher.onModelChange(process, event);
   }

   public void received(final Message message)
   {
      // Chat messages never enter _messages or the count; if no chat window is running they are
      // not kept anywhere.
      if (message instanceof ChatMessage) {
         if (CMSChatWindow.isRunning()) {
            final CMSChatWindow cmsChatWindow = CMSChatWindow.getInstance(_host);
            cmsChatWindow.update(message);
         }
         return;
      }

      final MessageEntry entry = new MessageEntry();
      entry.message = message;
      entry.unread = true;

      // Added before the deferred block so its size already includes this entry.
      _messages.add(entry);

      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            final int size = _messages.size();

            // With three stored messages the label reads 3; the paragraph's bottom margin lifts
            // the number above the icon's baseline.
            MessageComponent.this.setText("<html><p style=\"margin-bottom:10px;\">" + size + "</p></html>");
            MessageComponent.this.setVisible(true);

            // showPopup builds the panel from the whole list, which already holds this entry, so
            // returning here keeps it from being added twice.
            if (_popup == null || !_popup.isVisible()) {
               showPopup();
               return;
            }

            _panel.addMessage(entry);
         }
      });
   }

   /**
    * Processor registration follows the component's attach and detach, pairing with removeNotify.
    */
   @Override
   public void addNotify()
   {
      super.addNotify();
      _processor.register(this);
   }

   @Override
   public void removeNotify()
   {
      super.removeNotify();
      _processor.unregister(this);

      // The connection cleanup runs through GuiUtil.execute; if the connection is already gone,
      // _connection stays set.
      GuiUtil.execute(new Runnable() {
         public void run()
         {
            if (_connection != null && _connection.isConnected()) {
               _connection.getManager(PushMessageManager.class).unregister(MessageComponent.this);
               _connection = null;
            }
         }
      });
   }

   public void mouseClicked(final MouseEvent e)
   {
      // not used
   }

   public void mousePressed(final MouseEvent e)
   {
      // not used
   }

   /**
    * Release toggles: a visible popup is hidden (marking all read), otherwise a new one is shown.
    */
   public void mouseReleased(final MouseEvent e)
   {
      if (_popup != null && _popup.isVisible()) {
         hidePopup();
      } else {
         showPopup();
      }
   }

   public void mouseEntered(final MouseEvent e)
   {
      // not used
   }

   public void mouseExited(final MouseEvent e)
   {
      // not used
   }

   /**
    * Frame state changes and every component event below only reposition the popup.
    */
   public void windowStateChanged(final WindowEvent e)
   {
      move();
   }

   public void componentResized(final ComponentEvent e)
   {
      move();
   }

   public void componentMoved(final ComponentEvent e)
   {
      move();
   }

   public void componentShown(final ComponentEvent e)
   {
      move();
   }

   public void componentHidden(final ComponentEvent e)
   {
      move();
   }

   /**
    * Anchors the bubble so its arrow sits over the label. Example: label at screen (800, 600) and
    * popup height 300 give popup (785, 310); the arrow tip at panel x 20 lands 5 px right of the
    * label's left edge and the bottom overlaps the label by 10 px.
    */
   private void move()
   {
      // Nothing to place before the first showPopup has created a window and chosen a parent.
      if (_popup == null || _parent == null) return;

      Point locationOnScreen = null;

      if (this.isShowing()) {
         locationOnScreen = MessageComponent.this.getLocationOnScreen();
      }

      // When the label is not showing, a point near the bottom of the parent frame is used
      // instead: frame y plus 30 plus height minus 25.
      if (locationOnScreen == null) {
         locationOnScreen = _parent.getLocation();
         locationOnScreen.y = locationOnScreen.y + 30;
         locationOnScreen.y = locationOnScreen.y + (_parent.getHeight() - 25);
      }

      final Point dialogLocation = new Point();
      dialogLocation.x = locationOnScreen.x - 20 + 5;
      dialogLocation.y = locationOnScreen.y - _popup.getHeight() + 10;

      _popup.setLocation(dialogLocation);
   }

   /**
    * After hiding, every entry is marked read, so the next popup built by showPopup shows all
    * titles plain with the read icon.
    */
   private void hidePopup()
   {
      if (_popup != null && _popup.isVisible()) {
         _popup.setVisible(false);
         for (final MessageEntry message : new ArrayList<MessageEntry>(_messages))
            message.unread = false;
      }
   }

   /**
    * Each call creates a fresh window and panel; an invisible earlier window is not reused.
    */
   private void showPopup()
   {
      if (_popup != null && _popup.isVisible()) return;

      final Frame parent = _host.getMasterFrame();

      // If the master frame changed, the listeners move from the old frame to the new one so moves
      // of the right frame drive move().
      if (_parent != null && !_parent.equals(parent)) {
         _parent.removeComponentListener(MessageComponent.this);
         _parent.removeWindowStateListener(MessageComponent.this);
         _parent = null;
      }

      if (_parent == null) {
         _parent = parent;
         _parent.addComponentListener(MessageComponent.this);
         _parent.addWindowStateListener(MessageComponent.this);
      }

      // A translucency-capable configuration with a non-opaque window lets the area outside the
      // painted bubble stay see-through.
      final GraphicsConfiguration gc = AWTUtilitiesWrapper.getTranslucencyCapableGC();
      _popup = SelfDisposingWindow.create(_parent, gc);
      AWTUtilitiesWrapper.setWindowOpaque(_popup, false);
      _popup.setFocusableWindowState(true);

      _panel = new MessagePopupPanel(new ActionListener() {
         public void actionPerformed(final ActionEvent e)
         {
            hidePopup();
         }
      });

      // Entries are added oldest first; addMessage inserts at index 0, so the newest message ends
      // up on top.
      for (final MessageEntry message : new ArrayList<MessageEntry>(_messages))
         _panel.addMessage(message);

      _popup.setContentPane(_panel);
      _popup.setSize(new Dimension(400, 300));

      // Runs after setSize because move() subtracts the popup height.
      move();

      _popup.setVisible(true);
   }

   /**
    * Uses absolute layout: the header label is fixed, while the close button and scroll pane are
    * placed by the resize listener below.
    */
   private class MessagePopupPanel extends JPanel
   {
      private static final int ARC_SIZE = 10;
      private static final int ARROW_SIZE = 20;

      private final JLabel _header;
      private final JPanel _content;
      private final JScrollPane _scrollPane;

      MessagePopupPanel(final ActionListener closing)
      {
         super();
         this.setLayout(null);
         this.setOpaque(false);

         _header = new JLabel("", IconLibrary.statusBarMessage, SwingConstants.LEADING);
         _header.setIconTextGap(7);
         _header.setOpaque(false);
         _header.setLocation(10, 7);
         _header.setSize(200, 17);
         _header.setForeground(new Color(8421504));
         _header.setFont(_header.getFont().deriveFont(Font.BOLD));

         this.add(_header);

         final JButton close = new JButton(IconLibrary.tabCloseActive);
         close.setRolloverIcon(IconLibrary.tabCloseActiveHover);
         close.setBorderPainted(false);
         close.setContentAreaFilled(false);
         close.setSize(16, 23);
         close.addActionListener(closing);

         this.add(close);

         // Keeps the stacked column at least as wide as the viewport so message blocks span the
         // visible width.
         _content = new JPanel()
         {
            @Override
            public Dimension getMinimumSize()
            {
               return new Dimension(MessagePopupPanel.this._scrollPane.getViewport().getWidth(), 0);
            }
         };
         _content.setLayout(new BoxLayout(_content, BoxLayout.Y_AXIS));

         _scrollPane = new WheelingScrollPane(_content);
         _scrollPane.setWheelScrollingEnabled(true);
         _scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         _scrollPane.setBorder(null);
         _scrollPane.setOpaque(false);
         _scrollPane.getViewport().setOpaque(false);
         _scrollPane.setLocation(1, 25);

         this.add(_scrollPane);

         this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e)
            {
               final int width = MessagePopupPanel.this.getWidth();

               // For a 400 x 300 popup: close button at x 379, scroll pane 398 x 254 (300 - 20
               // arrow - 26), starting below the 25 px header strip.
               close.setLocation(width - 16 - 5, 0);
               _scrollPane.setSize(width - 2, MessagePopupPanel.this.getHeight() - ARROW_SIZE - 26);
            }
         });
      }

      /**
       * Builds one block (title, date, wrapped text, reply link) for the entry, puts it at the top
       * of the list, and updates the header count.
       */
      private void addMessage(final MessageEntry message)
      {
         final JPanel panel = new JPanel();
         panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
         panel.setOpaque(false);

         final JLabel messageTitle = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.client.gui.navigation.MessageComponent_PopupMessageTitle", message.message.getUser()));
         messageTitle.setIconTextGap(7);
         messageTitle.setBorder(BorderFactory.createEmptyBorder(7, 10, 0, 7));

         // Unread state is read only here; a block already built keeps its look until a new panel
         // is built.
         if (message.unread) {
            messageTitle.setIcon(IconLibrary.statusBarMessage);
            messageTitle.setFont(messageTitle.getFont().deriveFont(Font.BOLD));
         } else {
            messageTitle.setIcon(IconLibrary.statusBarMessageRead);
         }
         messageTitle.setLocation(0, 0);
         messageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

         panel.add(messageTitle);

         final JLabel messageDate = new JLabel('(' + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(message.message.getTimestamp()) + ')');
         messageDate.setForeground(new Color(8684676));
         messageDate.setBorder(BorderFactory.createEmptyBorder(0, 29, 0, 0));
         messageDate.setFont(messageTitle.getFont().deriveFont(10f));
         messageDate.setAlignmentX(Component.LEFT_ALIGNMENT);

         panel.add(messageDate);

         final JTextArea messageText = new JTextArea()
         {
            @Override
            public Dimension getMinimumSize()
            {
               return new Dimension(_scrollPane.getViewport().getWidth(), 0);
            }
         };
         messageText.setEditable(false);
         messageText.setBackground(new Color(0, true));
         messageText.setLineWrap(true);
         messageText.setWrapStyleWord(true);
         messageText.setOpaque(false);
         messageText.setForeground(new Color(8684676));
         messageText.setBorder(BorderFactory.createEmptyBorder(5, 29, 7, 7));
         messageText.setAlignmentX(Component.LEFT_ALIGNMENT);
         messageText.setText(message.message.getMessage());

         panel.add(messageText);

         final ReplyButton messageReply = new ReplyButton(message);
         messageReply.setBorder(BorderFactory.createEmptyBorder(5, 29, 7, 7));

         panel.add(messageReply);
         panel.add(Box.createVerticalGlue());

         // The block that was on top gets a one-pixel top line, which now separates it from the
         // new block; the newest block has none.
         if (_content.getComponentCount() > 0) {
            ((JComponent) _content.getComponent(0)).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(13948116)));
         }
         _content.add(panel, 0);

         // Deferred until layout has given the text area a width, so the wrapped preferred size is
         // correct; fixing size, preferred and maximum keeps BoxLayout from stretching it, and
         // scrolling to 0 shows the newest block.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               final Dimension view = messageText.getPreferredScrollableViewportSize();

               messageText.setSize(view);
               messageText.setPreferredSize(view);
               messageText.setMaximumSize(view);

               _scrollPane.getVerticalScrollBar().setValue(0);
            }
         });

         // Count comes from the number of blocks in this panel, which equals the entries shown.
         _header.setText(_host.getResourceBundle().getString("fs-resource.fs.client.gui.navigation.MessageComponent_PopupTitle", String.valueOf(_content.getComponentCount())));
      }

      /**
       * Fills the bubble (rounded top corners, a 24 px header strip, a gradient body, a rounded
       * bottom-left corner and an arrow), then draws its outline with the same geometry.
       */
      @Override
      protected void paintComponent(final Graphics g)
      {
         super.paintComponent(g);

         final int width = this.getWidth();
         final int height = this.getHeight();

         // The 24 px strip matches the header label (y 7, height 17) and the scroll pane starting
         // at y 25.
         final int messageTitleHeight = 24;
         final int by = ARC_SIZE + messageTitleHeight;

         g.setColor(new Color(15526893));
         g.fillArc(0, 0, ARROW_SIZE, ARROW_SIZE, 90, 90);
         g.fillRect(ARC_SIZE, 0, width - ARROW_SIZE, ARC_SIZE);
         g.fillArc(width - ARROW_SIZE - 1, 0, ARROW_SIZE, ARROW_SIZE, 0, 90);
         g.fillRect(0, ARC_SIZE, width, messageTitleHeight);

         ((Graphics2D) g).setPaint(new LinearGradientPaint(0f, messageTitleHeight, 0f, height, new float[]{ 0f, 1f }, new Color[]{ new Color(16645629), new Color(14606046) }));

         g.fillRect(0, messageTitleHeight + 1, width, height - by - ARROW_SIZE);

         g.fillArc(0, height - 2 * ARROW_SIZE - 1, ARROW_SIZE, ARROW_SIZE, 180, 90);
         g.fillRect(ARC_SIZE, height - ARC_SIZE - ARROW_SIZE - 1, width - ARC_SIZE, ARC_SIZE);

         // The arrow is the triangle (20, h-21), (20, h-1), (40, h-21): a vertical left edge with
         // its tip at x 20, the point move() aligns with the label.
         final int startX = ARROW_SIZE;
         final int startY = height - ARROW_SIZE - 1;

         final Polygon arrow = new Polygon();
         arrow.addPoint(startX, startY);
         arrow.addPoint(startX, height - 1);
         arrow.addPoint(2 * startX, startY);
         g.fillPolygon(arrow);

         g.setColor(new Color(9605778));
         g.drawArc(0, 0, ARROW_SIZE, ARROW_SIZE, 90, 90);
         g.drawLine(ARC_SIZE, 0, width - ARC_SIZE, 0);
         g.drawArc(width - ARROW_SIZE - 1, 0, ARROW_SIZE, ARROW_SIZE, 0, 90);
         g.drawLine(0, ARC_SIZE, 0, height - ARC_SIZE - ARROW_SIZE);
         g.drawLine(width - 1, ARC_SIZE, width - 1, startY);
         g.drawArc(0, height - 2 * ARROW_SIZE - 1, ARROW_SIZE, ARROW_SIZE, 180, 90);
         g.drawLine(ARC_SIZE, startY, ARROW_SIZE, startY);
         g.drawLine(startX, startY, startX, height - 1);
         g.drawLine(startX, height - 1, 2 * startX, startY);
         g.drawLine(2 * startX, startY, width - 1, startY);
      }

      /**
       * Underlined link under each message; a click opens a send dialog addressed to that
       * message's sender.
       */
      private class ReplyButton extends UnderlinedLabel implements MouseListener
      {
         private final MessageEntry _entry;

         ReplyButton(final MessageEntry entry)
         {
            // Starts with the hover icon; the first mouseExited switches it to the normal reply
            // icon.
            super(_host.getResourceBundle().getMessage("de.galbevo.firstspirit.client_AnswerMsg"));

            _entry = entry;
            this.setUnderlined(true);
            this.setIcon(IconLibrary.statusBarMessageReplyHover);
            this.setForeground(new Color(8684676));
            this.setVerticalAlignment(SwingConstants.BOTTOM);
            this.setIconTextGap(7);
            this.setBorder(null);

            this.addMouseListener(this);
         }

         /**
          * A null dialog result sends nothing; otherwise a new message goes to the sender's
          * session id, carrying this host's session id, login name and the current time.
          */
         public void mouseClicked(final MouseEvent e)
         {
            final String text = new SendMessageDialog(_host.getMasterFrame(), "", _entry.message.getUser()).getResult();
            if (text != null) {
               _host.getMessageManager().postMessage(new Message(
                     text, new Long[]{ _entry.message.getUserSessionID() }, _host.getSessionID(),
                     _host.getUserService().getUser().getLoginName(), new java.util.Date()));
            }
         }

         public void mousePressed(final MouseEvent e)
         {
            // not used
         }

         public void mouseReleased(final MouseEvent e)
         {
            // not used
         }

         /**
          * Hover swaps icon and colour; mouseExited restores them.
          */
         public void mouseEntered(final MouseEvent e)
         {
            this.setIcon(IconLibrary.statusBarMessageReplyHover);
            this.setForeground(Color.black);
         }

         public void mouseExited(final MouseEvent e)
         {
            this.setIcon(IconLibrary.statusBarMessageReply);
            this.setForeground(new Color(8684676));
         }
      }
   }

   /**
    * Shared between _messages and the popup blocks; hidePopup flips unread on the same objects the
    * next panel reads.
    */
   private static class MessageEntry
   {
      public Message message;
      public boolean unread;
   }
}
