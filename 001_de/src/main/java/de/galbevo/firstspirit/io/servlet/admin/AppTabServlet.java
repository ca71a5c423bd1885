package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dieses Servlet dient der Anzeige der registrierten Application Tabs. Sollten
 * zu viele Slots belegt sein, koennen diese hier auch wieder freigegeben werden.
 */
public class AppTabServlet extends AdminServlet {

    private static final long serialVersionUID = 0L;

    private static final String RESET = "Reset";

    /**
     * Template-Name für die Anzeige der Application Tab.
     */
    protected static final String APPTAB_INFO_TEMPLATE = "AppTabServlet";

    /**
     * Template-Name für die Anzeige der Bestätigung bei der Slot-Freigabe.
     */
    protected static final String APPTAB_RESET_TEMPLATE = "AppTabServletReset";

    /**
     * Template-Name für die Anzeige der Bestätigung bei der Slot-Freigabe (bei Timeout).
     */
    protected static final String APPTAB_RESET_TIMEOUT_TEMPLATE = "AppTabServletResetTimeout";

    /**
     * Template-Name für die Anzeige der Bestätigung bei der Slot-Freigabe (bei Fehler).
     */
    protected static final String RESET_ERROR_TEMPLATE = "AppTabServletResetError";

    /**
     * Context-Parameter: Liste registrierter AppTabs.
     */
    protected static final String REGISTERED_APPTABS_CONTEXT = "registeredAppTabs";

    /**
     * Context-Parameter: Anzahl der Minuten bis zum Reset.
     */
    protected static final String RESET_TIMEOUT_MINUTES_CONTEXT = "timeoutMinutes";

    /**
     * Context-Parameter: Liste registrierter AppTab-URLs.
     */
    protected static final String REGISTERED_APP_URLS_CONTEXT = "registeredAppUrls";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Only project admins with an existing connection get a page. Otherwise nothing is
        // rendered.
        if (isProjectAdmin(req, res)) {
            final WebConnection connection = getConnection(req);
            if (connection != null) {
                // init
                initHtmlResponse(res);
                // The HTML response is initialised before getWriter, so the content type is
                // already set when the writer is created.
                final ExtendedResourceBundle bundle = getResourceBundle(req);
                final PrintWriter out = res.getWriter();

                final String use = getParameter(req, "use");
                final Map<String, Object> context = new HashMap<String, Object>();
                // Slots freigeben?
                if (use != null && RESET.equalsIgnoreCase(use) && isPostRequest(req)) {
                    try {
                        getManager(ClientApplicationManager.class).resetAppTabSlots();
                        // Erfolg
                        render(out, APPTAB_RESET_TEMPLATE, context, bundle, req);
                    } catch (IllegalStateException e) {
                        // Es gibt einen Timeout fuer das Resetten...
                        // Anzahl der Minuten bis zum Reset
                        context.put(RESET_TIMEOUT_MINUTES_CONTEXT, String.valueOf(3));
                        render(out, APPTAB_RESET_TIMEOUT_TEMPLATE, context, bundle, req);
                    } catch (Exception e) {
                        // Only toString, meaning class name and message, goes to the template
                        // under "stackTrace".
                        context.put("stackTrace", e.toString());
                        render(out, RESET_ERROR_TEMPLATE, context, bundle, req);
                    }
                } else {
                    try {
                        final ClientApplicationManager clientApplicationManager = getManager(ClientApplicationManager.class);
                        final Map<String,String> registeredAppTabs = clientApplicationManager.getRegisteredAppTabs();
                        final Map<String,List<String>> registeredAppUrls = clientApplicationManager.getRegisteredAppUrls();
                        // Alle Einträge von Urls als Einträge von AppTabs hinzufügen (falls diese nicht schon explizit drin sind)
                        for (String identifier : registeredAppUrls.keySet()) {
                            if (!registeredAppTabs.containsKey(identifier)) {
                                // This writes into the map returned by getRegisteredAppTabs.
                                registeredAppTabs.put(identifier, identifier);
                            }
                        }

                        context.put(REGISTERED_APPTABS_CONTEXT, registeredAppTabs);
                        context.put(REGISTERED_APP_URLS_CONTEXT, registeredAppUrls);

                        render(out, APPTAB_INFO_TEMPLATE, context, bundle, req);
                    } catch (Exception e) {
                        // On failure the error is only logged and nothing is rendered, so the page
                        // body stays empty.
                        Logging.logError("Error reading registered application tabs - " + e, e, getClass());
                    }
                }
            }
        }
    }

}
