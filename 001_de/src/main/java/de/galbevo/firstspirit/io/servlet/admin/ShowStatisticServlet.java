/*
 * Renders server statistics as PNG diagrams for project administrators. At init the servlet builds
 * an MBeanPropertyLogger whose ServerManager is fetched lazily, registers MBean properties from
 * init parameters and stores the logger in the servlet context, where generateOutput later looks
 * it up. Each GET resolves a time window from request parameters and session attributes,
 * optionally shifts it by zoom or scroll, then serves a cached image or asks
 * StatisticImageProducer for a new one. The nested DataProvider classes, chosen by the "data"
 * parameter through a static map, tell the image producer which series to fetch and which to draw.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.statistic.MBeanPropertyLogger;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to create graphical representation of FirstSpirit statistics.
 */
public class ShowStatisticServlet extends AdminServlet {

  private static final long serialVersionUID = -5273830509923698034L;

  /**
   * Logging calls pass this class as their logger key.
   */
  private final static Class<?> LOGGER = ShowStatisticServlet.class;

  /**
   * One hour as milliseconds.
   */
  public final static long HOUR_MILLIS = 60 * 60 * 1000;
  /**
   * One day as milliseconds.
   */
  public final static long DAY_MILLIS = 24 * 60 * 60 * 1000;
  /**
   * One week as milliseconds.
   */
  public final static long WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;

  /**
   * One month as milliseconds.
   */
  public final static long MONTH_MILLIS = 31L * 24 * 60 * 60 * 1000;

  /**
   * One year as milliseconds.
   */
  public final static long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;

  /**
   * Height of diagram, in pixels.
   */
  public final static int HEIGHT = 300;

  /**
   * Width of diagram, in pixels.
   */
  public final static int WIDTH = 600;

  /**
   * Height of small diagram, in pixels.
   */
  public final static int HEIGHT_SMALL = 140;

  /**
   * Width of small diagram, in pixels.
   */
  public final static int WIDTH_SMALL = 280;

  /**
   * Top margin of the diagram.
   */
  public final static int TOP_BORDER = 30;

  /**
   * Left margin of the diagram.
   */
  public final static int LEFT_BORDER = 40;

  /**
   * Bottom margin of the diagram.
   */
  public final static int BOTTOM_BORDER = 20;

  /**
   * Right margin of the diagram.
   */
  public final static int RIGHT_BORDER = 10;

  /**
   * Size of the vertical raster.
   */
  public final static int Y_RASTER_SIZE = 20;

  /**
   * Show hour.
   */
  public final static int HOUR = 1;

  /**
   * Show day.
   */
  public final static int DAY = 2;

  /**
   * Show week.
   */
  public final static int WEEK = 3;

  /**
   * Show month.
   */
  public final static int MONTH = 4;

  /**
   * Show year.
   */
  public final static int YEAR = 5;

  /**
   * Usual output (png).
   */
  public final static int NORMAL = 1;

  /**
   * Output without margins.
   */
  public final static int LEAN = 2;

