/*
 * Builds the Swing panel for a child form context: a header sits above the context's child forms
 * view, and a popup lists the chain of enclosing child form models so the user can go back to an
 * outer level. getComponent assembles the panel on first call and caches it. The header holds a
 * clickable "further levels" label, a title strip labeled from the gadget's Labelable aspect, and
 * a toolbar that the child forms view fills through setUp. Clicking the label runs showHierarchy,
 * which walks the parent models up to the outermost one and then adds an entry for that context's
 * host object. Selection and display-language changes go straight to the child forms view.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms.swing;

import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsView;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingComponentProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormsMediator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Default implementation of a view context's interaction with the navigation context aware ChildFormsView.
 */
public class ChildFormNavigationContextView {

  private final ChildFormContext _context;
  private final SpecialistsBroker _broker;
  /**
   * Read from the context once in the constructor; this same instance is embedded in the panel,
   * given the toolbar and sent selection changes.
   */
  private final ChildFormsView _childFormsView;
  /**
   * May be null; then parent entries in the popup get no action, and the host entry shows the host
   * itself instead of closing all levels.
   */
  private final ChildFormsMediator _mediator;
  /**
   * Innermost enclosing model; when null the popup holds no parent entries, only the host entry if
   * one can be resolved.
   */
  private final ChildFormModel _parentModel;
  
  /**
   * Built lazily by getComponent and reused afterwards, so the header, including the toolbar
   * set-up on the child forms view, is created only once per instance.
   */
  private JComponent _component;

  /**
   * Facilitates display and interaction of a child form navigation context.
   * 
   * @param context not null.
   * @param broker not null.
   * @param mediator either null or not null.
   * @param parentModel either null or not null.
   */
  public ChildFormNavigationContextView(ChildFormContext context, SpecialistsBroker broker, ChildFormsMediator mediator, ChildFormModel parentModel) {
    _context = context;
    _broker = broker;
    // The context must not be null, because its child forms view is read right here.
    _childFormsView = context.getChildFormsView();
    _mediator = mediator;
    _parentModel = parentModel;
  }

  public JComponent getComponent() {
    if (_component == null) {
      _component = new JPanel(new BorderLayout(0, 0));
      _component.add(createHeaderComponent(), BorderLayout.NORTH);
      _component.add(_childFormsView.getComponent(), BorderLayout.CENTER);
    }
    return _component;
  }

  /**
   * Only the child forms view repaints; the header texts chosen when the header was built stay as
   * they are.
   */
  public void onDisplayLanguageChange() {
    _childFormsView.getComponent().repaint();
  }

  public void setSelection(Serializable identifier) {
    _childFormsView.setContext(identifier);
  }

