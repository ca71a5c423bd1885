/*
 * Writes one quickstart client-launch file per configured project into the web root below the
 * host's base directory, and lists those projects in config.js. The project names come from the
 * non-blank quickstart1 to quickstart4 server properties. The memory, server, connection and port
 * properties are read once and applied to every copy of the FIRSTspirit.jsp XML template, and each
 * edited copy is saved as quickstartN.jsp. Nothing is written when no quickstart property is set.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigWWW
{
  private static final String CONFIG_JS = "config.js";
  private static final String FIRSTSPIRIT_JSP = "FIRSTspirit.jsp";
  /**
   * These marker lines in config.js are kept, while the text between them is replaced on every
   * run.
   */
  private static final String QUICKSTART_BEGIN = "// Quickstart begin";
  private static final String QUICKSTART_END = "// Quickstart end";

  public static void configQuickstart(ManagerHost host)
  {
    String wwwPath = host.getBaseDir().getAbsolutePath() + File.separator + "web" + File.separator + "fs5root";
    String jsFileName = wwwPath + File.separator + CONFIG_JS;
    String jsFile = FileUtilities.fileToString(new File(jsFileName));

    // Projects are numbered by their position in this list, not by property name: if only
    // quickstart2 and quickstart4 are set, they become quickstart1 and quickstart2.
    List<String> quickstarts = new ArrayList<String>();
    ServerManager serverManager = host.getManager(ServerManager.class);
    if (serverManager.getProperty("quickstart1").trim().length() > 0)
    {
      quickstarts.add(serverManager.getProperty("quickstart1"));
    }
    if (serverManager.getProperty("quickstart2").trim().length() > 0)
    {
      quickstarts.add(serverManager.getProperty("quickstart2"));
    }
    if (serverManager.getProperty("quickstart3").trim().length() > 0)
    {
      quickstarts.add(serverManager.getProperty("quickstart3"));
    }
    if (serverManager.getProperty("quickstart4").trim().length() > 0)
    {
      quickstarts.add(serverManager.getProperty("quickstart4"));
    }

    if (quickstarts.size() > 0)
    {
      String quickstartSt = "";

      // -1 means no override, and a blank or non-numeric memory value keeps it; only a positive
      // value is written, e.g. "512" gives max-heap-size "512m".
      long clientMem = -1;
      if (serverManager.getProperty("memory").trim().length() > 0)
      {
        try
        {
          clientMem = Long.parseLong(serverManager.getProperty("memory"));
        }
        catch(Exception ex)
        { /* Ignore wrong format. */
        }
      }
      String clientHost = serverManager.getProperty("server");
      String clientMode = serverManager.getProperty("connection");
      // Same -1 rule as clientMem: the port is written into the template only when it parses to a
      // positive number.
      long clientPort = -1;
      if (serverManager.getProperty("port").trim().length() > 0)
      {
        try
        {
          clientPort = Long.parseLong(serverManager.getProperty("port"));
        }
        catch(Exception ex)
        { /* Ignore wrong format. */
        }
      }

      for (int i = 0; i < quickstarts.size(); i++)
      {
        String projectDesc = quickstarts.get(i);

        // Builds a comma-separated JavaScript list of name/file pairs: for projects A and B it
        // yields a tab, 'A', 'quickstart1.jnlp', then a comma, newline, tab and 'B',
        // 'quickstart2.jnlp'. Each entry is added before the file work below, so it stays even if
        // writing that file fails.
        if (i > 0)
        {
          quickstartSt += ",\n\t";
        }
        else
        {
          quickstartSt += "\t";
        }
        quickstartSt += "'" + projectDesc + "', 'quickstart" + (i + 1) + ".jnlp'";

        File jnlpFile = new File(wwwPath + File.separator + FIRSTSPIRIT_JSP);
        try
        {
          // The template is parsed afresh for each project, so the title suffix and project
          // property of one project never carry into the next file.
          Document jnlpDoc = XmlUtilities.parse(jnlpFile);
          Element jnlpElem = jnlpDoc.getDocumentElement();
          // Set jnlp-file name
          jnlpElem.setAttribute("href", "quickstart" + (i + 1) + ".jnlp");

          // Set client memory and connection properties
          NodeList nl = jnlpElem.getElementsByTagName("resources");
          Element resourceElem = (Element) nl.item(0);
          nl = resourceElem.getChildNodes();
          for (int j = 0; j < nl.getLength(); j++)
          {
            if (nl.item(j).getNodeType() == Node.ELEMENT_NODE)
            {
              Element elem = (Element) nl.item(j);

              // Only direct element children of the first resources element are inspected; a blank
              // mode or host, or a non-positive memory or port, leaves the template value in
              // place.
              if ("j2se".equals(elem.getTagName()))
              {
                if (clientMem > 0)
                {
                  elem.setAttribute("max-heap-size", clientMem + "m");
                }
              }
              else if ("property".equals(elem.getTagName()))
              {
                String name = elem.getAttribute("name");
                if ("mode".equals(name))
                {
                  if (clientMode.length() > 0)
                  {
                    elem.setAttribute("value", clientMode);
                  }
                }
                else if ("host".equals(name))
                {
                  if (clientHost.length() > 0)
                  {
                    elem.setAttribute("value", clientHost);
                  }
                }
                else if ("port".equals(name))
                {
                  if (clientPort > 0)
                  {
                    elem.setAttribute("value", Long.toString(clientPort));
                  }
                }
                else if ("project".equals(name))
                {
                  // Any project property already in the template is dropped, and after the loop
                  // one new property holding this project's name is appended.
                  elem.getParentNode().removeChild(elem);
                }
              }
            }
          }
          Element projectElem = jnlpDoc.createElement("property");
          projectElem.setAttribute("name", "project");
          projectElem.setAttribute("value", projectDesc);
          resourceElem.appendChild(projectElem);

          // Set description
          nl = jnlpElem.getElementsByTagName("information");
          Element infoElem = (Element) nl.item(0);
          nl = infoElem.getChildNodes();
          for (int j = 0; j < nl.getLength(); j++)
          {
            if (nl.item(j).getNodeType() == Node.ELEMENT_NODE)
            {
              Element elem = (Element) nl.item(j);

              // Appends the project to the title's first child text, e.g. a title Client becomes
              // Client - A.
              if ("title".equals(elem.getTagName()))
              {
                String desc = elem.getFirstChild().getNodeValue();
                desc += " - " + projectDesc;
                elem.getFirstChild().setNodeValue(desc);
              }
            }
          }

          FileUtilities.saveStringToFile(wwwPath + File.separator + "quickstart" + (i + 1) + ".jsp", XmlUtilities.getXML(jnlpDoc.getDocumentElement(), false, false));
        }
        catch(Exception ex)
        {
          // A failure for one project is only logged, and the remaining projects are still
          // processed.
          Logging.logError("Error parsing jnlp-file!", ex, ConfigWWW.class);
        }
      }

      if (jsFile.indexOf(QUICKSTART_BEGIN) != -1)
      {
        // Keeps everything up to and including the begin marker and everything from the end marker
        // on, so earlier entries between the markers are discarded.
        String jsPart1 = jsFile.substring(0, jsFile.indexOf(QUICKSTART_BEGIN) + QUICKSTART_BEGIN.length());
        String jsPart2 = jsFile.substring(jsFile.indexOf(QUICKSTART_END));
        jsFile = jsPart1 + "\n\r" + quickstartSt + "\n\r" + jsPart2;

        FileUtilities.saveStringToFile(jsFileName, jsFile);
      }
    }
  }
}
