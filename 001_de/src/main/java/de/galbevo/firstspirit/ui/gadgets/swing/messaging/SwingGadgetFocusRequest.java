/*
 * Request addressed to one gadget that asks it to accept or take keyboard focus. Every gadget with
 * FocusManaging sees it: non-matching gadgets clear a stale focus mark, and the matching one
 * decides through processFocus. On take, the gadget is also made visible and may be marked.
 * focusOn later moves the focus on the event dispatch thread.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Visualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.FocusManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.FocusRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.HorizontalResizeIgnoringComponent;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SwingGadgetFocusRequest extends AbstractSwingGadgetRequest<SwingGadgetFocusResponse> implements FocusRequest {

  /**
   * Shared by all instances; it holds the frame's window after the frame gains focus and is null
   * after it loses focus or after a take.
   */
  private static final AtomicReference<Window> _lastOppositeWindow = new AtomicReference<Window>();
  static {
    // Registered once, at class load; if no client frame exists then, only handle ever writes the
    // reference.
    final ClientFrame clientFrame = GuiUtil.findWindow(ClientFrame.class);
    if (clientFrame != null) {
      clientFrame.addWindowFocusListener(new WindowFocusListener() {
        @Override
        public void windowGainedFocus(final WindowEvent e) {
          _lastOppositeWindow.set(e.getWindow());
        }

        @Override
        public void windowLostFocus(final WindowEvent e) {
          _lastOppositeWindow.set(null);
        }
      });
    }
  }

  private final boolean _take;
  private final boolean _approved;
  private final boolean _focusInWindow;

  public SwingGadgetFocusRequest(final GadgetIdentifier identifier, final boolean take, final boolean approved, final boolean focusInWindow) {
    super(identifier);

    _take = take;
    _approved = approved;
    _focusInWindow = focusInWindow;
  }

  @Override
  public SwingGadgetFocusResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) {
    boolean canFocus;
    final FocusManaging focusManaging = mediator.getAspect(FocusManaging.TYPE);
    if (focusManaging == null) {
      canFocus = false;
    } else {
      final Markable markable = mediator.getAspect(Markable.TYPE);
      final boolean hasFocus = markable != null && markable.hasMark(Mark.FOCUS);

      // Same match as isResponsible; a mismatching gadget that still carries the focus mark has it
      // cleared first.
      if (!responder.getName().equals(getIdentifier().getName()) || !Objects.equal(responder.getLanguage(), getIdentifier().getLanguage())) {
        // we're not responsible, make sure to unmark potentially marked
        if (hasFocus) markable.setMark(Mark.FOCUS, false);
        return notResponsible();
      }

      // A take on a gadget already marked focused succeeds without calling processFocus. Example:
      // take true and marked gives true; take false always asks processFocus.
      canFocus = hasFocus && _take || focusManaging.processFocus(this);

      if (_take) {
        final Visualizing visualizing = mediator.getAspect(Visualizing.TYPE);
        if (visualizing != null) visualizing.visualize();

        // Converts the pointer position into the gadget's own coordinates so it can be tested
        // against the visible rectangle.
        final Point location = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(location, mediator.getComponent());

        final Window window = _lastOppositeWindow.get();
        // The gadget layer is marked only when the pointer is outside the visible area and the
        // frame has not just gained focus; the cast needs the component to be a GadgetLayer.
        if (!mediator.getComponent().getVisibleRect().contains(location) && window == null) {
          ((HorizontalResizeIgnoringComponent.GadgetLayer)mediator.getComponent()).mark();
        }

        // Clears the focus-gain signal so it affects only one take.
        _lastOppositeWindow.set(null);
      }
    }

    // A mediator without FocusManaging answers with its own identifier and false.
    return new SwingGadgetFocusResponse(responder, canFocus);
  }

  @Override
  public boolean take() {
    return _take;
  }

  @Override
  public boolean isApproved() {
    return _approved;
  }

  /**
   * Null is ignored; otherwise, on the event dispatch thread, the component is made visible and
   * then focused in-window or globally according to _focusInWindow.
   */
  public void focusOn(final JComponent component) {
    if (component == null) {
      return;
    }
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        GuiUtil.makeVisible(component);
        if (_focusInWindow) {
          component.requestFocusInWindow();
        } else {
          component.requestFocus();
        }
      }
    });
  }

  @Override
  public SwingGadgetFocusResponse notResponsible() {
    return new SwingGadgetFocusResponse(UNKNOWN_GADGET, false);
  }
}