  private JComponent createHeaderComponent() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(0, 0));

    JPanel storePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    storePanel.setName("subTabPanel");
    // Fixed 30px height for the row holding the "further levels" link.
    GuiUtil.setPreferredHeight(storePanel, 30);
    UnderlinedLabel hierarchy = new UnderlinedLabel(_broker.requireSpecialist(LocalizationAgent.TYPE)
        .getMessage("fs-resource.gui.ui.views.ChildFormViews_ShowFurtherLevels"));
    // Shrinks the link font by one point relative to its default size.
    hierarchy.setFont(hierarchy.getFont().deriveFont(hierarchy.getFont().getSize() - 1f));
    hierarchy.addClickListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The store panel is the popup's invoker, so the popup opens directly under this row and
        // takes its width.
        showHierarchy(storePanel);
      }
    });
    storePanel.add(hierarchy);
    panel.add(storePanel, BorderLayout.NORTH);

    JPanel gradientPanel = new OpaquePanel();
    // The strip color depends on the context's store type, looked up under the "basic" key.
    gradientPanel.setBackground(GUIResources.getColor(_context.getStoreType(), "basic"));
    gradientPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
    gradientPanel.setLayout(new BoxLayout(gradientPanel, BoxLayout.X_AXIS));
    // static 29 + 1px for border
    gradientPanel.setPreferredSize(new Dimension(1, 29));
    gradientPanel.add(Box.createHorizontalStrut(18));
    Labelable labelable = _context.getGadget().getAspect(Labelable.TYPE);
    // Falls back to a single space when the gadget has no Labelable aspect or its label is null.
    JLabel label = new JLabel(labelable != null && labelable.getLabel() != null ? labelable.getLabel() : " ");
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    gradientPanel.add(label);
    panel.add(gradientPanel, BorderLayout.CENTER);

    // The provider hands the toolbar the child forms view's component, and the view's setUp then
    // receives this toolbar before it is placed at the bottom of the header.
    ToolbarImpl toolbar = new ToolbarImpl(_context.getStoreType(), new SwingComponentProvider() {
      @Override
      public JComponent getComponent() {
        return _childFormsView.getComponent();
      }
    }, _broker);
    _childFormsView.setUp(toolbar);
    // 1px border line at the bottom, 5px padding everywhere, 6px at the bottom
    toolbar.getComponent().setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")),
            BorderFactory.createEmptyBorder(5, 5, 6, 5))
    );
    panel.add(toolbar.getComponent(), BorderLayout.SOUTH);
    return panel;
  }

  private void showHierarchy(JComponent invoker) {
    JPopupMenu popup = new FsPopupMenu();
    popup.setLayout(new BoxLayout(popup, BoxLayout.Y_AXIS));
    // Starts as this view's own context and is replaced by each parent's context, so after the
    // loop it holds the outermost context.
    ChildFormContext rootContext = _context;

    // Walk up the chain of parent child form models, inserting each one at the top,
    // so the outermost model ends up first.
    ChildFormModel parent = _parentModel;
    while (parent != null) {
      // A final copy is needed because the anonymous listener captures it, while parent is
      // reassigned on every pass.
      final ChildFormModel model = parent;
      rootContext = model.getContext();
      // Item text is HTML with wrapping turned off, for example "Label: Header" when the gadget
      // has a label, otherwise just the header.
      StringBuilder itemText = new StringBuilder("<html><span style=\"white-space: nowrap;\">");
      SwingGadget gadget = model.getContext().getGadget();
      Labelable labelable = gadget.getAspect(Labelable.TYPE);
      if (labelable != null && labelable.getLabel() != null) {
        itemText.append(labelable.getLabel()).append(": ");
      }
      ChildForm.SnippetProvider snippetProvider = model.getChildForm().getSnippetProvider();
      // The header's own HTML is stripped before it goes inside the item's HTML span.
      itemText.append(StringUtil.stripHtml(snippetProvider.getHeader()));
      MenuItem menuItem = new MenuItem(snippetProvider.getIcon(), itemText.toString());
      // Without a mediator the parent entry is shown but does nothing when selected.
      if (_mediator != null) {
        menuItem.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            _mediator.open(model);
          }
        });
      }
      // Each entry is inserted at index 0: for an innermost parent A whose parent is B, A is added
      // first and B then goes above it, giving B, A.
      popup.add(menuItem, 0);
      parent = model.getParent();
    }

    // Add a link to the object in which the child form context is being edited.
    // Without a mediator, selecting it shows that object.
    final Object host = rootContext.getHost();
    // The host comes from the outermost context, or from this view's own context when there are no
    // parents.
    if (host != null) {
      EditorialViewControlAgent.UIControl hostControl = _broker.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(host);
      // No control for the host means no host entry is added.
      if (hostControl != null) {
        MenuItem menuItem = new MenuItem(hostControl.getIcon(), hostControl.getDisplayName());
        menuItem.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            if (_mediator != null) {
              _mediator.closeAll();
            } else {
              ClientUtil.show(host).configureFrom(e).execute();
            }
          }
        });
        // Also inserted at index 0, so the host entry ends up above all parent entries.
        popup.add(menuItem, 0);
      }
    }

    //Match the popup width to the invoker
    Dimension size = popup.getPreferredSize();
    // The popup is 2px wider than the invoker and, with the x offset of -1, reaches one pixel past
    // it on each side; the y offset makes it overlap the invoker's last pixel row.
    size.width = invoker.getWidth() + 2;
    popup.setPreferredSize(size);

    popup.show(invoker, -1, invoker.getHeight() - 1);
  }

  /**
   * Menu item named "menuItemLight" that sets rollover itself on mouse enter and exit, and fades
   * out text that is too wide to fit.
   */
  private static class MenuItem extends JMenuItem {
    MenuItem(Icon icon, String text) {
      super(text, icon);

      setName("menuItemLight");
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
          // The rollover flag set here is read by paintComponent to pick the fade color.
          getModel().setRollover(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          getModel().setRollover(false);
        }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      String text = getText();
      if (text != null && !text.isEmpty()) {
        Icon icon = getIcon();
        int iconWidth = icon != null ? icon.getIconWidth() + getIconTextGap() : 0;
        // Measures the text with its tags removed, because item text is HTML.
        int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), StringUtil.removeTags(text));

        // The fade is drawn only when the text needs at least the width left beside the icon; for
        // a 100px item with a 16px icon and 4px gap it fades once the text reaches 80px.
        if (width >= getWidth() - iconWidth) {
          ButtonModel model = getModel();

          Color background;
          // Under rollover the fade blends into the item's background, otherwise into white.
          if (model.isRollover()) {
            background = getBackground();
          } else {
            background = Color.white;
          }
          // Alpha is forced to 255 for the opaque end; a null background falls back to white.
          Color opaqueColor = background != null ? new Color(
              background.getRed(),
              background.getGreen(),
              background.getBlue(),
              255
          ) : Color.white;
          Color transparentColor = new Color(opaqueColor.getRed(), opaqueColor.getGreen(), opaqueColor.getBlue(), 0);
          // Horizontal gradient over the last 40px: fully transparent at width-40, fully opaque at
          // the right edge.
          Paint paint = new GradientPaint(getWidth() - 40, getY(), transparentColor, getWidth(), getY(), opaqueColor);
          ((Graphics2D) g).setPaint(paint);
          // The fill covers everything right of the icon, from y 2 down to 3px above the bottom.
          g.fillRect(iconWidth, 2, getWidth() - iconWidth, (getHeight() - 5));
        }
      }
    }
  }
}
