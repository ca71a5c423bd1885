/*
 * Shows a single image as a centred label inside a scroll pane. The pane is built lazily on the
 * first getComponent call and reused afterwards. Listeners registered through addViewListener are
 * held by a mediator, which is told of construction once the component exists. The view has no
 * icon and supports no aspects.
 */
package de.galbevo.firstspirit.client.dialog.create.view;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.LabeledViewIdentifier;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;
import de.galbevo.firstspirit.ui.views.swing.ViewListenerMediator;

import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A {@link ControllableView} that displays an {@link Image}.
 */
public class ImageView implements ControllableView {
  private final ControlContext _context;
  private final Image _image;
  private final ViewListenerMediator _viewListenerMediator;
  /**
   * Null until getComponent first runs; once set, it is never rebuilt.
   */
  private WheelingScrollPane _component;

  public ImageView(final ControlContext context, final Image image) {
    _context = context;
    _image = image;
    _viewListenerMediator = new ViewListenerMediator();
  }

  @Override
  public View.Identifier getIdentifier() {
    // A new identifier is created on each call, labelled through the LocalizationAgent with the
    // "global_Preview" key.
    return new LabeledViewIdentifier("global_Preview", _context.requireSpecialist(LocalizationAgent.TYPE));
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getDisplayName() {
    return getIdentifier().toString();
  }

  @Override
  public JComponent getComponent() {

    // Only the first call builds the component, so onViewConstruction is signalled once per view.
    if (_component == null) {
      final JLabel label = new JLabel("");
      final ImageIcon icon = new ImageIcon(_image);
      label.setIcon(icon);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      // Leaves 20 pixels of empty space on each side of the image, while the scroll pane itself
      // gets an empty border.
      label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
      _component = new WheelingScrollPane(label);
      _component.setBorder(BorderFactory.createEmptyBorder());
      _viewListenerMediator.onViewConstruction();
    }

    return _component;
  }

  @Override
  public <T> T getAspect(final AspectType<T> aspect) {
    // No aspect of any type is supported, so every lookup yields null.
    return null;
  }

  @Override
  public void addViewListener(final ViewListener listener) {
    // Listeners are held by the mediator, which receives the construction event from getComponent.
    _viewListenerMediator.add(listener);
  }
}