  /**
   * Session attribute names under which doGet records the window of the last generated image; they
   * are set only when an image is produced, not on a cache hit.
   */
  public static final String LAST_IMAGE_TIME_START = "lastImageTimeStart";
  public static final String LAST_IMAGE_TIME_STOP = "lastImageTimeStop";

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    ServletContext servletContext = servletConfig.getServletContext();
    // The logger is created without a server connection; its generator obtains the ServerManager
    // only when invoked.
    MBeanPropertyLogger mbeanPropertyLogger = initMBeanPropertyLogger();
    configureAndSaveMBeanPropertyLogger(servletContext, mbeanPropertyLogger);
  }

  /**
   * Each init parameter whose value contains ";" is split and registered under the parameter name,
   * so a value "A;B" registers (name, "A", "B"); values without ";" are ignored and parts after
   * the second are dropped.
   */
  private void configureAndSaveMBeanPropertyLogger(ServletContext servletContext, MBeanPropertyLogger mbeanPropertyLogger) {
    try {
      Enumeration<?> enumeration = getServletConfig().getInitParameterNames();
      while (enumeration.hasMoreElements()) {
        String parameterName = (String) enumeration.nextElement();
        String initParameterValue = getServletConfig().getInitParameter(parameterName);
        // A value ending in ";" such as "A;" splits to one element, so reading mbeanData[1]
        // throws; the catch below then ends the loop and later parameters are not registered.
        if (initParameterValue.contains(";")) {
          String[] mbeanData = initParameterValue.split(";");
          mbeanPropertyLogger.registerMBeanProperty(parameterName, mbeanData[0], mbeanData[1]);
        }
      }

    } catch (Exception e) {
      Logging.logError("could not configure MBeanPropertyLogger", e, LOGGER);
    }
    // Stored even when configuration failed, under the class-name key that getMBeanPropertyLogger
    // reads, so every request through this ServletContext uses this one logger.
    servletContext.setAttribute(MBeanPropertyLogger.class.getName(), mbeanPropertyLogger);
  }

  /**
   * Returns an unregistered logger; callers must register properties and store it themselves, as
   * init and getMBeanPropertyLogger do.
   */
  MBeanPropertyLogger initMBeanPropertyLogger() {
    Generator<ServerManager> generator = new Generator<ServerManager>() {
      @Override
      public ServerManager invoke() {
        try {
          // Resolved on each invocation, so the manager provider is looked up anew every time the
          // logger asks for a ServerManager.
          ServletContext servletContext = ShowStatisticServlet.this.getServletContext();
          ManagerProvider managerProvider = WebAuthentication.getManagerProvider(servletContext);
          return managerProvider.getManager(ServerManager.class);
        } catch (Exception e) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("MBean property logging: " +
                "Could not get ServerManager. " +
                "No connection to FirstSpirit server - "
                + e, e, LOGGER);
          }
          // Null signals that no ServerManager could be obtained; the failure is logged only when
          // debug logging is enabled.
          return null;
        }
      }
    };
    return new MBeanPropertyLogger(generator);
  }

  private MBeanPropertyLogger getMBeanPropertyLogger() {
    // Fallback for a context without the attribute; the recreated logger is configured from the
    // same init parameters and stored again.
    MBeanPropertyLogger logger = (MBeanPropertyLogger) getServletContext().getAttribute(MBeanPropertyLogger.class.getName());
    if (logger == null) {
      Logging.logError("could not find MBeanPropertyLogger, try to recreate...", LOGGER);
      logger = initMBeanPropertyLogger();
      configureAndSaveMBeanPropertyLogger(getServletContext(), logger);
    }

    return logger;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Requests failing the admin check get no image from this method.
    if (isProjectAdmin(req, res)) {


      // checking the cache age, removing old entries
      synchronized (_cache) {
        // Iterating a synchronized map requires holding its lock, hence the block; entries older
        // than 30 minutes (1,800,000 ms) are dropped on every admin request, so the cache only
        // holds keys used within that span.
        long limit = System.currentTimeMillis() - (1000 * 60 * 30);
        Iterator<Map.Entry<String, CacheEntry>> it = _cache.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, CacheEntry> entry = it.next();
          if (entry.getValue().time < limit) {
            it.remove();
          }
        }
      }

      setNoCacheHeader(res);

      final String data = getParameter(req, "data");
      final String time = getParameter(req, "time");
      final String xSt = getParameter(req, "x");
      final String useCache = getParameter(req, "useCache");
      final String display = getParameter(req, "display");
      String size = getParameter(req, "size");
      final HttpSession session = req.getSession();
      // Any value of "lean", even an empty one, switches to LEAN mode; only its presence is
      // checked.
      String outputModeSt = getParameter(req, "lean");

      int outputMode = NORMAL;
      if (outputModeSt != null) {
        outputMode = LEAN;
      }


      // An unknown or missing "data" key yields null here, which is passed on unchanged.
      final DataProvider dataProvider = _key2provider.get(data);
      String beanName = getParameter(req, "beanName");

      long start;
      // The default window is the last day ending now.
      long stop = System.currentTimeMillis();
      start = stop - DAY_MILLIS;
      // Without "time" the window saved in the session by an earlier NORMAL request is reused,
      // which lets zoom and scroll requests build on the previous view; if either attribute is
      // missing the last-day default stays.
      if (time == null) {
        final Long begin = (Long) session.getAttribute("begin");
        final Long end = (Long) session.getAttribute("end");
        if (begin != null && end != null) {
          start = begin;
          stop = end;
        }
      } else {
        // Matching ignores case; an unrecognised period keeps the last-day default.
        if ("hour".equalsIgnoreCase(time)) {
          start = stop - HOUR_MILLIS;
        } else if ("day".equalsIgnoreCase(time)) {
          start = stop - DAY_MILLIS;
        } else if ("week".equalsIgnoreCase(time)) {
          start = stop - WEEK_MILLIS;
        } else if ("month".equalsIgnoreCase(time)) {
          start = stop - MONTH_MILLIS;
        } else if ("year".equalsIgnoreCase(time)) {
          start = stop - YEAR_MILLIS;
        }

      }

      //set size
      int width = WIDTH;
      int height = HEIGHT;
      // Any size other than "small" (case ignored) is normalised to "big", so missing and unknown
      // sizes share one cache key.
      if (size != null && "small".equalsIgnoreCase(size)) {
        width = WIDTH_SMALL;
        height = HEIGHT_SMALL;
      } else {
        size = "big";
      }

      // Zoom and scroll apply to the window chosen above, whether it came from the period name or
      // from the session.
      if (display != null) {
        final long[] timeScale;
        int x = -1;
        if (xSt != null) {
          try {
            // A non-numeric x leaves -1, which zoomTimePeriod treats as outside the diagram and so
            // keeps the current window's center.
            x = Integer.parseInt(xSt);
          } catch (NumberFormatException e) {
            // keep default position
          }
        }
        if ("zoomIn".equalsIgnoreCase(display)) {
          timeScale = zoomTimePeriod(x, start, stop, width, height, true);
        } else if ("zoomOut".equalsIgnoreCase(display)) {
          timeScale = zoomTimePeriod(x, start, stop, width, height, false);
        } else if ("scrollLeft".equalsIgnoreCase(display)) {
          timeScale = scrollTimePeriod(start, stop, true);
        } else if ("scrollRight".equalsIgnoreCase(display)) {
          timeScale = scrollTimePeriod(start, stop, false);
        } else {
          // Unknown display values leave the window unchanged.
          timeScale = new long[]{start, stop};
        }
        start = timeScale[0];
        stop = timeScale[1];
      }

      // Without "time" hashkey stays null, so such requests are never served from or stored in the
      // cache.
      String hashkey = null;
      if (time != null) {
        // The key is the data name, period name, size and bean name, e.g. "memory" + "day" + "big"
        // + "|" + null = "memorydaybig|null". A cached image therefore stands for the named period
        // ending at the time it was made, whatever zoom or scroll was applied since.
        hashkey = data + time + size + "|" + beanName; // not using start, stop here!
      }

      String contentType = "";
      byte[] picture = null;
      // With "useCache" and "time" both present the session window is not updated, even on a cache
      // miss.
      if (useCache != null && hashkey != null) {
        final CacheEntry cacheEntry = _cache.get(hashkey);

        if (cacheEntry != null) {
          final long age = System.currentTimeMillis() - cacheEntry.time;
          if (age > 1000 * 60 * 30) {
            // An expired entry is removed and picture stays null, so a new image is generated
            // below and cached again.
            _cache.remove(hashkey);
          } else {
            picture = cacheEntry.data;
            contentType = cacheEntry.contentType;
          }
        }
      } else {
        // Only NORMAL output records the window, so LEAN requests do not change what later
        // requests without "time" reuse.
        if (outputMode == NORMAL) {
          session.setAttribute("begin", start);
          session.setAttribute("end", stop);
          session.setAttribute("data", data);
        }
      }

      if (picture == null) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        req.getSession().setAttribute(LAST_IMAGE_TIME_START, start);
        req.getSession().setAttribute(LAST_IMAGE_TIME_STOP, stop);
        contentType = generateOutput(dataProvider, beanName, start, stop, bout, width, height, outputMode);
        // generateOutput has closed bout, but closing a ByteArrayOutputStream has no effect, so
        // its bytes remain readable.
        picture = bout.toByteArray();
        if (useCache != null && hashkey != null) {
          _cache.put(hashkey, new CacheEntry(picture, contentType));
        }
      }

      res.setContentType(contentType);
      res.getOutputStream().write(picture);
    }
  }

  /**
   * Scrolls the time scale by an amount of 90% of the selected time period.
   *
   * @return timeScale twoLongs[start,stop]
   */
  protected long[] scrollTimePeriod(long start, long stop, boolean scrollLeft)
      throws ServletException {
    long[] result = new long[2];
    // Shifts by 90% of the window, rounded to whole milliseconds, keeping 10% of the old view on
    // screen and the width unchanged; a one-day window of 86,400,000 ms moves by 77,760,000 ms.
    long timeToScroll = Math.round((stop - start) * 0.9);
    if (scrollLeft) {
      result[0] = start - timeToScroll;
      result[1] = stop - timeToScroll;
    } else {
      result[0] = start + timeToScroll;
      result[1] = stop + timeToScroll;
    }

    return result;
  }

  /**
   * Zooms the diagram by one time period.
   *
   * @param x      x-Position of scrolling (mark 'x' box)
   * @param start  start time in millisconds
   * @param stop   stop time in millisecond
   * @param height height in pixels
   * @param width  width in pixels
   * @return timeScale twolongs[start,stop]
   */
  protected long[] zoomTimePeriod(int x, long start, long stop, int width, int height, boolean zoomIn)
      throws ServletException {
    long[] result = new long[2];
    long deltaT = stop - start;
    long newDeltaT = DAY_MILLIS;

    // Zooming in picks the next smaller named period, but not below an hour; zooming out picks the
    // next larger one, but not above a year. A window longer than a year matches no branch and
    // gets the one-day default in either direction.
    if (zoomIn) {
      if (deltaT <= HOUR_MILLIS) // already minimal zoom
      {
        newDeltaT = HOUR_MILLIS;
      } else if (deltaT <= DAY_MILLIS) {
        newDeltaT = HOUR_MILLIS;
      } else if (deltaT <= WEEK_MILLIS) {
        newDeltaT = DAY_MILLIS;
      } else if (deltaT <= MONTH_MILLIS) {
        newDeltaT = WEEK_MILLIS;
      } else if (deltaT <= YEAR_MILLIS) {
        newDeltaT = MONTH_MILLIS;
      }
    } else // zoomOut
    {
      if (deltaT <= HOUR_MILLIS) {
        newDeltaT = DAY_MILLIS;
      } else if (deltaT <= DAY_MILLIS) {
        newDeltaT = WEEK_MILLIS;
      } else if (deltaT <= WEEK_MILLIS) {
        newDeltaT = MONTH_MILLIS;
      } else if (deltaT <= MONTH_MILLIS) {
        newDeltaT = YEAR_MILLIS;
      } else if (deltaT <= YEAR_MILLIS) // already max zoom
      {
        newDeltaT = YEAR_MILLIS;
      }
    }

    // center of new time period
    long date = stop - deltaT / 2;
    // x is a pixel position; only positions inside the plotting area, from LEFT_BORDER to
    // LEFT_BORDER + width, move the center, otherwise the middle of the current window is used.
    // For a one-day window with x = 340 and width 600, date = start + round(86,400,000 * 300 /
    // 600) = start + 43,200,000, the middle; zooming in then yields date ± 1,800,000 ms.
    if (x >= LEFT_BORDER && x <= (width + LEFT_BORDER)) {
      date = start + Math.round((double) deltaT * (x - LEFT_BORDER) / width);
    }

    // The new window is centered on date, so it can extend past the current time.
    result[0] = date - newDeltaT / 2;
    result[1] = date + newDeltaT / 2;

    return result;
  }

  /**
   * Generates the output.
   */
  protected String generateOutput(DataProvider dataProvider, String bean, long start, long stop, OutputStream out, int width, int height, int outputMode)
      throws IOException, ServletException {
    try {
      // Looked up on every call, recreating the logger if the context attribute is gone.
      final MBeanPropertyLogger mbeanPropertyLogger = getMBeanPropertyLogger();
      // bean may be null when the request carries no beanName.
      final byte[] img = StatisticImageProducer.getImage(
          dataProvider,
          getManagerProvider(),
          mbeanPropertyLogger,
          bean,
          start,
          stop,
          width,
          height);
      // The stream is closed here, so callers must not write to it afterwards.
      out.write(img);
      out.flush();
      out.close();
      return "image/png";
    } catch (RuntimeException ex) {
      throw new ServletException(ex.getMessage(), ex);
    } catch (CMSException e) {
      throw new ServletException(e.getMessage(), e);
    }
  }

  /**
   * One cache per servlet instance, keyed by the string built in doGet; synchronized wrapping
   * covers single get, put and remove calls, while the purge locks the map explicitly for
   * iteration.
   */
  private final Map<String, CacheEntry> _cache = Collections.synchronizedMap(new HashMap<String, CacheEntry>());
  /**
   * Filled once in the static block and only read afterwards; its keys are the accepted values of
   * the "data" request parameter.
   */
  private static final Map<String, DataProvider> _key2provider = new HashMap<String, DataProvider>();

  static {
    _key2provider.put("memory", new DataProviderMemory());
    _key2provider.put("user", new DataProviderUser());
    _key2provider.put("session", new DataProviderSession());
    _key2provider.put("project", new DataProviderProject());
    _key2provider.put("memorypool", new DataProviderMemoryPool());
    _key2provider.put("mbean", new DataProviderMBeanProperty());
  }

  /**
   * Holds one rendered image with its content type; time is stamped at construction and drives the
   * 30-minute expiry.
   */
  private static final class CacheEntry {
    private final long time;
    private final byte[] data;
    private final String contentType;

    private CacheEntry(final byte[] pic, final String type) {
      this.contentType = type;
      time = System.currentTimeMillis();
      data = pic;

    }
  }

  /**
   * showData returns one flag per series the provider delivers, telling which series are drawn.
   */
  public abstract static class DataProvider {
    public abstract boolean[] showData();
  }

  /**
   * The four interfaces differ in whether one or several series are returned and whether values
   * come through the manager provider or from a named MBean property via the logger.
   */
  public interface SingleDataProvider {
    long[] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException;
  }

  public interface SingleNamedDataProvider {
    long[] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final String beanName, final long startTime, final long endTime, final int samplingWidth) throws CMSException;
  }

  public interface MultipleDataProvider {
    public long[][] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException;
  }

  public interface MultipleNamedDataProvider {
    public long[][] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final String beanName, final long startTime, final long endTime, final int samplingWidth) throws CMSException;
  }

  public static class DataProviderMemory extends DataProvider implements MultipleDataProvider {
    public long[][] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      // Requests three series from ServerStatisticLogger by index, in the given order; all three
      // are shown.
      return managerProvider.getManager(ServerStatisticLogger.class).getStats(startTime, endTime, samplingWidth, new int[]{3, 2, 4});
    }

    public boolean[] showData() {
      return new boolean[]{true, true, true};
    }
  }

  public static class DataProviderProject extends DataProvider implements SingleDataProvider {
    public long[] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      // A single series: the first row of a one-index statistics request.
      return managerProvider.getManager(ServerStatisticLogger.class).getStats(startTime, endTime, samplingWidth, new int[]{11})[0];
    }

    public boolean[] showData() {
      return new boolean[]{true};
    }
  }

  public static class DataProviderUser extends DataProvider implements SingleDataProvider {
    public long[] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      return managerProvider.getManager(ServerStatisticLogger.class).getStats(startTime, endTime, samplingWidth, new int[]{10})[0];
    }

    public boolean[] showData() {
      return new boolean[]{true};
    }
  }

  public static class DataProviderSession extends DataProvider implements MultipleDataProvider {
    public long[][] getValues(final MBeanPropertyLogger mbeanPropertyLogger, final ManagerProvider managerProvider, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      return managerProvider.getManager(ServerStatisticLogger.class).getStats(startTime, endTime, samplingWidth, new int[]{8, 7, 9});
    }

    public boolean[] showData() {
      return new boolean[]{true, true, true};
    }
  }

  public static class DataProviderMemoryPool extends DataProvider implements MultipleNamedDataProvider {
    public long[][] getValues(MBeanPropertyLogger mbeanPropertyLogger, final String beanName, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      // Two series read from the logger under beanName with ",used" and ",max" appended; showData
      // draws only the first.
      long[][] data = new long[2][];
      data[0] = mbeanPropertyLogger.getMBeanPropertyValues(beanName + ",used", startTime, endTime, samplingWidth);
      data[1] = mbeanPropertyLogger.getMBeanPropertyValues(beanName + ",max", startTime, endTime, samplingWidth);
      return data;
    }

    public boolean[] showData() {
      return new boolean[]{true, false};
    }
  }

  public static class DataProviderMBeanProperty extends DataProvider implements SingleNamedDataProvider {
    public long[] getValues(MBeanPropertyLogger mbeanPropertyLogger, final String beanName, final long startTime, final long endTime, final int samplingWidth) throws CMSException {
      // Reads the property registered under beanName, which init registers from parameters of the
      // form name=value;value.
      return mbeanPropertyLogger.getMBeanPropertyValues(beanName, startTime, endTime, samplingWidth);
    }

    public boolean[] showData() {
      return new boolean[]{true};
    }
  }

}
