package de.galbevo.firstspirit.service.treedata.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.util.Map;

/**
 * The configuration elment of attributes for the {@link TNodesEditorValue}.
 * 
 * @see TNodesEditorValue
 * @see TNodeProvider
 * @see de.galbevo.firstspirit.access.store.Template#getAnnotations()
 * @see GomFormElement#getTemplateAnnotations()
 */
public interface TNodesConfiguration extends GomFormElement {
	
  /**
   * Returns the explicit set amount of selectable {@link TNode}s
   * 
   * @return Returns the explicit set amount of selectable {@link TNode}s
   */
	int maxEntries();
	
  /**
   * Returns the explicit set parameters, that will be propagated from the configuration element to the {@link TNodeProvider}
   * 
   * @return Returns the explicit set parameters, that will be propagated from the configuration element to the {@link TNodeProvider}
   */
	Map<String, String> params();

  /**
   * Returns the explicit set name of the specialized {@link TNodeProvider}
   * If no provider was set for the {@link TNodesEditorValue} the {@link TNodesEditorValue}
   * delegates the root node later to the {@link TNodeProvider#forEditor(TNodesConfiguration)}.
   * 
   * @return Returns the explicit set name of the specialized {@link TNodeProvider}
   */
	String getProvider();

}
