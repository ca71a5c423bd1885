/*
 * Renders time-series statistics as a PNG bar chart and returns its bytes. getImage asks the given
 * provider for one or more series of long values, one sample per pixel column, and passes them to
 * paintImage. paintImage sizes a white canvas with a 40-pixel left, 30-pixel top and 20-pixel
 * bottom border, then draws bars and time grid, the value axis and the date-range title, in that
 * order. The vertical scale comes from the largest value of all series plus ten percent, shown in
 * steps of 1024 with k/M/G suffixes; the time grid and its label format depend on the length of
 * the range. All methods are static and share only the static strokes, colours and font.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.imaging.ImageIOUtil;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.statistic.MBeanPropertyLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class StatisticImageProducer {

  /**
   * Range thresholds in milliseconds, compared against stop minus start with <=, so a range of
   * exactly one hour still counts as hourly.
   */
  public static final long HOUR_MILLIS = 60 * 60 * 1000; // 1h
  public static final long DAY_MILLIS = 24 * HOUR_MILLIS; // 1d
  public static final long WEEK_MILLIS = 7 * DAY_MILLIS; // 1w
  /**
   * A month is taken as 31 days, so any calendar month falls into the month branch; a 366-day
   * range exceeds YEAR_MILLIS and gets no time grid or marker.
   */
  public static final long MONTH_MILLIS = 31 * DAY_MILLIS; // 1m
  public static final long YEAR_MILLIS = 365 * DAY_MILLIS; // 1y

  /**
   * getAxisValueDivision multiplies by this base and getValueExtension divides by it to pick the
   * k/M/G suffix.
   */
  public static final double VALUE_DIVISION_BASE = 1024.0;
  public static final int VALUE_FRACTION_MAXIMUM = 100;

  public static final Color BACK_COLOR = Color.WHITE;

  public static final Color GRAPH1_COLOR = new Color(202, 145, 173);
  public static final Color GRAPH2_COLOR = new Color(127, 18, 69);

  public static final Color COLOR1 = Color.black;
  public static final Color COLOR2 = Color.gray;
  public static final Color COLOR3 = Color.darkGray;

  private static BasicStroke STROKE = new BasicStroke(1);

  /**
   * One pixel drawn, three skipped; used for all grid lines.
   */
  private static float[] DASH = { 1, 3 };
  private static BasicStroke STROKE_DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
      StatisticImageProducer.DASH, 0);

  private static Font FONT = new Font("sans-serif", Font.PLAIN, 9);

  /**
   * Chooses the provider call by its concrete type: multiple providers return several series,
   * single ones are wrapped in a one-element array, named ones take mbeanSymbolicName and the
   * others host. Each series must hold at least width values, because paintData reads one per
   * column, and showData() needs an entry for each series present. Any other provider type throws
   * IllegalArgumentException.
   */
  public static byte[] getImage(final ShowStatisticServlet.DataProvider dataProvider, final ManagerProvider host,
      final MBeanPropertyLogger logger, final String mbeanSymbolicName, final long start, final long stop,
      final int width, final int height) throws CMSException {

    if (dataProvider instanceof ShowStatisticServlet.MultipleDataProvider) {
      long[][] data = ((ShowStatisticServlet.MultipleDataProvider) dataProvider).getValues(logger, host, start, stop, width);
      return StatisticImageProducer.paintImage(data, start, stop, width, height, dataProvider.showData());
    } else if (dataProvider instanceof ShowStatisticServlet.MultipleNamedDataProvider) {
      long[][] data = ((ShowStatisticServlet.MultipleNamedDataProvider) dataProvider).getValues(logger, mbeanSymbolicName, start, stop, width);
      return StatisticImageProducer.paintImage(data, start, stop, width, height, dataProvider.showData());
    } else if (dataProvider instanceof ShowStatisticServlet.SingleNamedDataProvider) {
      long[][] data = new long[1][];
      data[0] = ((ShowStatisticServlet.SingleNamedDataProvider) dataProvider).getValues(logger, mbeanSymbolicName, start, stop, width);
      return StatisticImageProducer.paintImage(data, start, stop, width, height, dataProvider.showData());
    } else if (dataProvider instanceof ShowStatisticServlet.SingleDataProvider) {
      long[][] data = new long[1][];
      data[0] = ((ShowStatisticServlet.SingleDataProvider) dataProvider).getValues(logger, host, start, stop, width);
      return StatisticImageProducer.paintImage(data, start, stop, width, height, dataProvider.showData());
    } else
      throw new IllegalArgumentException("illegal method call getImage()");
  }

  private static byte[] paintImage(final long[][] data, final long start, final long stop, final int width,
      final int height, final boolean[] showData) throws CMSException {
    final ByteArrayOutputStream result = new ByteArrayOutputStream(2 * 1024);
    Graphics2D g = null;
    try {
      final long deltaT = stop - start;
      final int topBorder = 30;
      final int bottomBorder = 20;
      final int leftBorder = 40;
      // rightBorder is the x of the plot's right end; the image is 10 pixels wider so the axis
      // arrow tip at rightBorder + 3 fits.
      final int rightBorder = leftBorder + width;

      final BufferedImage image = new BufferedImage(rightBorder + 10, height + bottomBorder + topBorder,
          BufferedImage.TYPE_3BYTE_BGR);
      g = image.createGraphics();

      // Computed once so bars, dots and axis labels share one scale; hidden series still count
      // toward it.
      final long maxValue = getMaxValue(data);

      paintBackground(g, height, rightBorder);

      // Bars come first so the horizontal grid lines, axes and title are drawn over them.
      paintData(data, g, width, height, maxValue, deltaT, start, showData);
      paintAxis(g, rightBorder, maxValue, height);
      paintTimeRange(g, start, stop);

      result.write(ImageIOUtil.saveImageToByteArray(image, "png", null));

    } catch (IOException ex) {
      throw new CMSException("Error creating image!", ex);
    } finally {
      // Released in finally so the graphics context is freed even when PNG encoding fails.
      if (g != null)
        g.dispose();
    }

    return result.toByteArray();
  }

  /**
   * Fills the same canvas size paintImage allocated and sets the font every later drawString
   * relies on.
   */
  private static void paintBackground(final Graphics2D g, final int height, final int rightBorder) {
    final int topBorder = 30;
    final int bottomBorder = 20;
    g.setColor(BACK_COLOR);
    g.fillRect(0, 0, rightBorder + 10, height + bottomBorder + topBorder);

    g.setFont(FONT);
  }

  /**
   * Sets no stroke, so it draws with the current one: the default solid stroke at first, and
   * afterwards the solid STROKE that paintRasterLine and paintMarker leave behind.
   */
  private static void paintDataLine(final long[] data, final Graphics2D g, final int i, final int height,
      final long maxValue, final int left, final int base) {
    final int topBorder = 30;
    g.setColor(GRAPH1_COLOR);
    final int val = StatisticImageProducer.getValue(height, maxValue, data[i]);
    g.drawLine(left, base, left, val + topBorder);
  }

  /**
   * Drawn after the first series in the same column, so where both bars overlap this darker colour
   * shows.
   */
  private static void paintSecondDataLine(final long[] data, final Graphics2D g, final int i, final int height,
      final long maxValue, final int left, final int base) {
    final int topBorder = 30;
    g.setColor(GRAPH2_COLOR);
    final int val = StatisticImageProducer.getValue(height, maxValue, data[i]);
    g.drawLine(left, base, left, val + topBorder);
  }

  /**
   * The third series is a single dot at its value instead of a bar; values of 0 or below are not
   * drawn.
   */
  private static void paintMaxDataLine(final long[] data, final Graphics2D g, final int i, final int height,
      final long maxValue, final int left) {
    final int topBorder = 30;
    g.setColor(COLOR3);
    if (data[i] > 0) {
      final int val = StatisticImageProducer.getValue(height, maxValue, data[i]);
      final int pos = val + topBorder;
      g.drawLine(left, pos, left, pos);
    }
  }

  private static void paintData(final long[][] data, final Graphics2D g, final int width, final int height,
      final long maxValue, final long deltaT, final long start, final boolean[] showData) {
    final int topBorder = 30;
    final int base = height + topBorder;
    // A width of exactly 280 selects the shorter label patterns in getDateFormatForXAxis.
    final SimpleDateFormat sdf = getDateFormatForXAxis(deltaT, width == 280);
    final Calendar calendar = new GregorianCalendar();
    calendar.setTime(new Date(start));
    // oldVal holds the last minute, hour, day, week or month seen; seeding it with start's minute
    // or hour keeps column 0 from drawing a grid line for the period the range starts in. Longer
    // ranges keep -1, so column 0 may get one.
    final AtomicInteger oldVal = new AtomicInteger(-1);
    if (deltaT <= HOUR_MILLIS)
      oldVal.set(calendar.get(Calendar.MINUTE));
    else if (deltaT <= DAY_MILLIS)
      oldVal.set(calendar.get(Calendar.HOUR_OF_DAY));

    // Shared across all columns so at most one marker line is drawn per image.
    final AtomicBoolean markerDrawn = new AtomicBoolean(false);
    for (int i = 0; i < width; i++) {
      final int left = i + 40;
      if (showData[0]) {
        paintDataLine(data[0], g, i, height, maxValue, left, base);
      }

      // Series beyond data.length are never read, and their showData entries are not checked.
      if (data.length > 1) {
        if (showData[1]) {
          paintSecondDataLine(data[1], g, i, height, maxValue, left, base);
        }
        if (data.length > 2) {
          if (showData[2]) {
            paintMaxDataLine(data[2], g, i, height, maxValue, left);
          }
        }
      }
      paintRasterOrMarkerLine(g, start, deltaT, i, width, calendar, oldVal, left, base, markerDrawn, sdf);
    }

  }

  private static void paintRasterOrMarkerLine(final Graphics2D g, final long start, final long deltaT, final int i, final int width, final Calendar calendar, final AtomicInteger oldVal, final int left, final int base, final AtomicBoolean markerDrawn, final SimpleDateFormat sdf) {
    // Time at this column, e.g. a one-hour range over 360 columns gives 10 s per column, so column
    // 90 is start plus 900000 ms.
    final Date date = new Date(start + Math.round((double) deltaT * i / width));
    calendar.setTime(date);
    final AtomicBoolean paintRasterLine = new AtomicBoolean(false);
    final AtomicBoolean paintMarker = new AtomicBoolean(false);
    if (deltaT <= HOUR_MILLIS) {
      final int minute = calendar.get(Calendar.MINUTE);
      // Several columns share one minute; comparing with oldVal gives each five-minute boundary a
      // single line.
      if (minute % 5 == 0 && minute != oldVal.get()) {
        oldVal.set(minute);
        paintRasterLine.set(true);
      } else
        paintRasterLine.set(false);
      // True for every column in minute 0, but markerDrawn keeps only the first.
      paintMarker.set(calendar.get(Calendar.MINUTE) == 0);
    } else if (deltaT <= DAY_MILLIS) {
      final int hour = calendar.get(Calendar.HOUR_OF_DAY);
      paintRasterLine.set(hour != oldVal.get());
      oldVal.set(hour);
      paintMarker.set(hour == 0);
    } else if (deltaT <= WEEK_MILLIS) {
      final int day = calendar.get(Calendar.DAY_OF_MONTH);
      paintRasterLine.set(calendar.get(Calendar.HOUR_OF_DAY) == 0 && day != oldVal.get());
      oldVal.set(day);
      paintMarker.set(calendar.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek());
    } else if (deltaT <= MONTH_MILLIS) {
      // Day 1 of a month gets the marker instead of a raster check; once a marker exists, day 1
      // falls through to the week test.
      if (!markerDrawn.get() && calendar.get(Calendar.DAY_OF_MONTH) == 1) {
        paintMarker.set(true);
      } else
        paintRasterLine.set(calendar.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek()
            && calendar.get(Calendar.WEEK_OF_YEAR) != oldVal.get());
      // Updated on every column so a week's first day gets only one line.
      oldVal.set(calendar.get(Calendar.WEEK_OF_YEAR));
    } else if (deltaT <= 365 * DAY_MILLIS) {
      final int month = calendar.get(Calendar.MONTH);
      paintRasterLine.set(calendar.get(Calendar.DAY_OF_MONTH) == 1 && month != oldVal.get());
      oldVal.set(month);
      paintMarker.set(month == 0);
    }

    if (paintRasterLine.get()) {
      paintRasterLine(g, left, base, sdf, date);
    }
    if (!markerDrawn.get() && paintMarker.get()) {
      paintMarker(g, left, base);
      markerDrawn.set(true);
    }
  }

  /**
   * Draws the dashed gray line over the full plot height, then a solid 5-pixel tick below the
   * baseline and the label, and leaves the solid stroke set for the next bars.
   */
  private static void paintRasterLine(final Graphics2D g, final int left, final int base, final SimpleDateFormat sdf, final Date date) {
    final int topBorder = 30;
    g.setColor(COLOR2);
    g.setStroke(STROKE_DASHED);
    g.drawLine(left, topBorder, left, base);
    g.setColor(COLOR1);
    g.setStroke(STROKE);
    g.drawLine(left, base, left, base + 5);
    // With the 9-point font the label baseline is 13.5 pixels below the axis, shifted 3 pixels
    // left of the line.
    g.drawString(sdf.format(date), left - 3, base + 1.5f * FONT.getSize2D());
  }

  private static void paintMarker(final Graphics2D g, final int left, final int base) {
    final int topBorder = 30;
    g.setColor(COLOR3);
    g.setStroke(STROKE);
    g.drawLine(left, topBorder, left, base);
  }

  private static void paintTimeRange(final Graphics2D g, final long start, final long stop) {
    // Uses the default locale's medium date and time style for both ends of the range.
    final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    final String dateString = dateFormat.format(new Date(start)) + " - "
        + dateFormat.format(new Date(stop));
    g.setColor(COLOR1);
    // Baseline at 19 pixels, inside the 30-pixel top border.
    g.drawString(dateString, 40, 10 + FONT.getSize2D());
  }

  private static void paintAxis(final Graphics2D g, final int rightBorder, final long maxValue, final int height) {
    final String valueExt = getValueExtension(maxValue);
    final int topBorder = 30;
    final int base = height + topBorder;
    // raster is the pixel gap between horizontal grid lines and delta the scaled value each gap
    // represents.
    final double raster = getRasterSize(maxValue, height);
    final double delta = getValueDeltaForVerticalAxis(maxValue, height, raster);
    final NumberFormat nf = NumberFormat.getInstance();
    // One decimal only when values are scaled to k, M or G.
    if (valueExt.length() > 0)
      nf.setMaximumFractionDigits(1);
    else
      nf.setMaximumFractionDigits(0);
    double axisValue = 0;
    // Steps upward from the baseline; with height 200 and raster 36.36 lines fall at y 230, 193.6,
    // 157.3, 120.9, 84.5 and 48.2, labelled 0 to 500 in steps of 100.
    for (double y = base; y >= topBorder; y -= raster) {
      g.setStroke(STROKE_DASHED);
      g.setColor(COLOR2);
      g.drawLine(40, (int) y, rightBorder, (int) y);
      g.setColor(COLOR1);
      g.setStroke(STROKE);
      g.drawLine(35, (int) y, 40, (int) y);
      // Once a label reaches 100, decimals stay off for the remaining labels.
      if (axisValue >= 100)
        nf.setMaximumFractionDigits(0);
      g.drawString(nf.format(axisValue) + valueExt, 3, (int) y + FONT.getSize2D() / 2.0f);
      axisValue += delta;
      // Scaled labels are rounded to whole numbers after each step, so a fractional delta does not
      // build up decimals.
      if (valueExt.length() > 0)
        axisValue = Math.round(axisValue);
    }
    // Achsen
    g.setColor(COLOR1);
    g.setStroke(STROKE);
    g.drawLine(40, topBorder, 40, base);
    g.drawLine(40, base, rightBorder, base);
    g.setColor(COLOR3);
    // Filled triangle with its tip 3 pixels past the axis end, 8 pixels tall, marking the time
    // direction.
    final Polygon p = new Polygon();
    p.addPoint(rightBorder + 3, base);
    p.addPoint(rightBorder - 3, base - 4);
    p.addPoint(rightBorder - 3, base + 4);
    g.fillPolygon(p);
  }

  /**
   * Returns null for ranges longer than 365 days.
   */
  private static SimpleDateFormat getDateFormatForXAxis(final long deltaT, final boolean small) {
    SimpleDateFormat sdf = null;
    if (deltaT <= HOUR_MILLIS) {
      if (small)
        sdf = new SimpleDateFormat("mm");
      else
        sdf = new SimpleDateFormat("HH:mm");
    } else if (deltaT <= DAY_MILLIS) {
      sdf = new SimpleDateFormat("HH");
    } else if (deltaT <= WEEK_MILLIS) {
      if (small)
        sdf = new SimpleDateFormat("MM");
      else
        sdf = new SimpleDateFormat("dd.MM");
    } else if (deltaT <= MONTH_MILLIS) {
      if (small)
        sdf = new SimpleDateFormat("MM");
      else
        sdf = new SimpleDateFormat("dd.MM");
    } else if (deltaT <= YEAR_MILLIS) {
      sdf = new SimpleDateFormat("MMM");
    }
    return sdf;
  }

  /**
   * Adds ten percent by integer division: 1000 gives 1100, while 5 stays 5; empty or all-negative
   * data gives 0.
   */
  private static long getMaxValue(final long[][] data) {
    long maxValue = 0;
    for (final long[] aData : data)
      maxValue = Math.max(maxValue, getMax(aData));
    return maxValue + maxValue / 10; // +10 percent to maximum
  }

  private static long getMax(final long[] data) {
    long maxValue = 0;
    for (final long value : data) {
      if (value > maxValue)
        maxValue = value;
    }
    return maxValue;
  }

  /**
   * Counts how often the divisor can be divided by 1024 while it rounds above 1: a divisor of 1024
   * gives k, 1048576 gives M, and 1 or counts above 3 give no suffix.
   */
  private static String getValueExtension(final long maxValue) {
    double axisValueDivision = getAxisValueDivision(maxValue);
    int i = 0;
    while (Math.round(axisValueDivision) > 1) {
      axisValueDivision /= 1024.0;
      i++;
    }
    switch (i) {
    case 1:
      return "k";
    case 2:
      return "M";
    case 3:
      return "G";
    default:
      return "";
    }
  }

  /**
   * Small maxima below height / 10 get one line per unit. Otherwise, with height 200 and maxValue
   * 550: minimum gap 20, 2.75 per pixel, 55 per gap, length 2, start value 10 giving 3.64 pixels,
   * then 20 and 100, giving 36.36 pixels.
   */
  private static double getRasterSize(final long maxValue, final int height) {
    if (maxValue == 0)
      return height;

    if (maxValue < height / 10)
      return (double) height / maxValue;

    double minRasterSize;
    if (height > 140) {
      minRasterSize = 20;
    } else {
      minRasterSize = 10;
    }

    final double finalMaxValue = maxValue / StatisticImageProducer.getAxisValueDivision(maxValue);
    final double valuePerPixel = finalMaxValue / height;
    final double valuePerRaster = minRasterSize * valuePerPixel;
    final int vprLength = getLength(valuePerRaster);
    double nearestValue = Math.pow(10.0, vprLength - 1.0);
    double resultRaster = nearestValue / (finalMaxValue / height);
    int i = 0;
    // Candidate steps grow as 1, 2, 10, 20, 100 and so on, times a power of ten, stopping once the
    // gap is wide enough or before it would exceed the plot height.
    while (resultRaster < minRasterSize) {
      if (i % 2 == 0)
        nearestValue *= 2.0;
      else
        nearestValue *= 5.0;
      final double nextResultRaster = nearestValue / (finalMaxValue / height);
      if (nextResultRaster > height)
        break;
      resultRaster = nextResultRaster;
      i++;
    }
    return resultRaster;
  }

  /**
   * Counts decimal digits of the integer part, at least 1: 55 gives 2, 7.3 gives 1.
   */
  private static int getLength(final double value) {
    int length = 1;
    double tmp = value;
    while (true) {
      tmp = tmp / 10.0;
      if (tmp < 1)
        break;
      length++;
    }
    return length;
  }

  private static double getValueDeltaForVerticalAxis(final long maxValue, final int height, final double raster) {
    double delta;
    if (maxValue > 0) {
      final double convFactor = 1.0 / StatisticImageProducer.getAxisValueDivision(maxValue);
      // Value per grid step in scaled units; for maxValue 550, height 200 and raster 36.36 this is
      // 550 / 5.5 = 100.
      delta = maxValue / (height / raster) * convFactor;
    } else {
      delta = 0;
    }
    return delta;
  }

  /**
   * Returns a power of 1024 used to scale values: 2000 gives 1024, and 5000000 gives 1048576;
   * values up to 1024 give 1.
   */
  private static double getAxisValueDivision(final long maxValue) {
    double valueDiv = 1;
    double tmpValue = maxValue;
    if (maxValue > VALUE_DIVISION_BASE) {
      while (tmpValue / valueDiv > VALUE_DIVISION_BASE) {
        tmpValue /= valueDiv;
        valueDiv *= VALUE_DIVISION_BASE;
      }
    }
    return valueDiv;
  }

  /**
   * Pixel offset from the plot top: height 200, maxValue 1100 and value 550 give 100. A value
   * above maxValue yields a negative result and is set to height, a zero-length bar; 0 over a
   * maxValue of 0 is NaN, which Math.round turns into 0.
   */
  private static int getValue(final int height, final long maxValue, final long dataValue) {
    int val = height - (int) Math.round((double) dataValue * height / maxValue);
    if (val < 0)
      val = height;
    return val;
  }

}
