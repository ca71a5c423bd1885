package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.LookAndFeelUtil;
import de.galbevo.firstspirit.plaf.LookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractSpinnerModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXMonthView;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.calendar.DateSpan;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.plaf.basic.BasicMonthViewUI;
import org.jdesktop.swingx.plaf.basic.CalendarHeaderHandler;
import org.jdesktop.swingx.renderer.FormatStringValue;

/**
 * A date picker with a customized month view: a spinner for year navigation,
 * week numbers, an upper bound of today and a link panel to jump to today.
 */
public class FsDatePicker extends JXDatePicker {

  private static final Color HEADER_FOREGROUND = FsColors.Font.STEELGREY;

  /**
   * Instantiates a datepicker with today's date, and 
   * using the default locale.
   */
  public FsDatePicker() {
    super();
    setup();
  }

  /**
   * Instantiates a datepicker with the given date, and 
   * using the default locale.
   * 
   * @param selected date to show in field and monthView.
   */
  public FsDatePicker(Date selected) {
    super(selected);
    setup();
  }

  /**
   * Instantiates a datepicker with today's date and the specified locale.
   * 
   * @param locale the Locale to use
   */
  public FsDatePicker(Locale locale) {
    super(locale);
    setup();
  }

  /**
   * Instantiates a datepicker with the given date and locale.
   * 
   * @param selection date to show in field and monthView.
   * @param locale the Locale to use
   */
  public FsDatePicker(Date selection, Locale locale) {
    super(selection, locale);
    setup();
  }

  public void setLowerBound(Date lowerBound) {
    getMonthView().setLowerBound(lowerBound);
  }

  public void setUpperBound(Date upperBound) {
    getMonthView().setUpperBound(upperBound);
  }

  /**
   * Sets up the date picker: installs a customized month view, formats and a link panel.
   */

  private void setup() {
    // The month view is built anew here, so bounds set on the superclass's default month view
    // before this call do not carry over.
    JXMonthView monthView = new JXMonthView();
    // Upper bound is fixed when the picker is built, so dates after that moment cannot be
    // selected; a picker kept open past midnight still stops at the creation day.
    monthView.setUpperBound(new Date(System.currentTimeMillis()));
    monthView.setSelectionDate(getDate());
    // Opens the view on the selected date rather than the current month; if getDate() is null the
    // view's own default applies.
    monthView.setFirstDisplayedDay(getDate());

    // The UI must be set before setMonthView so the spinner header handler is in place when the
    // picker installs the view.
    monthView.setUI(new FsMonthViewUI());
    setMonthView(monthView);

    monthView.setForeground(Color.GRAY);
    // Two points smaller than the view's default font, e.g. a 12pt default gives 10pt day cells.
    monthView.setFont(monthView.getFont().deriveFont(monthView.getFont().getSize() - 2.0f));

    monthView.setLocale(getLocale());
    monthView.setMonthStringBackground(new Color(227, 226, 230));
    monthView.setMonthStringForeground(HEADER_FOREGROUND);
    monthView.setSelectionBackground(FsColors.Generic.BLACKBERRY);
    monthView.setSelectionForeground(Color.WHITE);
    monthView.setShowingLeadingDays(true);
    monthView.setShowingTrailingDays(true);
    monthView.setShowingWeekNumber(true);
    // Not traversable: month paging goes through the header's previous/next actions instead.
    monthView.setTraversable(false);

    // Selection is set again after the UI and locale changes so it survives any reset they cause.
    monthView.setSelectionDate(getDate());
    monthView.setZoomable(true);

    setForeground(Color.GRAY);
    getEditor().setForeground(Color.GRAY);
    // The field font is one point smaller than the month view's already reduced font.
    setFont(monthView.getFont().deriveFont(monthView.getFont().getSize() - 1.0f));

    // A single SHORT format in the picker's locale, used for both showing and parsing typed dates.
    setFormats(new DateFormat[]{DateFormat.getDateInstance(DateFormat.SHORT, getLocale())});
    // The link panel captures today's time once, here, at construction.
    setLinkPanel(new DateLinkPanel(
        monthView));
  }


  /**
   * Month view UI which installs a {@code FsSpinningCalendarHeaderHandler} that uses
   * a number spinner instead of a combo-box for year navigation.
   */
  public static class FsMonthViewUI extends BasicMonthViewUI {

    @SuppressWarnings({"PublicField"})
    public static final String RENDERING_HANDLER_KEY = "monthView.renderingHandler";

    @SuppressWarnings({"PublicField"})
    public static final String RENDERING_HANDLER_CLASS_NAME_KEY = "monthView.renderingHandlerClassName";

