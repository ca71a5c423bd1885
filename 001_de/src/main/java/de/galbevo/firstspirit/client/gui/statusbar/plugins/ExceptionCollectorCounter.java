/*
 * Counts collected client exceptions in a small status bar label by listening to a
 * ClientExceptionCollector. start registers this object as a collector listener and stop removes
 * it again, and onCollect then updates the label from each event. The label is built lazily and
 * stays hidden until the first event that carries an entry.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.report.CollectorListener;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A counter for the number of collected exceptions.
 */
public class ExceptionCollectorCounter implements StatusBarPluginExtension, CollectorListener
{
  public static final Color ERROR_COLOR          = new Color(156, 0, 70);
  /**
   * Only tracks whether start or stop was called last; it says nothing about whether the label is
   * shown.
   */
  private             boolean _isRunning;
  private JLabel _label;
  private final ClientExceptionCollector  _collector;

  /**
   * Public constructor.
   * @param exceptionCollector the collector to listen to
   */
  public ExceptionCollectorCounter(ClientExceptionCollector exceptionCollector)
  {
    _collector = exceptionCollector;
  }

  @Override
  public String getName()
  {
    return "ExceptionCollectorCounter";
  }

  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  @Override
  public JLabel getComponent()
  {
    return getLabel();
  }

  /**
   * Returns the error count label.
   *
   * @return the label
   */
  private JLabel getLabel()
  {
    // Built on first use by getComponent or onCollect and created hidden, so the counter appears
    // only once onCollect gets an event with an entry.
    if (_label == null)
    {
      _label = new JLabel();
      _label.setHorizontalAlignment(SwingConstants.RIGHT);
      _label.setHorizontalTextPosition(SwingConstants.RIGHT);
      _label.setForeground(ERROR_COLOR);
      _label.setFont(_label.getFont().deriveFont(Font.PLAIN, 8f));
      _label.setVisible(false);
    }
    return _label;
  }

  /**
   * clean the showed number.
   */
  private void markSeen()
  {
    // Clears the number but leaves the label's visibility as it is.
    getLabel().setText("");
  }

  /**
   * mark a error as new.
   */
  private void markNew()
  {
    getLabel().setForeground(ERROR_COLOR);
  }

  @Override
  public JPanel getDetailsView()
  {
    return null;
  }

  @Override
  public Icon getIcon()
  {
    return null;
  }

  @Override
  public int getTabIndex()
  {
    return 0;
  }

  @Override
  public void start()
  {
    _collector.addListener(this);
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
    _collector.removeListener(this);
    _isRunning = false;
  }

  @Override
  public float getAlignmentX()
  {
    return 0.35f;
  }

  @Override
  public float getAlignmentY()
  {
    return 0.5f;
  }

  @Override
  public void setParent(final StatusBarPluginExtension parent)
  {

  }

  @Override
  public void onCollect(final CollectorEvent event)
  {
    final JLabel jLabel = getLabel();
    if (jLabel != null)
    {
      // An event without an entry counts as "seen" and only clears the text, while an event with
      // an entry shows the label and writes the count.
      if (event.getEntry() != null)
      {
        markNew();
        // Visibility is posted to the event dispatch thread, but the text below is set on the
        // calling thread right away.
        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            jLabel.setVisible(true);
          }
        });

        final int count = event.getCount();
        final String countString;
        // A count of 0 gives an empty text, so a count of 3 shows "3" and 0 shows nothing.
        if (count == 0)
        {
          countString = "";
        }
        else
        {
          countString = String.valueOf(count);
        }
        jLabel.setText(countString);
      }
      else
      {
        markSeen();
      }
    }
  }

}
