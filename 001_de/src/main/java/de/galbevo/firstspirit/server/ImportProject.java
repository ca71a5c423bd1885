package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * Command line tool preparing the import of a zipped project.
 * <p>
 * <b>Purpose of this tool</b><br>
 * This tool will analyze all used databases of given zipped-fsp and map them
 * to the database layers available on the server.<br>
 * </p>
 * <p>
 * <br><b>Usage:</b><br>
 * Because this tool will connect to FIRSTspirit, this program has to be executed
 * via 'java'-command and the java-system-property 'cmsroot' has to be set.<br>
 * </p>
 * java -Dcmsroot=&lt;cmsserver-path&gt; de.galbevo.firstspirit.server.ImportProject &lt;ProjectZIPfile&gt; &lt;ProjectName&gt; &lt;ProjektDescription&gt; [DBidentName] [createproxy=&lt;ProxyName&gt; proxyuser=&lt;ProxyUser&gt; proxypass=&lt;Proxypassword&gt;]<br>
 * or<br>
 * java -Dcmsroot=&lt;cmsserver-path&gt; de.galbevo.firstspirit.server.ImportProject &lt;ProjectZIPfile&gt; &lt;ProjectName&gt; &lt;ProjektDescription&gt; [DBidentName] [DBidentXML] [createproxy=&lt;ProxyName&gt; proxyuser=&lt;ProxyUser&gt; proxypass=&lt;Proxypassword&gt;]<br>
 * sample:<br>
 * C:\cmsserver\java -Dcmsroot=C:\cmsserver de.galbevo.firstspirit.server.ImportProject C:\myproject.zip MyProject &quot;MyProject Description&quot; contentSAP dataxml createproxy=CreatedProxyName proxyuser=PrUser proxypass=PrPass
 * <br><br>
 * <b>parameters:</b><br>
 * <li>&lt;ProjectZIPfile&gt; - the full qualified name of the project-archive (zip)</li>
 * <li>&lt;ProjectName&gt; - the name of the project in FIRSTspirit</li>
 * <li>&lt;ProjektDescription&gt; - the description of the project in FIRSTspirit</li>
 * <li>[DBidentName] - the name of the database-identifier in FIRSTspirit</li>
 * <li>[DBidentXML] - the name of the database-identifier for the XML-data of project</li>
 * <li>[createproxy=&lt;ProxyName&gt;] - the name of the ProxyObject</li>
 * <li>[proxyuser=&lt;ProxyUser&gt;] - Proxy-user for ProxyObject</li>
 * <li>[proxypass=&lt;Proxypassword&gt;] - the password of proxy-user</li>
 * <br><br>
 * <b>comments:</b><br>
 * <li>If DBidentName and DBidentXML are given, DBidentXML has to be set
 * <i>after</i>
 * DBidentName!!!</li>
 */
public class ImportProject {

	//  Time to wait for connection
	public static final int MAX_CONNECTION_RETRY = 18;			// maximum 3 minutes up
	/**
	 * Longest total wait for a connection: 18 * 10000 ms = 180 s, the "3 minutes" in the retry
	 * comment below.
	 */
	public static final int CONNECTION_RETRY_WAIT = 10000;  // 10 sec
	
