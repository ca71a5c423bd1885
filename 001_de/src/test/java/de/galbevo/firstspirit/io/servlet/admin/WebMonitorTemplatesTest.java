package de.galbevo.firstspirit.io.servlet.admin;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.io.servlet.admin.util.SystemInfo;
import de.galbevo.firstspirit.parser.EvaluatorImpl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The web monitoring's page templates, read and printed as {@link AdminServlet#render} does
 * ({@link FileTemplateReader}, {@link EvaluatorImpl}) with the context its servlets fill.
 */
public class WebMonitorTemplatesTest {

  @Test
  public void everyTemplateParses() throws Exception {
    final File dir = new File(FileTemplateReader.class.getResource("InfoServletSystem.tpl").toURI()).getParentFile();
    final FileTemplateReader reader = new FileTemplateReader();
    int count = 0;
    for (final String name : dir.list()) {
      if (name.endsWith(".tpl")) {
        reader.read(name.substring(0, name.length() - 4));
        count++;
      }
    }
    assertTrue(String.valueOf(count), count > 90);
  }

  @Test
  public void pagesShowTheServletsValues() throws Exception {
    final SystemInfo info = new SystemInfo();
    info.setVersion("5.2.2401");
    info.setHttpPort(8123);
    info.setServerStartTime(new Date());
    final Map<String, Object> context = new HashMap<>();
    context.put(InfoServlet.SYSTEMINFO_CONTEXT, info);
    assertTrue(render("InfoServletSystem", context).matches("(?s).*5\\.2\\.2401.*8123.*"));

    context.put(TailLogServlet.LINESFULL_CONTEXT, Collections.singletonList("PAST LICENCE ERROR"));
    context.put(TailLogServlet.LEVELS_CONTEXT, Collections.singletonList("ERROR"));
    context.put(TailLogServlet.LOG_LINE_TIMES_CONTEXT, Collections.singletonList(new Date()));
    assertTrue(render("TailServerLogServletLastLines", context).matches("(?s)<tr>.*ERROR.*PAST LICENCE ERROR.*"));

    assertTrue(render(AdminServlet.NO_PERMISSION_TEMPLATE, context).contains("no permission"));
  }

  private static String render(final String template, final Map<String, Object> context) throws Exception {
    final EvaluatorImpl evaluator = new EvaluatorImpl(context);
    final StringWriter out = new StringWriter();
    final StringWriter errors = new StringWriter();
    evaluator.setOut(out);
    evaluator.setErrorOut(new PrintWriter(errors));
    new FileTemplateReader().read(template).print(evaluator);
    final LogLevel level = evaluator.getMaxLogLevelOccurred();
    assertTrue(errors.toString(), level == null || level.ordinal() < LogLevel.WARN.ordinal());
    return out.toString();
  }
}
