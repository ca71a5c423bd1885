/*
 * Renders the cluster nodes reported by the ClusterManager for server administrators, or writes a
 * plain notice when the license lacks the clustering feature.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet prints a list of all cluster nodes.
 */
public class ClusteringServlet extends AdminServlet {
    private static final long serialVersionUID = 0L;

    private static final String CLUSTERING_LIST = "clusterList";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Nothing is written by this method when isServerAdmin returns false.
        if (isServerAdmin(req, res)) {
            if (this.getManager(LicenseManager.class).isFeatureLicensed("clustering")) {
                this.initHtmlResponse(res);

                Map<String, Object> context = new HashMap<String, Object>();
                // The template reads the node list under the key clusterList.
                context.put(CLUSTERING_LIST, this.getManager(ClusterManager.class).getClusterNodes());

                render(req, res, context);
            } else {
                // initHtmlResponse is skipped on this branch, so the notice is sent without the
                // content type and charset it would set.
                PrintWriter out = res.getWriter();

                out.print("Clustering not supported");
                out.flush();
            }
        }
    }

}
