/*
 * Mapping handler whose end step swaps the built destination element for the import instance's
 * importObject result before finishing normally.
 */
package jalnevia.editor.imp;

import org.w3c.dom.Element;

public class ObjectHandler extends MappingHandler
{
   public ObjectHandler(DocumentImportHandler imp, MappingHandler parent, Element desc)
   {
      super(imp, parent, desc);
   }

   public void end(ImportState state)
   {
      state.setDest(state.getInstance().importObject((Element)state.getDest()));
      super.end(state);
   }
}