    @SuppressWarnings({"MethodOverridesStaticMethodOfSuperclass"})
    public static ComponentUI createUI(JComponent c) {
      return new FsMonthViewUI();
    }

    /**
     * Overridden only to make the handler reachable from updateHeaderHandler in this class.
     */
    @Override
    protected CalendarHeaderHandler getCalendarHeaderHandler() {
      return super.getCalendarHeaderHandler();
    }

    /**
     * Creates the customized spinning calendar header handler.
     * 
     * @return the spinning calendarHeaderHandler
     */
    protected CalendarHeaderHandler createCalendarHeaderHandler() {
      return new FsSpinningCalendarHeaderHandler();
    }

    /**
     * 
     * @return {@code true} always
     */
    protected boolean isZoomable() {
      return true;
    }

    /**
     * Updates this instance's monthview: installs a new renderer.
     */
    protected void updateRenderingHandler() {
      setRenderingHandler(createRenderingHandler());
      monthView.revalidate();
      monthView.repaint();
    }

    /**
     * Updates this instance's monthview: installs a new calendarHeaderHandler.
     */
    protected void updateHeaderHandler() {
      // The header handler is swapped only in zoomable mode; otherwise the existing handler stays
      // installed.
      if (monthView.isZoomable()) {
        // The old header component is removed and the handler uninstalled before the new one is
        // created, so two headers never sit in the view together.
        monthView.remove(getCalendarHeaderHandler().getHeaderComponent());
        getCalendarHeaderHandler().uninstall(monthView);
        setCalendarHeaderHandler(createCalendarHeaderHandler());
        getCalendarHeaderHandler().install(monthView);
        updateZoomable();
      }
    }

