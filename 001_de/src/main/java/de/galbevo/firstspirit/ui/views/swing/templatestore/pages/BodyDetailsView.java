package de.galbevo.firstspirit.ui.views.swing.templatestore.pages;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.CardLayout;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The details view to a body is a card.
 * The panels are switched by using a CardLayout.
 */
class BodyDetailsView
{
  /**
   * Card the no selection component is put to.
   */
  public static final String NO_SELECTION = "";  // id of JPanel that is shown when no body is selected

  /**
   * Card the activated component is put to.
   */
  public static final String BODY_ACTIVE = "BodyDetail.bodyActive"; // id of entry for ACTIVATED field

  /**
   * Card the unique name is put to.
   */
  public static final String UNIQUE_NAME = "BodyDetail.uniqueName"; // id of entry for UNIQUE_NAME field

  private JPanel _component;
  private CardLayout _layout;

  private HashMap<String, BodyPanel> _panels;

  private final SpecialistsBroker _broker;
  /**
   * Passed to every body panel created by add, so all panels report changes to the same receiver.
   */
  private final UnaryProcedure<String> _changeReceiver;

  private boolean _editable;
  private boolean _sectionSelectionEnabled;

  /**
   * Constructor.
   *
   * @param broker the specialists broker (Broker) instance
   * @param changeReceiver invoked whenever some setting is changed
   */
  BodyDetailsView(SpecialistsBroker broker, UnaryProcedure<String> changeReceiver)
  {
    _broker = broker;
    _changeReceiver = changeReceiver;
    _panels = new HashMap<String, BodyPanel>();
  }

  /**
   * Returns the detailed view of the editor.
   *
   * @return the detailed view of the editor.
   */
  public JPanel getComponent()
  {
    // Built lazily; add and clear use the panel directly, so this must be called before either.
    if (_component == null)
    {
      _component = createComponent();
    }
    return _component;
  }

  /**
   * Creates the card panel, initially holding the component shown when no body is selected.
   *
   * @return the card panel
   */
  private JPanel createComponent()
  {
    _layout = new CardLayout();
    JPanel cards = new JPanel();
    cards.setLayout(_layout);
    cards.add(createNoSelectionComponent(), NO_SELECTION);
    return cards;
  }

  /**
   * Creates the component for No Selection
   * @return The component
   */
  private JComponent createNoSelectionComponent()
  {
    final String label = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.views.PropertiesEditor_noSelection");

    return new JLabel(label, SwingConstants.CENTER);
  }

  /**
   * Adds a panel for the given body.
   *
   * @param body body properties
   */
  public void add(BodiesTableModel.Body body)
  {
    BodyPanel panel = new BodyPanel(body, _broker, _changeReceiver);
    String bodyName = body.getName();

    // The body name is also the card name, so show(name) finds this panel; adding a name twice
    // adds a second card and replaces the stored panel.
    _component.add(panel.getComponent(), bodyName);
    _panels.put(bodyName, panel);
    // New panels take the current editable and section-selection state, so settings made before a
    // panel exists still apply to it.
    panel.setEditable(_editable);
    panel.setSectionSelectionEnabled(_sectionSelectionEnabled);
  }

  /**
   * Removes all body panels from the view.
   */
  public void clear()
  {
    // Only body panels are removed; the no-selection card stays so showNone keeps working.
    final Iterator<BodyPanel> iterator = _panels.values().iterator();
    while (iterator.hasNext())
    {
      final BodyPanel bodyPanel = iterator.next();

      _component.remove(bodyPanel.getComponent());
      iterator.remove();
    }
  }

  /**
   * Shows the body panel associated with the specified unique name.
   *
   * @param name
   *          unique name of the body
   */
  public void show(String name)
  {
    // CardLayout ignores unknown names, so showing a body without a panel leaves the current card
    // visible.
    _layout.show(_component, name);
  }

  /**
   * Clear the display to none.
   */
  public void showNone()
  {
    show(NO_SELECTION);
  }

  public void setEditable(boolean editable)
  {
    _editable = editable;
    for (BodyPanel panel: _panels.values())
    {
      panel.setEditable(editable);
    }
  }

  /**
   * Returns whether at least one displayed body value got modified.
   *
   * @return always {@code true}
   */
  public boolean isModified()
  {
    return true;
  }

  public void setEnableSectionSelection(boolean sectionSelectionEnable)
  {
    _sectionSelectionEnabled = sectionSelectionEnable;
    for (BodyPanel panel: _panels.values())
    {
      panel.setSectionSelectionEnabled(_sectionSelectionEnabled);
    }
  }
}
