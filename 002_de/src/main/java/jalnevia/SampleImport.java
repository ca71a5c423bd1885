/*
 * A sample import that returns objects and media unchanged and prints the offered mime types to
 * standard error. It loads mapping documents by parsing files whose paths start with "import/".
 */
package jalnevia;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.Import;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SampleImport extends Import {
	private final DOMParser m_parser = new DOMParser();
	
	class SampleInstance extends Instance {

		public SampleInstance(EditorEngine e) {
			super(e);
		}
		
		@Override public void dataAvailable(Collection<String> mimeTypes) {
			System.err.println("mimeType: " + Arrays.toString(mimeTypes.toArray()));
		}
	
		@Override protected String currentMapping() {
			return "TheMappingName (RuleSetName)";
		}

		/**
		 * Returns its argument unchanged; importMedia likewise returns the given element and never
		 * reads the stream.
		 */
		@Override public Element importObject(Element object) {
			return object;
		}
		@Override public Element importMedia(Element pe, String mimeType, InputStream data) {
			return pe;
		}

	}
	
	

	public Instance createInstance(EditorEngine e) { return new SampleInstance(e); }

	@Override
	protected Document getMapping(String mapName, String versionTag) { 
		// Any parse failure, such as an unreadable mapping file, yields null instead of an
		// exception; versionTag is not used.
		try { 
			Document map = m_parser.parse("import/" + mapName);
			return map;
		} catch (Exception e) { return null; }
	}
}
