package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for posting messages to all users or to a specific user session.
 * Note that this is a "one page-servlet", that means on GET the HTML-page
 * is delivered and a response is only provided for POST, that means when
 * dispatching a message.
 */
public class MessageServlet extends AdminServlet {
  /**
   * The serial version uid
   */
  private static final long serialVersionUID = -654228011832957145L;

  /**
   * The HTML template name
   */
  protected static final String MESSAGE_SERVLET_TEMPLATE = "MessageServlet";

  /**
   * The HTML template name for result
   */
  protected static final String MESSAGE_SERVLET_RESULT_TEMPLATE = "MessageServletResult";

  /**
   * The name of the template context 'exception'
   */
  protected static final String EXCEPTION_CONTEXT = "exception";


  /**
   * @see AdminServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // A POST without a message parameter behaves like a GET and shows the form.
    final String messageContent = this.getParameter(req, "message");
    if (messageContent != null) {
      // Message
      if (!isServerAdmin(req, res)) {
        return;
      }

      Map<String, Object> context = new HashMap<String, Object>();
      String param = getParameter(req, "sessionId");
      // Only userMessage=true together with a sessionId targets a single session. Every other
      // combination, such as userMessage=true without a sessionId, is broadcast to all users.
      if ("true".equals(getParameter(req, "userMessage")) && param != null) {
        // An invalid session id throws NumberFormatException, which is not caught here.
        long sessionId = Long.parseLong(param);
        final Long[] sessionList = new Long[]{
            sessionId
        };
        // get session id
        final long senderSessionID = getConnection(req).getSessionId();

        // and sender name
        final String senderUserName = getConnection(req).getUser().getLoginName();

        // compose and send
        final Message message = new Message(messageContent, sessionList,
            senderSessionID, senderUserName, new Date(System.currentTimeMillis()));
        try {
          this.getManager(MessageManager.class).postMessage(message);
          // A null exception tells the result template that posting succeeded.
          context.put(EXCEPTION_CONTEXT, null);
        }
        catch (Exception ex) {
          // The failure is shown on the result page instead of being thrown.
          context.put(EXCEPTION_CONTEXT, ex);
        }
      } else {
        initHtmlResponse(res);
        try {
          UserImpl loginUser = this.getConnection(req).getUser();
          final MessageManager comm = this.getManager(MessageManager.class);
          comm.postMessage(messageContent, loginUser.getLoginName());
          context.put(EXCEPTION_CONTEXT, null);
        } catch (Exception ex) {
          context.put(EXCEPTION_CONTEXT, ex);
        }
      }
      PrintWriter out = res.getWriter();
      this.render(out, MESSAGE_SERVLET_RESULT_TEMPLATE, context, getResourceBundle(req), req);
      out.flush();
    } else {
      doGet(req, res);
    }
  }

  /**
   * @see AdminServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (!isServerAdmin(req, res)) {
      return;
    }

    final WebConnection con = this.getConnection(req);
    if (con != null) {
      initHtmlResponse(res);
      PrintWriter out = res.getWriter();
      this.render(out, MESSAGE_SERVLET_TEMPLATE, getResourceBundle(req), req);
      out.flush();
    }
  }
}
