/*
 * Answers a polling request with an XML document holding either one lastMessage element or
 * noNewMessage. On first use the session's "lastMessage" attribute is seeded from the public
 * maintenance message. A request carrying "time" records that value as read and replies
 * noNewMessage. Without it, the message is returned only if it is newer than TIME_RANGE and its
 * timestamp differs from the recorded read time. init triggers WebAuthentication setup and only
 * logs a connection failure.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.communication.notification.MaintenanceMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet f&uuml;r den Empfang von Messages und Maintenance Messages
 */
public class MessageEventServlet extends FSServlet {

  /** Tolerated Time Range of Messages */
  private static final long TIME_RANGE = 360000;

  /**
   * Session key for a Long holding the millisecond timestamp the client sent back as read,
   * normally the value from a previous <time> element.
   */
  private static final String LAST_READ_MESSAGE_TIME = "lastReadMessageTime";

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    // initialize the WebAuthentication on server start
    try {
      // Failure is logged and not rethrown, so the servlet still starts when the server is
      // unreachable.
      WebAuthentication.getManagerProvider(servletConfig.getServletContext());
    }
    catch (IOError ioeDuringInitialize) {
      // logging when connection to server fails
      Logging.logError("Initialization of EventListining of WebAuthentication on server start failed. Could not connect to server: " + ioeDuringInitialize.getMessage(), ioeDuringInitialize,
              MessageEventServlet.class);
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    HttpSession session = request.getSession();
    Object lastMessageAttribute = session.getAttribute("lastMessage");
    response.setContentType("text/xml; charset=UTF-8");

    setNoCacheHeader(response);
    PrintWriter writer = response.getWriter();
    writer.print("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");

    // if no lastMessage in Session on first read
    if (lastMessageAttribute == null)
    {
      // If this returns null, setAttribute with null removes the attribute, so the lookup runs
      // again on the next request.
      lastMessageAttribute = getManager(SessionManager.class).getPublicMaintenanceMessage();
      session.setAttribute("lastMessage", lastMessageAttribute);
    }

    if (lastMessageAttribute != null)
    {
      Message lastMessage = (Message) lastMessageAttribute;
      if (request.getParameter("time") != null)
      {
        // A non-numeric "time" makes parseLong throw NumberFormatException.
        long lastReadMessageTime = Long.parseLong(request.getParameter("time"));
        session.setAttribute(LAST_READ_MESSAGE_TIME, lastReadMessageTime);
        writer.print("<noNewMessage/>");
      }
      else
      {
        // 0 stands for "nothing read yet".
        Long lastReadMessageTime = 0l;
        if (session.getAttribute(LAST_READ_MESSAGE_TIME) != null)
        {
          lastReadMessageTime = (Long) session.getAttribute(LAST_READ_MESSAGE_TIME);
        }

        // TIME_RANGE is 360000 ms, or six minutes. Example: a message stamped at t polled at
        // t+400000 fails the first test and yields noNewMessage. The Long is unboxed here, so the
        // comparison is numeric rather than by reference.
        if ((System.currentTimeMillis() - TIME_RANGE < lastMessage.getTimestamp().getTime()) // exceed timelimit?
                && (lastReadMessageTime != lastMessage.getTimestamp().getTime())) {      // user have read this msg already?
          String message = null;
          // Maintenance messages are localized with the request's resource bundle, while other
          // messages use their stored text.
          if (lastMessage instanceof MaintenanceMessage) {
            message = ((MaintenanceMessage) lastMessage)
                    .getLocalizedMessage(getResourceBundle(request));
          } else {
            message = lastMessage.getMessage();
          }

          writer.print("<lastMessage>");
          writer.print("<usr>");
          writer.print(XmlUtilities.normalizeText(lastMessage.getUser()));
          writer.print("</usr>");
          writer.print("<time>");
          writer.print(lastMessage.getTimestamp().getTime());
          writer.print("</time>");
          writer.print("<text>");
          writer.print(XmlUtilities.normalizeText(message));
          writer.print("</text>");
          writer.print("</lastMessage>");
        }
        else
        {
          writer.print("<noNewMessage/>");
        }
      }
    }
    else
    {
      writer.print("<noNewMessage/>");
    }

    writer.flush();
    // Closing the writer ends the response body.
    writer.close();
  }
}
