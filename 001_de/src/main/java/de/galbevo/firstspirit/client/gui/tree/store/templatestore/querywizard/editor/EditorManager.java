/*
 * Hands out one editor component per value type and mode, building it on first request and
 * returning the same instance afterward. Three caches keep normal editors, simple-mode editors and
 * renderers apart, so a renderer is never the same object as an editor, though both are built in
 * simple mode. createEditor maps each type to its editor class and gives every unknown type an
 * UnsupportedTypeEditor.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.client.gui.link.LinkEditorWrapper;

import java.sql.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Creates and caches the editors per value type.
 */
public class EditorManager {
  /**
   * Keyed by the requested Class; a null type makes Hashtable throw NullPointerException.
   */
  private static final Map<Class, AbstractEditor> editorsByType;
  private static final Map<Class, AbstractEditor> editorsByTypeSimpleMode;
  private static final Map<Class, AbstractEditor> renderersByType;

  // --------------------------------------------------------------------------
  // constructor
  // --------------------------------------------------------------------------

  private EditorManager() {}

  /**
   * The one-argument form returns the non-simple editor.
   */
  public static AbstractEditor getEditor(Class type) {
    return getEditor(type, false);
  }

  /**
   * Callers asking for the same type and mode share one Swing component, including its selection
   * and registered listeners.
   */
  public static AbstractEditor getEditor(Class type, boolean simpleMode) {
    if (simpleMode) {
      if (!editorsByTypeSimpleMode.containsKey(type)) {
        editorsByTypeSimpleMode.put(type, createEditor(type, true));
      }
      return editorsByTypeSimpleMode.get(type);
    } else {
      if (!editorsByType.containsKey(type)) {
        editorsByType.put(type, createEditor(type, false));
      }
      return editorsByType.get(type);
    }
  }

  public static AbstractEditor getRenderer(Class type) {
    if (!renderersByType.containsKey(type)) {
      renderersByType.put(type, createEditor(type, true));
    }
    return renderersByType.get(type);
  }

  private static AbstractEditor createEditor(Class type, boolean simpleMode) {
    // Text, plain Object and both wrapper types get the string editor.
    if (String.class.equals(type) || Object.class.equals(type) || EditorWrapper.class.equals(type) || LinkEditorWrapper.class.equals(type)) {
      return new StringParamEditor(simpleMode);
    } else if (Boolean.class.equals(type)) {
      return new BoolParamEditor(simpleMode);
    } else if (Integer.class.equals(type)) {
      return new IntParamEditor(simpleMode);
    } else if (Long.class.equals(type)) {
      return new LongParamEditor(simpleMode);
    } else if (Double.class.equals(type)) {
      return new DoubleParamEditor(simpleMode);
    } else if (Date.class.equals(type) || java.util.Date.class.equals(type)) {
      return new DateParamEditor(simpleMode);
    }

    // Every other type falls through to UnsupportedTypeEditor rather than null, so getEditor and
    // getRenderer never return null.
    return new UnsupportedTypeEditor(simpleMode, type);
  }

  // -------------------------------------------------------------------------
  // static initializer
  // -------------------------------------------------------------------------
  static {
    editorsByType = new Hashtable<Class, AbstractEditor>();
    editorsByTypeSimpleMode = new Hashtable<Class, AbstractEditor>();
    renderersByType = new Hashtable<Class, AbstractEditor>();
  }
}