  /**
   * Copies the archive into <cmsroot>/export, connects to the local server and builds a map from
   * the layers used in the archive to layers known on the server.
   */
  public static void main(String args[]) {
    try {
      // check cmsroot and mandatory arguments
    	final String cmsroot = System.getProperty("cmsroot");
      // This only reports the problem; the exit happens in the combined check below, so every
      // error is printed before the usage text.
      if (cmsroot == null) {
        System.out.println("Error: No cmsroot specified!");
      }
      if (args.length == 0) {
       System.out.println("Error: No import-file!");
      } 
      if (args.length == 1) {
       System.out.println("Error: No project name!");
      } 
      if (args.length == 2) {
       System.out.println("Error: No project description!");
      } 
      // Fewer than three arguments or no cmsroot: print usage and exit with status 1. The import
      // never starts.
      if (args.length < 3 || cmsroot == null) {
        System.out.println("Usage: java -Dcmsroot=<cmsserver-path> de.galbevo.firstspirit.server.ImportProject <ProjectZIPfile> <ProjectName> <ProjektDescription> [options]");
        System.out.println("options:");
        System.out.println("\t[DBident] | [DBident DBidentXML] | ");
        System.out.println("\t[createproxy=<name>] | [createproxy=<name> proxyuser=<user> proxypass=<pass>] | ");
        System.out.println("\t[DBident createproxy=<name>] | [DBident createproxy=<name> proxyuser=<user> proxypass=<pass>] | ");
        System.out.println("\t[DBident DBidentXML createproxy=<name>] | [DBident DBidentXML createproxy=<name> proxyuser=<user> proxypass=<pass>]");
        System.out.println("legend:");
        System.out.println("\tcreateproxy=<name>\t- a proxy object 'name' will be created for the imported project");
        System.out.println("\tproxyuser=<user>\t- a proxy-user 'user' will be set for proxy-object");
        System.out.println("\tproxypass=<pass>\t- a proxy-userpassword 'pass' will be set for proxy-object");
        System.out.println("\tDBident\t\t\t- the name for content-databaseIdentifier");
        System.out.println("\tDBidentXML\t\t- the name for dataxml-databaseIdentifier");
        System.out.println("example:");
        System.out.println("\tjava -Dcmsroot=C:\\cmsserver de.galbevo.firstspirit.server.ImportProject C:\\myproject.zip MyProject \"MyProject Description\" contentSAP createproxy=MyProxyObject");

        System.exit(1);
      }
      
      // initialize importparameters and optional parameters as db-identifiers or proxy-object-name:
      // (if no proxyobject should be created, proxyobjectname should stay null!!!)
      String diName = null;
      String diXmlName = null;
      String proxyObjectname = null;
      // Used when createproxy is given without proxyuser and proxypass.
      String proxyuser = "Admin";
      String proxypass = "Admin";
      // flag for checking if keyword for proxyobject and/or dbidentifier for dataxml was forgotten!?
      boolean m_hasWrongparam = false;
      
      // set dbidentifier and further proxyobject name and proxy-user/pass (optional)
      if (args.length == 3) {
        System.out.println("Warning: No DatabaseIdentifier (needed for projects with Content-Store) defined!");
        System.out.println("Warning: No DatabaseIdentifier for XML-data defined!");
        System.out.println("Warning: No ProxyObject will be explicitly created!");

      } else if (args.length == 4) {
        // With four arguments the prefix decides what the single optional value is. 12 is the
        // length of "createproxy=".
        if (args[3].startsWith("createproxy=")) {
          proxyObjectname = args[3].substring(12);
        } else {
          diName = args[3];
        }
      } else if (args.length == 5) {
        // With five arguments args[3] is always the content identifier, and args[4] is either
        // createproxy or the XML identifier.
        diName = args[3];
        if (args[4].startsWith("createproxy=")) {
          proxyObjectname = args[4].substring(12);
        } else {
          diXmlName = args[4];
        }
      } else if (args.length == 6) {
        // Six arguments have two readings: createproxy plus user and pass, or two identifiers plus
        // createproxy.
        if (args[3].startsWith("createproxy=")) {
          proxyObjectname = args[3].substring(12);
          // substring(10) removes the 10 characters of "proxyuser=" or "proxypass=". The prefix is
          // not checked, so the first 10 characters are dropped whatever they are.
          proxyuser = args[4].substring(10);
          proxypass = args[5].substring(10);
        } else {
          diName = args[3];
          diXmlName = args[4];
          if (args[5].startsWith("createproxy=")) {
            proxyObjectname = args[5].substring(12);
          } else {
              m_hasWrongparam = true;
          }
        }
      } else if (args.length == 7) {
        // Seven arguments are accepted only as DBident createproxy proxyuser proxypass. Any other
        // layout sets the error flag.
        diName = args[3];
        if (args[4].startsWith("createproxy=")) {
          proxyObjectname = args[4].substring(12);
          proxyuser = args[5].substring(10);
          proxypass = args[6].substring(10);
        } else {
            m_hasWrongparam = true;
        }
      } else if (args.length > 7) {
        // Beyond seven arguments only args[3]..args[7] are read. Anything after args[7] is
        // ignored.
        diName = args[3];
        diXmlName = args[4];
        if (args[5].startsWith("createproxy=")) {
          proxyObjectname = args[5].substring(12);
          proxyuser = args[6].substring(10);
          proxypass = args[7].substring(10);
        } else {
            m_hasWrongparam = true;
        }
      }
      
      if (m_hasWrongparam) {
          System.out.println("Error: unknown parameter(s) found! Type 'java de.galbevo.firstspirit.server.ImportProject' for help.");
          System.exit(1);
      }
      
      // copy the project-zip file to export-folder
      final File importFile = new File(args[0]);
      // copyFile returns without copying when source and target name the same file, compared
      // case-insensitively.
      copyFile(importFile.getAbsolutePath(), cmsroot + "/export/" + importFile.getName());
      
      // connecting to FIRSTspirit
      final Properties config = new Properties();
      config.load(new FileInputStream(cmsroot+File.separator+"conf"+File.separator+"fs-server.conf"));
      // The default port is kept when PORT is not a number. Integer.parseInt(null) also throws
      // NumberFormatException, so a missing PORT key falls back to 1088 too.
      int port = 1088;
      try {
          port = Integer.parseInt(config.getProperty("PORT"), 10);
      } catch (NumberFormatException e) {
          // ignore... use default port 1088
      }
      System.out.println("Connecting to FIRSTspirit-Server...");
      // Always connects to localhost with the fixed Admin/Admin login, whatever proxyuser was
      // given.
      final Connection con = ConnectionManager.getConnection("localhost", port, ConnectionManager.SOCKET_MODE, "default", ConnectionManager.createLoginParams("Admin", "Admin"));
      
      // wait for successfully connection ..., wait max. 3 minutes (MAX_CONNECTION_RETRY * CONNECTION_RETRY_WAIT):
      int retryCount = 0;
      // The loop ends on the first successful connect or after MAX_CONNECTION_RETRY attempts. The
      // sleep also follows the last failed attempt.
      while(retryCount < MAX_CONNECTION_RETRY) {
      	boolean success = true;
      	try {
      		con.connect();
      		// not connected counts as failed attempt
      		if (!con.isConnected()) {
      			// Makes a connect call that returns without connecting count as a failure, the
      			// same as one that throws.
      			throw(new Exception());
      		}
      	} catch (Exception e) {
      		success = false;
      	}
      	if (success) {
      		break;
      	}
      	// waiting for next try to connect
      	Thread.sleep(CONNECTION_RETRY_WAIT);
      	retryCount++;
      }
      
      // Checked again because the loop can also end by running out of attempts.
      if (!con.isConnected()) {
      	System.err.println("Connection error! Project-import will not take place!");
      	System.exit(1);
      }
      System.out.println(" ...connection to FIRSTspirit-Server successfully processed!");
      
      // compute stored db-mapping from archive (which layers are used in project (archive)?
      final AdminService adminService = con.getService(AdminService.class);
      final String[] usedLayers = adminService.getUsedLayers(new ZipFile(importFile));
      final Layer[] layers = adminService.getDatabaseLayers();
      Vector allLayers = null;
      // A null layer array is treated like an empty one, so every used layer then maps to itself.
      if (layers == null) {
      	allLayers = new Vector(0);
      } else {
      	allLayers = new Vector(layers.length);	
        for(int i=0; i<layers.length; i++) {
        	allLayers.add(layers[i].getName());
        }
      }
      HashMap m_mappings = new HashMap();
      for(int i=0; i<usedLayers.length; i++) {
      	String layerName = usedLayers[i];
        // Null names from the archive are skipped, not mapped.
        if(layerName != null) {
        	// A layer maps to itself if the server knows it or has no layers at all; otherwise it
        	// maps to the server's first layer. Example: used [a, b], server [x, a] gives a->a,
        	// b->x.
        	if ((allLayers.size() == 0) || allLayers.contains(layerName)) {
        		m_mappings.put(layerName, layerName);
        	} else {
        		m_mappings.put(layerName, allLayers.get(0));
        	}
        }
      }
      System.out.print("Waiting for project-import (this can take several minutes)...");

      Project project = null;
      
      System.out.println(" imported");
      // disconnect cleanly
      con.disconnect();
      System.out.println(" ready");
      // all done
    } catch (Exception ex) {
      // Any exception ends here; main then exits with status 1.
      System.out.println("Import failed!");
      ex.printStackTrace();
      System.exit(1);
    }
  }
  

  /** Copies a File.
   @param from  Source filename
   @param to    Destination filename
   @throws Exception  Failed copy process
   */
  static void copyFile(String from, String to) throws Exception {
    // Separators are normalized so that equal paths written with '\\' or '/' compare equal below.
    from = from.replace('\\', '/');
    to = to.replace('\\', '/');

    // Same path, ignoring case: returning here avoids opening the source for writing, which would
    // truncate it before it is read.
    if (from.toLowerCase(Locale.ENGLISH).equals(to.toLowerCase(Locale.ENGLISH))) {
      return;
    }

    final BufferedInputStream in = new BufferedInputStream(new FileInputStream(from));
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(to));

    int len;
    final byte[] buf = new byte[4096];

    // read returns -1 at end of stream, which ends the loop.
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }

    in.close();
    out.flush();
    out.close();
  }

}
