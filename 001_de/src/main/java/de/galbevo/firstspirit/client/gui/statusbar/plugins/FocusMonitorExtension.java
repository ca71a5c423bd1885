/*
 * Shows a glowing warning label in the status bar while the FocusCoordinator model reports that it
 * is waiting for a focus response. start registers the plugin with the ActionProcessor found
 * through LookUp, and onModelChange passes each change to the dispatcher that getModelTypes
 * creates and enrols with the FocusCoordinator. The enrolled receiver stores a "free" flag and
 * starts a 500 ms one-shot timer; when the timer fires, showFocus applies whatever flag is current
 * on the event dispatch thread. Changes inside one timer period are therefore merged into one
 * update. Clicking the label opens a dialog with the awaited editor and its caller stack.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Status bar feature showing a warning while the focus coordinator is waiting for a focus response.
 *
 */
public class FocusMonitorExtension implements StatusBarPluginExtension, ModelChangeListener
{

  private static final ImageIcon WARNING_ICON     = IconLibrary.statusBarWaring;
  private        ActionProcessor _actionProcessor;
  private        ModelChangeDispatcher _dispatcher;
  /**
   * Written only by showFocus on the event dispatch thread and read by the click handler; it is
   * null while focus is free.
   */
  private EditorIdentifier _waitingFocus;
  private GlowLabel _label;

  /**
   * True means no focus wait is pending. The model receiver writes it and the timer reads it
   * later, possibly from another thread.
   */
  private final AtomicBoolean _showFocus = new AtomicBoolean(false);
  private ShowFocusTimer _showFocusTimer;
  private boolean _isRunning;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "FocusMonitor";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent()
  {
    return getLabel();
  }

  /**
   * Returns null.
   */
  @Override
  public JPanel getDetailsView()
  {
    return null;
  }

  /**
   * Returns null.
   */
  @Override
  public Icon getIcon()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTabIndex()
  {
    return 2;
  }

  @Override
  public void start()
  {
    // stop uses this field, so start must run first.
    _actionProcessor = LookUp.getNotNull(ActionProcessor.class);
    _actionProcessor.register(this);
    _isRunning = true;
  }

  @Override
  public boolean isRunning()
  {
    return _isRunning;
  }

  @Override
  public void stop()
  {
    _actionProcessor.unregister(this);
    _isRunning = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getAlignmentX()
  {
    return 0.44f;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getAlignmentY()
  {
    return 0.5f;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParent(final StatusBarPluginExtension parent)
  {
    // do nothing
  }

  /**
   * Registers the listener at the focus coordinator.
   *
   * @return all model change types the dispatcher is listening for
   *
   * @see de.galbevo.firstspirit.client.gui.FocusCoordinator
   */
  @Override
  public Collection<ModelType> getModelTypes()
  {
    // Each call replaces the dispatcher that onModelChange forwards to, so this method has to run
    // before model changes can be passed on.
    _dispatcher = new ModelChangeDispatcher();

    //register the extension to receive all Model changes in the FocusCoordinator
    FocusCoordinator.enrolForDispatch(_dispatcher, new ModelChangeReceiver<FocusCoordinator.Model>()
    {
      @Override
      public void onModelChange(final ActionProcess process,
                                final FocusCoordinator.Model model)
      {
        // The state is free when there is no model, no focus, or no pending response; for example,
        // a model with a focus that is waiting gives false, which later shows the label.
        final boolean open = model == null || model.getFocus() == null || !model.isWaitingForResponse();
        _showFocus.set(open);

        if (_showFocusTimer == null)
        {
          // Created once, with the model of this first change; that model is the one passed to
          // showFocus on every later tick.
          _showFocusTimer = new ShowFocusTimer(500, model);
          _showFocusTimer.start();
        }
        else if (!_showFocusTimer.isRunning())
        {
          _showFocusTimer.start();
        }
      }
    });

    return _dispatcher.getModelTypes();
  }

  private void showFocus(final FocusCoordinator.Model model, final boolean open)
  {
    // Swing components are changed only on the event dispatch thread; any other thread posts this
    // same call there.
    if (EventQueue.isDispatchThread())
    {
      // Hidden when free and shown while waiting; GlowLabel's setVisible also starts or stops its
      // glow.
      getLabel().setVisible(!open);

      if (open)
      {
        getLabel().setToolTipText("Focus Monitor (free)");
        _waitingFocus = null;
      }
      else if (model != null)
      {
        final EditorIdentifier editorIdentifier = model.getFocus();
        if (editorIdentifier != null)
        {
          getLabel().setToolTipText("Focus Monitor (waiting for " + editorIdentifier.toDebugString() + ')');
        }
        // Stored even when null; in that case the earlier tooltip stays.
        _waitingFocus = editorIdentifier;

      }
    }
    else
    {
      EventQueue.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          showFocus(model, open);
        }
      });

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
  {
    // redirect model changes to the dispatcher
    _dispatcher.onModelChange(process, event);
  }

  /**
   * Returns the glowing warning label.
   *
   * @return the label
   */
  public GlowLabel getLabel()
  {
    if (_label == null)
    {
      _label = new GlowLabel();
      _label.setIcon(WARNING_ICON);
      _label.setVisible(false);
      _label.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(final MouseEvent e)
        {
          final StringBuilder buf = new StringBuilder();
          // Falls back to "null" and "missing" when no focus is awaited, so the dialog opens in
          // either state.
          buf.append("waiting for focus:").append(_waitingFocus != null ? _waitingFocus.toDebugString() : "null");
          buf.append("\ncallerStack:");
          if (_waitingFocus != null)
          {
            final CallerStack callerStack = _waitingFocus.getCallerStack();
            buf.append(StringUtil.stackTraceToStringWithVersionInfo(callerStack));
          }
          else
          {
            buf.append("missing");
          }
          CMSDialog.showInfoDialog("Awaiting focus details", buf.toString());
        }
      });
    }

    return _label;
  }

  public AtomicBoolean getShowFocus()
  {
    return _showFocus;
  }

  /**
   * Action to switch the {@link #_label} on/off.
   */
  private class ShowFocusTimer extends Timer implements ActionListener
  {
    private static final long serialVersionUID = 0L;
    private final transient FocusCoordinator.Model _model;

    ShowFocusTimer(final int delay, final FocusCoordinator.Model model)
    {
      // Built with no listener because the timer registers itself as its own listener below.
      super(delay, null);
      _model = model;
      // Fires once after the delay; coalescing merges queued events into one.
      setCoalesce(true);
      setInitialDelay(delay);
      addActionListener(ShowFocusTimer.this);
      setRepeats(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      showFocus(_model, getShowFocus().get());
      // Leaves the timer stopped, so isRunning is false and the next model change starts it again.
      stop();
    }
  }
}
