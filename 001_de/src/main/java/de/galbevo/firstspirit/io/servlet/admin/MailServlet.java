/*
 * Lets a project administrator mail or download the diagnostic data most recently stored in the
 * session: thread dumps, logs, configuration files, system information or status maps. Both
 * handlers read the session attributes "lastRequestedDataType" and "lastRequestedDataValue", so
 * these must be set before either handler runs. GET turns the data into attachment labels of the
 * form "name (size)", then either streams one of them as a file or renders the MailServlet
 * template with the labels and the default recipients. POST with a subject builds text/plain
 * attachments from the same data, puts server details in front of the user's comment, sends the
 * mail and renders the template with the result.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.VersionManager;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailServlet extends AdminServlet {

  private static final long serialVersionUID = -9193548299304382409L;

  /**
   * Template name and the keys under which doGet and doPost put values into the render context.
   */
  protected static final String MAILSERVLET_TEMPLATE         = "MailServlet";
  protected static final String DEFAULT_RECIPIENTS_CONTEXT   = "defaultRecipients";
  protected static final String ATTACHMENTS_CONTEXT          = "attachments";
  protected static final String ATTACHMENT_TYPE_CONTEXT      = "type";
  protected static final String MESSAGE_CONTEXT              = "message";
  protected static final String SUCCESS_CONTEXT              = "success";

  /**
   * Request parameter naming the attachment to download; its value must match a label built by
   * doGet exactly, size postfix included.
   */
  protected static final String DOWNLOAD_ATTACHMENT          = "download";

  /**
   * Splits the SYSTEM_MONITORING_MAIL_RECIPIENTS property on ';' without trimming, so "a@x; b@y"
   * yields "a@x" and " b@y". A trailing ';' adds no entry, and an empty property yields one empty
   * string. The property must be non-null.
   */
  private List<String> getDefaultRecipients() {
    List<String> result = new LinkedList<String>();
    String mailRecipients = getManager(ServerManager.class).getProperty("SYSTEM_MONITORING_MAIL_RECIPIENTS");
    String[] recipients = mailRecipients.split(";");
    result.addAll(Arrays.asList(recipients));
    return result;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (isProjectAdmin(req, res)) {
      initHtmlResponse(res);

      ExtendedResourceBundle bundle = getResourceBundle(req);

      Map<String, Object> context = new HashMap<String, Object>();
      PrintWriter out = res.getWriter();
      String name;
      String withSize;

      // The list keeps the labels in order for the template, and the map links each label to its
      // content for download lookup. A repeated label appears twice in the list but keeps only its
      // last content in the map.
      List<String> attachments = new ArrayList<String>();
      Map<String, String> attachmentNamesAndData = new HashMap<String, String>();

      // Selects the branch below; a null or unknown type leaves both collections empty, so the
      // page shows no attachments and any download request throws.
      String type = (String) req.getSession().getAttribute("lastRequestedDataType");

      if ("threadDumps".equals(type)) {
        // The stored value is a list of strings here, and each entry becomes ThreadDump<i>.txt,
        // counting from 0.
        List<String> threadDumpList = (List<String>) req.getSession().getAttribute("lastRequestedDataValue");
        for (int i = 0; i < threadDumpList.size(); i++) {
          String attName = "ThreadDump" + i + ".txt";
          String td = threadDumpList.get(i);
          withSize = getNameWithSize(attName, td);
          attachments.add(withSize);
          attachmentNamesAndData.put(withSize, td);
        }
      } else if ("serverLog".equals(type)) {
        name = "fs-server";
        // Log labels are built from the filters stored in the session; the two flags add the
        // project part and the schedule part. The log content is stored as a StringBuilder.
        withSize = getLogFileNameWithSize(req, name, false, false, StringBuilder.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, StringBuilder.class).toString());
      } else if ("projectLog".equals(type)) {
        name = "fs-project";
        withSize = getLogFileNameWithSize(req,name, true, false, StringBuilder.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, StringBuilder.class).toString());
      } else if ("scheduleLog".equals(type)) {
        name = "fs-schedule";
        withSize = getLogFileNameWithSize(req, name, true, true, StringBuilder.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, StringBuilder.class).toString());
      } else if ("serverConf".equals(type)) {
        String attName = "fs-server.conf";
        withSize = getNameWithSize(req, "fs-server.conf", String.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, String.class));
      } else if ("loggingConf".equals(type)) {
        String attName = "fs-logging.conf";
        withSize = getNameWithSize(req, "fs-logging.conf", String.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, String.class));
      } else if ("wrapperConf".equals(type)) {
        String attName = "fs-wrapper.conf";
        withSize = getNameWithSize(req, "fs-wrapper.conf", String.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, String.class));
      } else if ("systemConf".equals(type)) {
        String attName = "system.conf";
        withSize = getNameWithSize(req, "system.conf", String.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, String.class));
      } else if ("systemInformations".equals(type)) {
        String attName = "systemInformations.txt";
        withSize = getNameWithSize(req, "systemInformations.txt", String.class);
        attachments.add(withSize);
        attachmentNamesAndData.put(withSize, getSessionData(req, String.class));
      } else if ("statusInfo".equals(type)) {
        // Each status entry becomes its own attachment, with the key's toString as name and the
        // value's toString as content, in the map's iteration order.
        Map map = getSessionData(req, Map.class);
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry) iter.next();
          name = mapEntry.getKey().toString();
          String fileData = mapEntry.getValue().toString();
          withSize = getNameWithSize(name, fileData);
          attachments.add(withSize);
          attachmentNamesAndData.put(withSize, fileData);
        }
      }

      String paramDownloadAttachment = getParameter(req, DOWNLOAD_ATTACHMENT);
      boolean download = false;
      if(paramDownloadAttachment != null) {
        download = true;
        // An unknown label is rejected before any download header is set.
        if(!attachmentNamesAndData.containsKey(paramDownloadAttachment)) {
          throw new IllegalArgumentException("Requested Attachment '" + paramDownloadAttachment +"' does not exists!");
        }
        // The name is cut at the first " (", so a status entry whose own name contains " (" is cut
        // there as well.
        res.setContentType("application/x-download");
        // the file name is the attachment key without its " (size)" postfix
        res.setHeader("Content-Disposition", "attachment; filename=" + paramDownloadAttachment.substring(0, paramDownloadAttachment.indexOf(" (")));
        // println adds a line separator after the content.
        out.println(attachmentNamesAndData.get(paramDownloadAttachment));
      }

      // The page is rendered only when no download was written; message=false tells the template
      // to show the form rather than a send result.
      if(!download) {
        context.put(MESSAGE_CONTEXT, false);
        context.put(ATTACHMENT_TYPE_CONTEXT, type);
        context.put(DEFAULT_RECIPIENTS_CONTEXT, getDefaultRecipients());
        context.put(ATTACHMENTS_CONTEXT, attachments);
        render(out, MAILSERVLET_TEMPLATE, context, bundle, req);
      }
      out.flush();
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (!isProjectAdmin(req, res)) {
      return;
    }
    // A POST without a subject is handled as a page request, so a download parameter sent by POST
    // is served by doGet.
    if (getParameter(req, "subject") != null) {
      ExtendedResourceBundle bundle = getResourceBundle(req);
      Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(res);
      PrintWriter out = res.getWriter();
      MailManager mailService = getManager(MailManager.class);
      // An empty user address is passed to the mail manager as null rather than as an empty
      // string.
      String sender = getConnection(req).getUser().getEMail();
      if (sender.length() == 0) {
        sender = null;
      }

      String type = (String) req.getSession().getAttribute("lastRequestedDataType");

      // The recipient is looked up indirectly: re_type names another parameter that holds the
      // address, e.g. re_type=custom and custom=a@b gives a@b.
      String recipient = getParameter(req, getParameter(req, "re_type"));

      String subject = getParameter(req, "subject");

      List<Attachment> mailAttachments = new ArrayList<Attachment>();

      String message = getMessage(req);
      boolean mailSendSuccess = true;
      // Mirrors the branches of doGet, but the attachments take plain names without the size
      // postfix.
      if ("threadDumps".equals(type)) {
        List<String> threadDumpList = (List<String>) req.getSession().getAttribute("lastRequestedDataValue");
        for (int i = 0; i < threadDumpList.size(); i++) {
          mailAttachments.add(getAttachment(threadDumpList.get(i), "ThreadDump" + i + ".txt"));
        }
      } else if ("serverLog".equals(type)) {
        mailAttachments.add(getAttachment(req, getLogFileName(req, "fs-server", false, false), StringBuilder.class));
      } else if ("projectLog".equals(type)) {
        mailAttachments.add(getAttachment(req, getLogFileName(req,"fs-project", true, false), StringBuilder.class));
      } else if ("scheduleLog".equals(type)) {
        mailAttachments.add(getAttachment(req, getLogFileName(req,"fs-schedule", true, true), StringBuilder.class));
      } else if ("serverConf".equals(type)) {
        mailAttachments.add(getAttachment(req, "fs-server.conf", String.class));
      } else if ("loggingConf".equals(type)) {
        mailAttachments.add(getAttachment(req, "fs-logging.conf", String.class));
      } else if ("wrapperConf".equals(type)) {
        mailAttachments.add(getAttachment(req, "fs-wrapper.conf", String.class));
      } else if ("systemConf".equals(type)) {
        mailAttachments.add(getAttachment(req, "system.conf", String.class));
      } else if ("systemInformations".equals(type)) {
        mailAttachments.add(getAttachment(req, "systemInformations.txt", String.class));
      } else if ("statusInfo".equals(type)) {
        Map map = getSessionData(req, Map.class);
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry) iter.next();
          String name = mapEntry.getKey().toString();
          String fileData = mapEntry.getValue().toString();
          mailAttachments.add(getAttachment(fileData, name));
        }
      }
      // A RuntimeException or Error from sending is reported only through the success flag; the
      // result page is rendered either way.
      try {
        mailService.sendMail(sender, recipient, subject, message, true, mailAttachments.toArray(new Attachment[mailAttachments.size()]));
      } catch (RuntimeException e) {
        mailSendSuccess = false;
      } catch (Error e){
        mailSendSuccess = false;
      }
      context.put(MESSAGE_CONTEXT, true);
      context.put(SUCCESS_CONTEXT, mailSendSuccess);
      render(out, MAILSERVLET_TEMPLATE, context, bundle, req);
      out.flush();
    } else {
      doGet(req, res);
    }
  }

  /**
   * Appends the size postfix of the session data to the generated log file name.
   */
  private <T> String getLogFileNameWithSize(HttpServletRequest req, String prefix, boolean project, boolean schedule, Class<T> type){
    return getLogFileName(req, prefix, project, schedule) + getSizePostfix(req, type);
  }

  private <T> String getNameWithSize(HttpServletRequest req, String prefix, Class<T> type){
    return prefix + getSizePostfix(req, type);
  }

  private String getNameWithSize(String prefix, String data){
    return prefix + getSizePostfix(data);
  }

  /**
   * The size is measured on the toString of the session value, so it matches the content that
   * doGet later offers for download.
   */
  private <T> String getSizePostfix(HttpServletRequest req, Class<T> type){
    return getSizePostfix(getSessionData(req, type).toString());
  }

  private String getSizePostfix(String data){
    // Counts bytes in the platform default charset, so non-ASCII text gives a larger size than its
    // character count.
    return " (" +StringUtil.getHumanReadableSize(data.getBytes().length, StringUtil.SizeUnit.DYNAMIC, true) + ")";
  }

  /**
   * Example: prefix fs-schedule, project 42, schedule "Nightly Run" and task "Deploy" give
   * "fs-schedule_42_Nightly_Run_Deploy" plus the level and date postfix. The '-' separators become
   * '_' because getStringForFilename replaces them too.
   */
  private String getLogFileName(HttpServletRequest req, String prefix, boolean project, boolean schedule){
    StringBuilder logNameBuffer = new StringBuilder();

    logNameBuffer.append(prefix);
    if(project){
      // The attribute is unboxed, so it must be a non-null Long whenever a project log name is
      // built.
      long projectId = (Long)req.getSession().getAttribute("lastRequestedLogProjectId");
      logNameBuffer.append(getStringForFilename("-"+projectId));
      if(schedule){
        String scheduleName = (String)req.getSession().getAttribute("lastRequestedLogSchedule");
        String taskName = (String)req.getSession().getAttribute("lastRequestedLogScheduleTask");
        logNameBuffer.append(getStringForFilename("-"+scheduleName+"-"+taskName));
      }
    }

    Date logBegin = (Date)req.getSession().getAttribute("lastRequestedLogBegin");
    Date logEnd = (Date)req.getSession().getAttribute("lastRequestedLogEnd");
    LogLevel logLevel = (LogLevel)req.getSession().getAttribute("lastRequestedLogLevel");

    logNameBuffer.append(getLogAttachmentFileNamePostfix(logLevel, logBegin, logEnd));

    return logNameBuffer.toString();
  }

  /**
   * Class.cast returns null for a missing attribute and throws ClassCastException when the stored
   * value has another type.
   */
  private <T> T getSessionData(HttpServletRequest req, Class<T> type) {
    return type.cast(req.getSession().getAttribute("lastRequestedDataValue"));
  }

  private <T> Attachment getAttachment(HttpServletRequest req, String name, Class<T> type) {
    T data = getSessionData(req, type);
    return getAttachment(data.toString(), name);
  }

  private Attachment getAttachment(String data, String name) {
    // The content is encoded in the platform default charset, as in getSizePostfix.
    ByteArrayInputStream stringStream = new ByteArrayInputStream(data.getBytes());
    return new Attachment(name, "text/plain", stringStream);
  }

  /**
   * Builds the mail body as one "key: value" line per server detail, then a separator line, then
   * the user's comment.
   */
  private String getMessage(HttpServletRequest req) throws ServletException, IOException {
    StringBuilder buffer = new StringBuilder();
    buffer.append("Version: ").append(VersionManager.getFullVersion()).append("\n");
    buffer.append("license.USER: ");
    buffer.append(getManager(ServerManager.class).getLicenseUser()).append("\n");
    buffer.append("license.EXPDATE: ");
    buffer.append(getFormattedDate(getManager(ServerManager.class).getLicenseExpirationDate(), false)).append("\n");
    buffer.append("ServerRootPath: ");
    buffer.append(getManager(ServerManager.class).getProperty("cmsroot")).append("\n");
    buffer.append("java.home: ");
    buffer.append(getManager(ServerManager.class).getSystemProperty("java.home")).append("\n");
    buffer.append("java.version: ");
    buffer.append(getManager(ServerManager.class).getSystemProperty("java.version")).append("\n");
    buffer.append("ServerPort: ").append(req.getServerPort()).append("\n");
    // Parsing SOCKET_PORT throws NumberFormatException for a non-numeric value, and this happens
    // before any mail is sent.
    buffer.append("SocketPort: ").append(Integer.parseInt(getManager(ServerManager.class).getProperty("SOCKET_PORT"))).append("\n");
    buffer.append("Host: ").append(getConnection(req).getServerConnection().getServerAddress()).append("\n\n");
    buffer.append("-------------").append("\n\n");
    // StringBuilder appends "null" when no comment parameter was sent.
    buffer.append(getParameter(req, "comment"));

    return buffer.toString();
  }

  /**
   * With forFileName set, produces yyyyMMddHHmmss in the default time zone, with each field after
   * the year padded or cut to two digits. Otherwise it falls back to Date.toString.
   */
  public static String getFormattedDate(Date date, boolean forFileName) {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    StringBuilder resultDate = new StringBuilder();
    if (forFileName) {
      final NumberFormat numberFormat = NumberFormat.getInstance();
      numberFormat.setMinimumIntegerDigits(2);
      numberFormat.setMaximumIntegerDigits(2);
      resultDate.append(calendar.get(Calendar.YEAR));
      // Calendar.MONTH counts from zero, so month index 2 is written as "03".
      resultDate.append(numberFormat.format(calendar.get(Calendar.MONTH) + 1));
      resultDate.append(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));
      resultDate.append(numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY)));
      resultDate.append(numberFormat.format(calendar.get(Calendar.MINUTE)));
      resultDate.append(numberFormat.format(calendar.get(Calendar.SECOND)));
    } else {
      resultDate.append(date);
    }
    return resultDate.toString();
  }

  /**
   * Gives "_<level>_<begin>_<end>.log", using the level's toString and the compact timestamp form
   * of both dates.
   */
  private static String getLogAttachmentFileNamePostfix(LogLevel logLevel, Date logBegin, Date logEnd) {
    return "_" + logLevel + "_" + getFormattedDate(logBegin, true) + "_" + getFormattedDate(logEnd, true) + ".log";
  }

  /**
   * \W matches every character that is not a letter, digit or underscore, so "-Nightly Run"
   * becomes "_Nightly_Run".
   */
  private static String getStringForFilename(String value){
    return value.replaceAll("\\W","_");
  }
}
