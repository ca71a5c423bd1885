/*
 * Serves the admin page for viewing and editing the server's wrapper configuration; both GET and
 * the saving POST render only after isServerAdmin returns true. GET shows one of two views: a list
 * of parsed properties, or an edit form with the raw conf text, plus the include and vendor
 * include contents when the conf contains their directive lines. POST joins the submitted conf,
 * the server's vendor include and the submitted include, and validates the joined text. Only if
 * validation passes does it store the include and then the main conf, and optionally restart the
 * server. A validation error re-renders the form with the submitted text and the message.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.WrapperConfValidator;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the wrapper configuration.
 */
public class WrapperServlet extends AdminServlet {

  private static final long serialVersionUID = 2996825584691949761L;

  /**
   * Type id under which the parsed property list is saved by saveLastRequestProperties on every
   * admin GET.
   */
  private static final String LREQ_TYPE_ID = "wrapperConf";

  /**
   * {@value}
   */
  static final String WRAPPER_TEMPLATE = "WrapperServlet";

  /**
   * {@value}
   */
  static final String WRAPPER_PROPERTIES_CONTEXT = "wrapperProperties";

  private static final String WRAPPER_INCLUDE_PROPERTIES_CONTEXT = "wrapperIncludeProperties";

  private static final String WRAPPER_INCLUDE_AVAILABLE = "wrapperIncludeAvailable";

  private static final String WRAPPER_VENDOR_INCLUDE_PROPERTIES_CONTEXT = "wrapperVendorIncludeProperties";

  private static final String WRAPPER_VENDOR_INCLUDE_AVAILABLE = "wrapperVendorIncludeAvailable";

  /**
   * {@value}
   */
  static final String LIST_MODE_CONTEXT = "listMode";

  private static final String RESULT_MESSAGE_CONTEXT = "resultMessage";

  private static final String SYNTAX_ERROR_CONTEXT = "syntaxError";