    /**
     * Overridden to react on new keys for calendarHandler / renderingHandler.
     * 
     * @return a listener that handles these keys and delegates all others to the default listener
     */
    @Override
    protected PropertyChangeListener createPropertyChangeListener() {
      final PropertyChangeListener defaultListener = super.createPropertyChangeListener();
      PropertyChangeListener listener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          if (RENDERING_HANDLER_KEY.equals(evt.getPropertyName())) {
            updateRenderingHandler();
          } else if ("CalendarHeaderHandler".equals(evt.getPropertyName())) {
            updateHeaderHandler();
          } else {
            // All other properties go to the superclass listener so the standard month view
            // behaviour is kept.
            defaultListener.propertyChange(evt);
          }
        }
      };
      return listener;
    }
  }


  /**
   * A CalendarHeaderHandler which represents year navigation by a non-editable
   * spinner instead of a combobox.
   */

  private static class FsSpinningCalendarHeaderHandler extends CalendarHeaderHandler {

    /**
     * Key to look up whether arrows should surround month text.
     */
    @SuppressWarnings({"PublicField"})
    public static final String ARROWS_SURROUND_MONTH = "SpinningCalendarHeader.arrowsSurroundMonth";
    /**
     * UIManager key to look up whether the text field of the spinner should be focusable.
     */
    @SuppressWarnings({"PublicField"})
    public static final String FOCUSABLE_SPINNER_TEXT = "SpinningCalendarHeader.focusableSpinnerText";
    private SpinnerModel _yearSpinnerModel;
    private PropertyChangeListener _monthPropertyListener;
    private FormatStringValue _monthStringValue;

    @Override
    public void install(JXMonthView monthView) {
      super.install(monthView);
      // Wires the header's buttons to the month view's own paging actions and the spinner to the
      // year model.
      getHeaderComponent().setActions(monthView.getActionMap().get("previousMonth"),
          monthView.getActionMap().get("nextMonth"), getYearSpinnerModel());
      componentOrientationChanged();
      monthStringBackgroundChanged();
      fontChanged();
      // Runs last because it builds the month formatter and sets the month text, which needs the
      // header already wired.
      localeChanged();
    }

    @Override
    public void uninstall(JXMonthView monthView) {
      // Clears the actions and model first so the header holds no references into the month view
      // it leaves.
      getHeaderComponent().setActions(null, null, null);
      getHeaderComponent().setMonthText("");
      super.uninstall(monthView);
    }

    @Override
    public SpinningCalendarHeader getHeaderComponent() {
      return (SpinningCalendarHeader) super.getHeaderComponent();
    }

    /**
     * Returns the custom SpinningCalendarHeader.
     * 
     * @return the component to use as calendarHeader.
     */
    @Override
    protected SpinningCalendarHeader createCalendarHeader() {
      SpinningCalendarHeader header = new SpinningCalendarHeader();

      // UIManager.getBoolean returns false for a missing key, so the spinner text stays
      // unfocusable unless the key is set to true.
      if (Boolean.TRUE.equals(UIManager.getBoolean(FOCUSABLE_SPINNER_TEXT))) {
        header.setSpinnerFocusable(true);
      }
      // Always surrounds the month with the arrows, whatever the ARROWS_SURROUND_MONTH key holds.
      header.setArrowsSurroundMonth(true);
      return header;
    }

    @Override
    protected void installListeners() {
      super.installListeners();
      // Listens for firstDisplayedDay and locale so the spinner and month text follow the view.
      monthView.addPropertyChangeListener(getPropertyChangeListener());
    }

    @Override
    protected void uninstallListeners() {
      // Removes the same cached listener instance that installListeners added.
      monthView.removePropertyChangeListener(getPropertyChangeListener());
      super.uninstallListeners();
    }

    protected void updateFormatters() {
      SimpleDateFormat monthNameFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, monthView
          .getLocale());
      // Reuses the locale's date format only to get locale month names; the pattern is replaced
      // with the full month name, e.g. "March".
      monthNameFormat.applyPattern("MMMM");
      _monthStringValue = new FormatStringValue(monthNameFormat);
    }

    protected void firstDisplayedDayChanged() {
      ((YearSpinnerModel) getYearSpinnerModel()).fireStateChanged();
      getHeaderComponent().setMonthText(_monthStringValue.getString(monthView.getFirstDisplayedDay()));
    }

    protected void localeChanged() {
      // The formatter must be rebuilt before the month text is refreshed, or the old locale's name
      // would show.
      updateFormatters();
      firstDisplayedDayChanged();
    }

    //------------------------ locale/date handling
    private PropertyChangeListener getPropertyChangeListener() {
      // Created lazily once so add and remove use the same instance.
      if (_monthPropertyListener == null) {
        _monthPropertyListener = new PropertyChangeListener() {

          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            if ("firstDisplayedDay".equals(evt.getPropertyName())) {
              firstDisplayedDayChanged();
            } else if ("locale".equals(evt.getPropertyName())) {
              localeChanged();
            }
          }
        };
      }
      return _monthPropertyListener;
    }

    private int getYear() {
      // Reads the year of the calendar returned by the month view, which follows its first
      // displayed day.
      Calendar cal = monthView.getCalendar();
      int year = cal.get(Calendar.YEAR);
      return year;
    }

    private int getPreviousYear() {
      Calendar cal = monthView.getCalendar();
      // Shifts only the calendar returned here; the view changes only when the spinner calls
      // setValue with this year.
      cal.add(Calendar.YEAR, -1);
      int year = cal.get(Calendar.YEAR);
      return year;
    }

    private int getNextYear() {
      Calendar cal = monthView.getCalendar();
      cal.add(Calendar.YEAR, 1);
      int year = cal.get(Calendar.YEAR);
      return year;
    }

    /**
     * Sets the first displayed day to the year in the spinner's model.
     * Returns a boolean to indicate if a change occurred
     * 
     * @param value the year to display in monthView.
     * @return true if a change occurred to the month view's firstDisplayedDay
     *         false otherwise
     */
    private boolean setYear(Object value) {
      // Expects an Integer; any other value type throws ClassCastException.
      int year = (Integer) value;
      Calendar cal = monthView.getCalendar();
      // Same year: nothing changes and no event fires, which stops a feedback loop between spinner
      // and view.
      if (cal.get(Calendar.YEAR) == year) {
        return false;
      }

      cal.set(Calendar.YEAR, year);
      // Keeps month and day and moves only the year, e.g. March 2020 with value 2023 shows March
      // 2023.
      monthView.setFirstDisplayedDay(cal.getTime());
      return true;
    }

    /**
     * SpinnerModel to control the year as a spinner.
     * <p>
     * Values are read from the month view's first displayed day; setValue
     * only fires a state change if the year has actually changed.
     */
    private class YearSpinnerModel extends AbstractSpinnerModel {


      @Override
      public Object getNextValue() {
        return getNextYear();
      }

      @Override
      public Object getPreviousValue() {
        return getPreviousYear();
      }

      @Override
      public Object getValue() {
        return getYear();
      }

      @Override
      public void setValue(Object value) {

        // Fires only on a real year change; the view's firstDisplayedDay listener fires too, so
        // listeners may get two notices.
        if (setYear(value)) {
          fireStateChanged();
        }

      }

      // make public
      @Override
      public void fireStateChanged() {
        super.fireStateChanged();
      }
    }

    /**
     * Returns the spinnerModel to use.
     * 
     * @return the spinnerModel to use.
     */
    private SpinnerModel getYearSpinnerModel() {
      // One model per handler, kept across install/uninstall cycles.
      if (_yearSpinnerModel == null) {
        _yearSpinnerModel = new YearSpinnerModel();
      }
      return _yearSpinnerModel;
    }

    /**
     * Custom header component with navigation buttons, the month text and a
     * year spinner.
     */
    @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC")
    protected class SpinningCalendarHeader extends JXPanel {

      private AbstractButton _prevButton;
      private AbstractButton _nextButton;
      private JLabel _monthText;
      private JSpinner _yearSpinner;
      private boolean _surroundMonth;


      /**
       * Instantiates a custom calendarHeader.
       */
      public SpinningCalendarHeader() {
        initComponents();
        setForeground(HEADER_FOREGROUND);
      }

      /**
       * Sets navigation actions for this component.
       * 
       * @param prev the previous action.
       * @param next the next action.
       * @param model the year spinner model, ignored if null.
       */
      public void setActions(Action prev, Action next, SpinnerModel model) {
        _prevButton.setAction(prev);
        _nextButton.setAction(next);
        uninstallZoomAction();
        installZoomAction(model);
      }

      public void setSpinnerFocusable(boolean focusable) {
        ((JSpinner.DefaultEditor) _yearSpinner.getEditor()).getTextField().setFocusable(focusable);
      }

      public void setArrowsSurroundMonth(boolean surroundMonth) {
        // Rebuilding is skipped when nothing changes, since removeAll/addComponents relayouts the
        // header.
        if (_surroundMonth == surroundMonth) {
          return;
        }
        _surroundMonth = surroundMonth;
        removeAll();
        addComponents();
      }

      /**
       * Sets the monthString to be displayed.
       * 
       * @param text
       */
      public void setMonthText(String text) {
        _monthText.setText(text);
      }

      // ------- design specific method overrides

      /**
       * Overriden to propagate changes to month text and spinner font.
       * 
       * @param font the font to apply.
       */
      @Override
      public void setFont(Font font) {
        super.setFont(font);
        // setFont can run from the superclass constructor before the children exist, so they are
        // only touched once created.
        if (_monthText != null) {
          _monthText.setFont(font);
          _yearSpinner.setFont(font);
          _yearSpinner.getEditor().setFont(font);
          ((JSpinner.DefaultEditor) _yearSpinner.getEditor()).getTextField().setFont(font);
        }
      }

      @Override
      public void setBackground(Color bg) {
        super.setBackground(bg);
        // Passes the colour to every child, including struts and glue, so the header reads as one
        // surface.
        for (int i = 0; i < getComponentCount(); i++) {
          getComponent(i).setBackground(bg);
        }
        if (_yearSpinner != null) {
          _yearSpinner.setBackground(bg);
          _yearSpinner.getEditor().setBackground(bg);
          ((JSpinner.DefaultEditor) _yearSpinner.getEditor()).getTextField().setBackground(bg);
        }
      }

      @Override
      public void setForeground(Color fg) {
        super.setForeground(fg);
        for (int i = 0; i < getComponentCount(); i++) {
          getComponent(i).setForeground(fg);
        }
        // Spinner editor and text field keep their own colours, so each is set directly.
        if (_yearSpinner != null) {
          _yearSpinner.setForeground(fg);
          _yearSpinner.getEditor().setForeground(fg);
          ((JSpinner.DefaultEditor) _yearSpinner.getEditor()).getTextField().setForeground(fg);
        }
      }

      // ------------------ internal helpers


      private void installZoomAction(SpinnerModel model) {
        // A null model keeps the spinner's current model, so uninstall leaves the old model in
        // place.
        if (model == null) {
          return;
        }
        _yearSpinner.setModel(model);
      }

      private void uninstallZoomAction() {
      }

      /**
       * Initializes the components.
       */
      private void initComponents() {
        // create and configure components
        createComponents();

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setOpaque(true);
        // The background is set after createComponents so it reaches the children already built.
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        // add components
        addComponents();
        _monthText.setForeground(HEADER_FOREGROUND);
      }

      private void addComponents() {
        // Order decides the look: prev, month, next, then year; otherwise the arrows sit at both
        // ends with glue between.
        if (_surroundMonth) {
          add(_prevButton);
          add(_monthText);
          add(_nextButton);
          add(Box.createHorizontalStrut(5));
          add(_yearSpinner);
        } else {
          add(_prevButton);
          add(Box.createHorizontalGlue());
          add(_monthText);
          add(Box.createHorizontalStrut(5));
          add(_yearSpinner);
          add(Box.createHorizontalGlue());
          add(_nextButton);
        }
      }


      /**
       * Creates the components.
       */
      private void createComponents() {
        _prevButton = createNavigationButton();
        _nextButton = createNavigationButton();
        _monthText = createMonthText();
        _yearSpinner = createSpinner();
      }

      /**
       * Creates and configures the <code>JLabel</code> for displaying the
       * currently displayed month.
       * 
       * @return the <code>JLabel</code> for displaying the currently
       *         displayed month.
       */
      private JLabel createMonthText() {
        JLabel comp = new JLabel() {

          @Override
          public Dimension getMaximumSize() {
            Dimension dim = super.getMaximumSize();
            // Unbounded maximum size lets BoxLayout give the label all spare width so the text
            // stays centred.
            dim.width = Integer.MAX_VALUE;
            dim.height = Integer.MAX_VALUE;
            return dim;
          }

          @Override
          public void setForeground(Color fg) {
            // Any foreground passed in is ignored; the month text always keeps HEADER_FOREGROUND.
            super.setForeground(HEADER_FOREGROUND);
          }
        };
        comp.setForeground(HEADER_FOREGROUND);
        comp.setHorizontalAlignment(SwingConstants.CENTER);
        return comp;
      }

      /**
       * Creates and configures the <code>JSpinner</code> for displaying the
       * currently displayed year.
       * 
       * @return the <code>JSpinner</code> for displaying the currently
       *         displayed year.
       */
      private JSpinner createSpinner() {
        JSpinner spinner = new JSpinner();
        spinner.setFocusable(false);
        spinner.setOpaque(true);
        spinner.setBorder(BorderFactory.createEmptyBorder());

        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner);
        // Grouping is turned off so years show as 2024, not 2,024.
        editor.getFormat().setGroupingUsed(false);
        editor.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        // Unfocusable by default; setSpinnerFocusable can turn focus back on.
        editor.getTextField().setFocusable(false);

        spinner.setEditor(editor);

        return spinner;
      }

      /**
       * Creates and configures a navigation button.
       * @return a navigation button to be used in components.
       */
      private AbstractButton createNavigationButton() {
        JXHyperlink b = new JXHyperlink();
        b.setContentAreaFilled(false);
        b.setBorder(BorderFactory.createEmptyBorder());

        b.setRolloverEnabled(true);
        b.setFocusable(false);

        return b;
      }

    }
  }

  /**
   * Link panel with a hyperlink showing today's date.
   */
  private static class DateLinkPanel extends JXPanel {
    private final long _linkDate;
    private final DateFormat _dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private final JXMonthView _monthView;

    private DateLinkPanel(JXMonthView monthView) {
      super(new FlowLayout());
      _monthView = monthView;
      // Today is taken once; the link keeps showing this date even after midnight.
      _linkDate = System.currentTimeMillis();

      setBackgroundPainter(
          new MattePainter(new GradientPaint(0.0f, 0.0f, new Color(0xEE, 0xEE, 0xEE), 0.0f, 1.0f, Color.WHITE)));

      final JXHyperlink todayLink = new JXHyperlink(new TodayAction());
      todayLink.setFont(todayLink.getFont().deriveFont(Font.BOLD, todayLink.getFont().getSize() - 2));
      Color foreground = FsColors.Font.STEELGREY;
      todayLink.setUnclickedColor(foreground);
      todayLink.setClickedColor(foreground);

      add(todayLink);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      g.setColor(FsColors.Font.LIGHTGREY);
      // Two separator lines, darker then lighter, across the panel's top edge.
      g.drawLine(0, 0, getWidth(), 0);
      g.setColor(FsColors.Font.LIGHTESTGREY);
      g.drawLine(0, 1, getWidth(), 1);
    }


    private final class TodayAction extends AbstractAction {
      private static final long serialVersionUID = -1;

      TodayAction() {
        super(_dateFormat.format(new Date(_linkDate)));
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
        final DateSpan span = new DateSpan(_linkDate, _linkDate);
        // Only scrolls the view to the date; the selection is not changed.
        _monthView.ensureDateVisible(span.getStartAsDate());
      }
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Look and feel is set before any component is made so the demo uses it.
        LookAndFeelUtil.setLookAndFeel(LookAndFeel.getDefaultLookAndFeel().getClassName());
        final JFrame jFrame = new JFrame();
        jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        final FsDatePicker comp = new FsDatePicker(new Date(System.currentTimeMillis()));
        jFrame.getContentPane().add(comp);
        jFrame.pack();
        jFrame.setVisible(true);
      }
    });
  }

}
