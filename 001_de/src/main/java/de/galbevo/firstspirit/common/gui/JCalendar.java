package de.galbevo.firstspirit.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXMonthView;

/**
 * A calendar for choosing a date (and a time of day) in a modal dialog.
 * {@link #showDialog(Component, String)} returns {@code 2} when the user confirmed the choice;
 * the choice is then read with {@link #getUserSelectedCalendar()} or {@link #getUserSelectedDate()}.
 */
public class JCalendar extends JPanel
{
  private static final long serialVersionUID = 0L;

  /** Result of the dialog when the user confirmed the selection. */
  private static final int RESULT_OK = 2;

  /** Result of the dialog when the user cancelled or closed it. */
  private static final int RESULT_CANCEL = 1;

  private final JXMonthView _monthView;
  private final JSpinner _timeSpinner;
  private final boolean _showDate;
  private final boolean _showTime;

  private Date _selectedDate;
  private int _result;

  /**
   * Creates a calendar for choosing a date only.
   */
  public JCalendar()
  {
    // Style 0: no week numbers.
    this(0, true, false);
  }

  /**
   * Creates a calendar for choosing a date and a time.
   *
   * @param style 1 to show the calendar week numbers
   */
  public JCalendar(final int style)
  {
    this(style, true, true);
  }

  /**
   * Creates a calendar.
   *
   * @param style    1 to show the calendar week numbers
   * @param showDate whether the date can be chosen
   * @param showTime whether the time of day can be chosen
   */
  public JCalendar(final int style, final boolean showDate, final boolean showTime)
  {
    super(new BorderLayout(0, 5));
    _showDate = showDate;
    _showTime = showTime;
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    _monthView = new JXMonthView();
    _monthView.setTraversable(true);
    _monthView.setShowingLeadingDays(true);
    _monthView.setShowingTrailingDays(true);
    // Only style 1 shows week numbers. Other values are treated as 0.
    _monthView.setShowingWeekNumber(style == 1);
    if (showDate)
    {
      add(_monthView, BorderLayout.CENTER);
    }

    // The spinner is always created, even when hidden, so readSelection can always read it.
    _timeSpinner = new JSpinner(new SpinnerDateModel());
    // Only hours and minutes can be edited; readSelection zeroes seconds and milliseconds.
    _timeSpinner.setEditor(new JSpinner.DateEditor(_timeSpinner, "HH:mm"));
    if (showTime)
    {
      final JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      timePanel.add(_timeSpinner);
      // Without a date, the time takes the center.
      add(timePanel, showDate ? BorderLayout.SOUTH : BorderLayout.CENTER);
    }

    setDate(new Date());
  }

  /**
   * Sets the date (and time) the calendar shows.
   *
   * @param date the date, {@code null} for now
   */
  public void setDate(final Date date)
  {
    final Date shown = date != null ? date : new Date();
    _monthView.setSelectionDate(shown);
    _monthView.ensureDateVisible(shown);
    _timeSpinner.setValue(shown);
  }

  /**
   * Shows the calendar in a modal dialog centered over the window of {@code parent}.
   *
   * @param parent the parent component
   * @param title  the title of the dialog
   * @return {@code 2} if the user confirmed the selection, another value otherwise
   */
  public int showDialog(final Component parent, final String title)
  {
    return showDialog(parent, title, null);
  }

  /**
   * Shows the calendar in a modal dialog at the current mouse position.
   *
   * @param parent the parent component
   * @param title  the title of the dialog
   * @return {@code 2} if the user confirmed the selection, another value otherwise
   */
  public int showDialogAtMouse(final Component parent, final String title)
  {
    final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
    return showDialog(parent, title, pointerInfo != null ? pointerInfo.getLocation() : null);
  }

  private int showDialog(final Component parent, final String title, final Point location)
  {
    // The owner is the parent itself if it is a window, otherwise its window ancestor, or null
    // when there is none.
    final Window owner = parent instanceof Window ? (Window) parent : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
    final JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Reset on each call, so cancelling or closing the window returns 1.
    _result = RESULT_CANCEL;

    final JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    ok.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // The selection is stored only on OK. A cancelled dialog leaves the date confirmed in an
        // earlier dialog in place.
        _selectedDate = readSelection();
        _result = RESULT_OK;
        dialog.dispose();
      }
    });
    final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    cancel.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        dialog.dispose();
      }
    });
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    final JPanel content = new JPanel(new BorderLayout());
    content.add(this, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    // Enter confirms the choice.
    dialog.getRootPane().setDefaultButton(ok);
    dialog.pack();
    if (location != null)
    {
      dialog.setLocation(location);
    }
    else
    {
      dialog.setLocationRelativeTo(owner);
    }
    // The dialog is modal, so this blocks until it is disposed and _result is settled afterwards.
    dialog.setVisible(true);

    // the panel may be shown again in another dialog
    content.remove(this);
    return _result;
  }

  /**
   * Combines the chosen day with the chosen time of day.
   */
  private Date readSelection()
  {
    // Starts from now, so with the date hidden, or with no day selected, today's date is used.
    final Calendar result = Calendar.getInstance();
    final Date day = _monthView.getSelectionDate();
    if (_showDate && day != null)
    {
      result.setTime(day);
    }
    final Calendar time = Calendar.getInstance();
    time.setTime((Date) _timeSpinner.getValue());
    if (_showTime)
    {
      result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
      result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
    }
    else if (_showDate)
    {
      // Date only: the result is midnight of the chosen day, e.g. the 12th at 00:00:00.000.
      result.set(Calendar.HOUR_OF_DAY, 0);
      result.set(Calendar.MINUTE, 0);
    }
    result.set(Calendar.SECOND, 0);
    result.set(Calendar.MILLISECOND, 0);
    return result.getTime();
  }

  /**
   * @return the date confirmed in the last dialog, or {@code null} if none was confirmed
   */
  public Calendar getUserSelectedCalendar()
  {
    if (_selectedDate == null)
    {
      return null;
    }
    // A new Calendar is built each call, so changing it does not affect the stored date.
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(_selectedDate);
    return calendar;
  }

  /**
   * @return the date confirmed in the last dialog, or {@code null} if none was confirmed
   */
  public Date getUserSelectedDate()
  {
    // The stored Date instance itself is returned.
    return _selectedDate;
  }
}
