/*
 * Rewrites the client start files under the base directory's web/fs5root folder from the
 * quickstart settings held by the ServerManager. Up to four non-blank quickstart project names are
 * collected in order. For each one, the FIRSTspirit.jsp template is parsed as XML, its href, heap
 * size, connection properties, project property and title are adjusted, and the result is saved as
 * quickstartN.jsp. The same loop builds a list of name and file pairs, which replaces the text
 * between the begin and end markers in config.js. Nothing is written when no quickstart name is
 * set.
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

/**
 * Adjusts quickstart values entered in the ServerManager.
 *
 */
public class ConfigWWW {
	
	private final static String CONFIG_JS = "config.js";
	private final static String FIRSTSPIRIT_JSP = "FIRSTspirit.jsp";
	
	/**
	 * The begin marker and the end marker, with everything before and after them, survive the
	 * rewrite; only the text between them is replaced.
	 */
	private final static String QUICKSTART_BEGIN = "// Quickstart begin"; 
	private final static String QUICKSTART_END = "// Quickstart end";
	
	/**
	 * Stellt WWW-Server ein mit den Angaben im ServerManager
	 * @param host ManagerHost
	 */
	public static void configQuickstart(ManagerHost host) {
		
		// Quickstart config.js
		final String wwwPath = host.getBaseDir().getAbsolutePath() + File.separator + "web" + File.separator + "fs5root";
		final String jsFileName = wwwPath + File.separator + CONFIG_JS;
		// Read once here; it is written back only at the end, and only if the begin marker is
		// found.
		String jsFile = FileUtilities.fileToString(new File(jsFileName));
		
		// A slot counts only if its value is non-blank after trimming, but the untrimmed value is
		// stored. Empty slots close up: with only quickstart1 and quickstart3 set, they become
		// entries 1 and 2 and files quickstart1.jnlp and quickstart2.jnlp.
		List<String> quickstarts = new ArrayList<String>();
		final ServerManager serverManager = (ServerManager) host.getManager(ServerManager.class);
	
		if (serverManager.getProperty("quickstart1").trim().length() > 0) {
			quickstarts.add(serverManager.getProperty("quickstart1"));
		}
		
		if (serverManager.getProperty("quickstart2").trim().length() > 0) {
			quickstarts.add(serverManager.getProperty("quickstart2"));
		}
		
		if (serverManager.getProperty("quickstart3").trim().length() > 0) {
			quickstarts.add(serverManager.getProperty("quickstart3"));
		}
		
		if (serverManager.getProperty("quickstart4").trim().length() > 0) {
			quickstarts.add(serverManager.getProperty("quickstart4"));
		}
	

		if (quickstarts.size() > 0) {
		
			String quickstartSt = "";

			// -1 means the template value is kept. A blank, unparsable or non-positive value also
			// leaves max-heap-size alone, because the check below requires a value above 0.
			long clientMem = -1;
			if (serverManager.getProperty("memory").trim().length() > 0) {
				try {
					clientMem = Long.parseLong(serverManager.getProperty("memory"));
				}
				catch (Exception ex) {
					// Fallback
				}
			}
		
			final String clientHost = serverManager.getProperty("server");
			final String clientMode = serverManager.getProperty("connection");
			
			long clientPort = -1;
			if (serverManager.getProperty("port").trim().length() > 0) {
				try {
					clientPort = Long.parseLong(serverManager.getProperty("port"));
				}
				catch (Exception ex) {
					// Fallback
				}
			}
			
			
			for (int i = 0; i < quickstarts.size(); i++) {
				
				final String projectDesc = quickstarts.get(i);
				
				// For names A and B, the list becomes "\t'A', 'quickstart1.jnlp',\n\t'B',
				// 'quickstart2.jnlp'".
				if (i > 0) 
					quickstartSt += ",\n\t";
				else quickstartSt += "\t";
			
				quickstartSt += "'" + projectDesc + "', 'quickstart" + (i+1) +".jnlp'"; 
				
				// quickstart JNLP
			
		        File jnlpFile = new File(wwwPath + File.separator + FIRSTSPIRIT_JSP);
			    try {
				  // The template is parsed again for each project, so edits made for one project
				  // never carry into the next file.
				  Document jnlpDoc = XmlUtilities.parse(jnlpFile);
				  final Element jnlpElem = jnlpDoc.getDocumentElement();
				  jnlpElem.setAttribute("href", "quickstart" + (i+1) + ".jnlp");
			        
				  // je nach vorhandensein muessen die properties aktualisiert werden
				  // oder ein neues element erzeugt werden (bzw. entfernt) werden
				  NodeList nl = jnlpElem.getElementsByTagName("resources");
				  // Only the direct element children of the first resources element are examined.
				  final Element resourceElem = (Element) nl.item(0);
				  nl = resourceElem.getChildNodes();
				  for (int j = 0; j < nl.getLength(); j++) {
					  if (nl.item(j).getNodeType() == Node.ELEMENT_NODE) {
						  final Element elem = (Element) nl.item(j);
						  if ("j2se".equals(elem.getTagName())) {
							  if (clientMem > 0) {
								  elem.setAttribute("max-heap-size", clientMem + "m");
							  }
						  }
						  else if ("property".equals(elem.getTagName())) {
							  final String name = elem.getAttribute("name");
							  if ("mode".equals(name)) {
								  if (clientMode.length()>0)
									  elem.setAttribute("value", clientMode);
							  }
							  else if ("host".equals(name)) {
								  if (clientHost.length()>0)
			        				elem.setAttribute("value", clientHost);
							  }
							  else if ("port".equals(name)) {
								  if (clientPort>0)
									  elem.setAttribute("value", Long.toString(clientPort));
							  }								  
							  else if ("project".equals(name)) {
								  // wird extra hinterlegt
								  elem.getParentNode().removeChild(elem);
							  }
						  }
					  }
				  }
					
				  // Projekt-Property explizit hinterlegen:
				  Element projectElem = jnlpDoc.createElement("property");
				  projectElem.setAttribute("name", "project");
				  projectElem.setAttribute("value", projectDesc);
				  // Template project properties are removed in the loop above, and this one is
				  // added at the end of resources.
				  resourceElem.appendChild(projectElem);
					
				  // Anpassen der Beschreibung
				  nl = jnlpElem.getElementsByTagName("information");
				  final Element infoElem = (Element) nl.item(0);
				  nl = infoElem.getChildNodes();
				  for (int j = 0; j < nl.getLength(); j++) {
					  if (nl.item(j).getNodeType() == Node.ELEMENT_NODE) {
					      final Element elem = (Element) nl.item(j);
					      if ("title".equals(elem.getTagName())) {
					        // This assumes the title's first child is its text node; for example,
					        // "Client" becomes "Client - A".
					        String desc = elem.getFirstChild().getNodeValue() + " - " + projectDesc; 
					        elem.getFirstChild().setNodeValue(desc);
					      }
					  }
				  }
					
				  // Abspeichern der bearbeiteten Datei in einer Kopie
				  FileUtilities.saveStringToFile(wwwPath + File.separator +"quickstart" + (i+1) + ".jsp",  XmlUtilities.getXML(jnlpDoc.getDocumentElement(), false, false));
			        
				}
				catch (Exception ex) {
			      // A failure is logged and the loop moves on to the next project, and config.js
			      // still gets an entry for the failed one.
			      Logging.logError("Error parsing jnlp-file!", ex, ConfigWWW.class);
			    }
			}
			
			if (jsFile.indexOf(QUICKSTART_BEGIN) != -1) {
					
				String jsPart1 = jsFile.substring(0, jsFile.indexOf(QUICKSTART_BEGIN) + QUICKSTART_BEGIN.length());
				String jsPart2 = jsFile.substring(jsFile.indexOf(QUICKSTART_END));
					
				// The list is placed between the kept begin-marker part and the kept end-marker
				// part.
				jsFile = jsPart1 + "\n\r" + quickstartSt + "\n\r" + jsPart2;
					
				FileUtilities.saveStringToFile(jsFileName, jsFile);
			}
		}
	}
}
