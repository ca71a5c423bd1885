/*
 * Builds a ServerConfigs report section containing the text of the server's fs-server.conf and its
 * wrapper configuration, each in its own nested subsection. A read failure puts the exception
 * message in place of the content, and a missing fs-server.conf gives null content. get builds
 * these sections on every call and adds them to the inherited _sections list before returning that
 * list.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServerConfigData extends Data {
    public static final String FS_SERVER_CONF = "fs-server.conf";

    private final ManagerHost _managerHost;

    public ServerConfigData(final ManagerHost managerHost) {
        super(null);
        _managerHost = managerHost;
    }

    private String getWrapperConf() {
        // The manager is cast to its implementation type to reach getWrapperConf; the cast sits
        // outside the try.
        ServerManagerImpl serverManager = (ServerManagerImpl) _managerHost.getManager(ServerManager.class);
        try {
            return serverManager.getWrapperConf();
        } catch (final RuntimeException e) {
            // A runtime failure is reported as its message text, so the report section is still
            // produced.
            return e.getMessage();
        }
    }

    private String getServerConf() {
        // java.io.File joins the parent and the child, which starts with a separator, into
        // baseDir/conf/fs-server.conf.
        final File configFile = new File(_managerHost.getBaseDir() + File.separator + "conf",
                                         File.separator + FS_SERVER_CONF);
        if (configFile.exists()) {
            try {
                return FileUtilities.fileToString(configFile, true);
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        // With no config file, the content subsection is built with null text.
        return null;
    }

    private void createData() {
        List<ReportSection> subSections = new ArrayList<>();

        // The outer subsection is a container; the nested one created below carries the file text.
        ReportSection serverSection = new DefaultXmlReportSection(FS_SERVER_CONF,
                "SUBSECTION",
                true,
                "serverconfigs");
        subSections.add(serverSection);
        serverSection.addSubSection(new DefaultXmlReportSection(FS_SERVER_CONF,
                "SUBSECTION",
                getServerConf(),
                true,
                "fsserverconf",
                true));

        ReportSection wrapperSection = new DefaultXmlReportSection("fs-wrapper.conf",
                "SUBSECTION",
                true,
                "serverconfigs");
        subSections.add(wrapperSection);
        wrapperSection.addSubSection(new DefaultXmlReportSection("fs-wrapper.conf",
                "SUBSECTION",
                getWrapperConf(),
                true,
                "fswrapperconf",
                true));

        // The top-level section wraps both configuration subsections under the name ServerConfigs.
        ReportSection section = new DefaultXmlReportSection("ServerConfigs", subSections, "SECTION", true,
                                                            "serverconf");
        _sections.add(section);
    }

    @Override
    public List<ReportSection> get() {
        // The data is rebuilt on each call, so the configuration files are read again every time.
        createData();
        return _sections;
    }
}
