/*
 * Turns a parsed GUI XML document into editor definitions, one for each element child of the root.
 * They can be fetched by index in document order or by name, and the class serves as its own
 * GuiDefinitionProvider.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.EditorDefinition;
import de.galbevo.firstspirit.access.store.templatestore.GuiDefinition;
import de.galbevo.firstspirit.access.store.templatestore.GuiDefinitionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GuiDefinitionImpl implements GuiDefinition, GuiDefinitionProvider
{
  /**
   * Both collections are filled once in the constructor and are not changed afterwards.
   */
  private final List _editorDefs = new ArrayList();
  private final Map _name2editorDef = new HashMap();
  private final Element _element;

  public GuiDefinitionImpl(Document guiXml)
  {
    _element = guiXml.getDocumentElement();
    for (Node node = _element.getFirstChild(); node != null; node = node.getNextSibling())
    {
      // Text, comment and other non-element nodes between editors are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;
      EditorDefinition editorDef = new EditorDefinitionImpl((Element)node);
      _editorDefs.add(editorDef);
      // With duplicate names the later editor wins the name lookup, while both stay in the indexed
      // list.
      _name2editorDef.put(editorDef.getName(), editorDef);
    }
  }

  public int size()
  {
    return _editorDefs.size();
  }

  public EditorDefinition getEditorDefinition(int index)
  {
    return (EditorDefinition)_editorDefs.get(index);
  }

  public EditorDefinition getEditorDefinition(String name) {
    // Returns null for a name that no editor has.
    return (EditorDefinition)_name2editorDef.get(name);
  }

  public GuiDefinition getGuiDefinition()
  {
    return this;
  }

  public Element getElement()
  {
    return _element;
  }
}