  private static final String RESTARTING_CONTEXT = "restarting";

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    if (isServerAdmin(req, res)) {
      final ExtendedResourceBundle bundle = getResourceBundle(req);
      final Map<String, Object> context = new HashMap<String, Object>();

      initHtmlResponse(res);
      final PrintWriter out = res.getWriter();

      final ServerManager serverManager = getManager(ServerManager.class);

      // Fetched in both views, because saveLastRequestProperties below always needs the parsed
      // list.
      final List<Pair<String, Object>> wrapperConfProperties = serverManager.getWrapperConfProperties();

      final String editMode = getParameter(req, "edit");
      // Any value of "edit", even an empty one, selects the edit view; the value itself is never
      // inspected.
      if (editMode != null) {

        // get wrapper conf
        final String wrapperConf = serverManager.getWrapperConf();
        // In the edit view this key holds raw text, while the list view stores a List of pairs
        // under the same key, so the template must check LIST_MODE_CONTEXT to know which it has.
        context.put(WRAPPER_PROPERTIES_CONTEXT, wrapperConf);

        // get wrapper conf include
        if (wrapperConf.contains("#include ../conf/fs-wrapper-j%JAVA_VERSION_IDENT%.include.conf")) {
          // The directive is matched as a plain substring anywhere in the conf, with
          // %JAVA_VERSION_IDENT% compared literally rather than expanded.
          final String wrapperConfInclude = serverManager.getWrapperConfInclude();
          context.put(WRAPPER_INCLUDE_PROPERTIES_CONTEXT, wrapperConfInclude);
          context.put(WRAPPER_INCLUDE_AVAILABLE, true);
        } else {
          context.put(WRAPPER_INCLUDE_AVAILABLE, false);
        }

        // get wrapper conf vendor include
        if (wrapperConf.contains("#include.required ../conf/fs-wrapper-vendor.conf")) {
          // Vendor properties are put into the context as parsed pairs; doPost never reads vendor
          // content from the request and instead rereads it from the server.
          final List<Pair<String, Object>> wrapperConfVendorProperties = serverManager.getWrapperConfVendorProperties();
          context.put(WRAPPER_VENDOR_INCLUDE_PROPERTIES_CONTEXT, wrapperConfVendorProperties);
          context.put(WRAPPER_VENDOR_INCLUDE_AVAILABLE, true);
        } else {
          context.put(WRAPPER_VENDOR_INCLUDE_AVAILABLE, false);
        }

        // Neither view shows a save result on GET; that flag is set only after a successful POST.
        context.put(LIST_MODE_CONTEXT, false);
        context.put(RESULT_MESSAGE_CONTEXT, false);
      } else {
        context.put(WRAPPER_PROPERTIES_CONTEXT, wrapperConfProperties);
        context.put(LIST_MODE_CONTEXT, true);
        context.put(RESULT_MESSAGE_CONTEXT, false);
      }

      saveLastRequestProperties(req, wrapperConfProperties, LREQ_TYPE_ID);

      render(out, WRAPPER_TEMPLATE, context, bundle, req);
      out.flush();
    }
  }

  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // Whether this parameter is present decides between saving and falling back to doGet; the
    // admin check happens only after this decision.
    final String wrapperConfStr = getParameter(req, WRAPPER_PROPERTIES_CONTEXT);

    if (wrapperConfStr != null) {
      if (isServerAdmin(req, res)) {
        final ExtendedResourceBundle bundle = getResourceBundle(req);
        final Map<String, Object> context = new HashMap<String, Object>();

        initHtmlResponse(res);
        final PrintWriter out = res.getWriter();

        // Line endings are normalized to LF so that the stored text and the concatenation below
        // use one line-end style.
        String confContent = StringUtil.replaceEOLWithLF(getParameter(req, WRAPPER_PROPERTIES_CONTEXT));
        final String confIncludeContent = StringUtil.replaceEOLWithLF(getParameter(req, WRAPPER_INCLUDE_PROPERTIES_CONTEXT));

        try {
          // If confContent is null, nothing is validated or written, but a restart request below
          // is still honored.
          if (confContent != null) {
            String allWrapperProperties = confContent;

            ServerManager serverManager = getManager(ServerManager.class);

            // get wrapper conf vendor include
            String vendorIncludeContent = StringUtil.replaceEOLWithLF(serverManager.getWrapperConfVendorInclude());
            // Vendor content is appended only for validation and is never written back. The parts
            // are joined with no separator: for example, "A=1\n" + "B=2\n" + "C=3\n" is validated
            // as three lines.
            if (confContent.contains("#include.required ../conf/fs-wrapper-vendor.conf") && vendorIncludeContent != null) {
              allWrapperProperties += vendorIncludeContent;
            }

            // if include part configuration is available
            if (confContent.contains("#include ../conf/fs-wrapper-j%JAVA_VERSION_IDENT%.include.conf")
                && confIncludeContent != null) {
              context.put(WRAPPER_INCLUDE_AVAILABLE, true);
              allWrapperProperties += confIncludeContent;
              // Validation runs before either write, so an invalid combination leaves both files
              // unchanged; the include is stored before the main conf.
              WrapperConfValidator.validate(allWrapperProperties);

              // set submitted wrapper.conf include
              serverManager.setWrapperConfInclude(confIncludeContent);
            } else {
              context.put(WRAPPER_INCLUDE_AVAILABLE, false);
              // Without the include directive, only the conf and the vendor content are validated,
              // and the submitted include text is not stored.
              WrapperConfValidator.validate(allWrapperProperties);
            }

            // set submitted wrapper.conf
            serverManager.setWrapperConf(confContent);

          }

          // This point is reached only after validation succeeded, and the restart runs only when
          // the value is exactly "1".
          final String restart = getParameter(req, "restart");
          if ("1".equals(restart)) {
            getConnection(req).getService(AdminService.class).restartServer();
            context.put(RESTARTING_CONTEXT, true);
          }

          // On success the submitted texts are echoed back into the edit view, together with the
          // result message and no syntax error.
          context.put(SYNTAX_ERROR_CONTEXT, null);
          context.put(WRAPPER_PROPERTIES_CONTEXT, confContent);
          context.put(WRAPPER_INCLUDE_PROPERTIES_CONTEXT, confIncludeContent);
          context.put(RESULT_MESSAGE_CONTEXT, true);
          context.put(LIST_MODE_CONTEXT, false);
        } catch (final WrapperConfValidator.WrapperConfNotValidException e) {
          // Only validation failures are caught here; nothing has been written, and the form is
          // re-rendered with the user's text so the edits are not lost.
          Logging.logError("wrapper conf invalid: " + e.getMessage(), WrapperServlet.class);

          context.put(SYNTAX_ERROR_CONTEXT, e.getMessage());
          context.put(WRAPPER_PROPERTIES_CONTEXT, confContent);
          context.put(WRAPPER_INCLUDE_PROPERTIES_CONTEXT, confIncludeContent);
          context.put(LIST_MODE_CONTEXT, false);
          context.put(RESULT_MESSAGE_CONTEXT, false);
        }

        render(out, WRAPPER_TEMPLATE, context, bundle, req);
        out.flush();
      }
    } else {
      // A POST without the conf parameter is handled exactly like a GET, including its admin
      // check.
      this.doGet(req, res);
    }
  }
}
