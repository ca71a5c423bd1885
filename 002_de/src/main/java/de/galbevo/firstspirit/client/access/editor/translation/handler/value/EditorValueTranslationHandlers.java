package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.ContentAreaListValue;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.DomTableEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.FileEditorValue;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ImageMapEditorValue;
import de.galbevo.firstspirit.access.editor.LinkEditorValue;
import de.galbevo.firstspirit.access.editor.LinkListEditorValue;
import de.galbevo.firstspirit.access.editor.PictureEditorValue;
import de.galbevo.firstspirit.access.editor.SectionListValue;
import de.galbevo.firstspirit.access.editor.TextualEditorValue;
import de.galbevo.firstspirit.client.access.editor.CatalogEditorValue;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class maintains a registry for {@link EditorValueTranslationHandler}s.
 * It is used in the context of creating the DTD as well as exporting and importing.
 *
 * @see EditorValueTranslationHandler
 */
public class EditorValueTranslationHandlers {

  /**
   * The LinkedHashMap keeps registration order, and lookup returns the first type that matches, so
   * a more specific type must be registered before any supertype it shares.
   */
  private static final LinkedHashMap<Class<?>, EditorValueTranslationHandler<?>> _registry =
      new LinkedHashMap<Class<?>, EditorValueTranslationHandler<?>>();

  static {
    // register default TranslationHandlers
    register(ContentAreaListValue.class, new ContentAreaListEditorValueTranslationHandler());
    register(JalneViaValue.class, new JalneViaValueTranslationHandler());
    register(DomTableEditorValue.class, new DomTableEditorValueTranslationHandler());
    register(FileEditorValue.class, new FileEditorValueTranslationHandler());
    register(FsListEditorValue.class, new FsListEditorValueTranslationHandler());
    register(CatalogEditorValue.class, new CatalogEditorValueTranslationHandler());
    register(ImageMapEditorValue.class, new ImageMapEditorValueTranslationHandler());
    register(LinkEditorValue.class, new LinkEditorValueTranslationHandler());
    register(LinkListEditorValue.class, new LinkListEditorValueTranslationHandler());
    register(PictureEditorValue.class, new PictureEditorValueTranslationHandler());
    register(SectionListValue.class, new SectionListEditorValueTranslationHandler());
    register(TextualEditorValue.class, new TextualEditorValueTranslationHandler());
  }

  private EditorValueTranslationHandlers() {
  }

  private static <E extends EditorValue<?>, H extends EditorValueTranslationHandler<E>> void register(
      final Class<E> clazz,
      final H handler) {
    _registry.put(clazz, handler);
  }

  /**
   * Returns an unmodifiable <code>Collection</code> of the registered <code>EditorValueTranslationHandler</code>s.
   *
   * @return an unmodifiable collection of the registered <code>EditorValueTranslationHandler</code>s
   */
  public static Collection<EditorValueTranslationHandler<?>> get() {
    return Collections.<EditorValueTranslationHandler<?>>unmodifiableCollection(_registry.values());
  }

  /**
   * Searches the <code>EditorValueTranslationHandler</code> registry for the <code>EditorValueTranslationHandler</code>
   * suitable for the specified <code>editorValue</code>.
   *
   * @param editorValue the  <code>EditorValue</code>
   *
   * @return the <code>EditorValueTranslationHandler</code> suitable for the <code>editorValue</code> or <code>null</code>
   * if no such <code>EditorValueTranslationHandler</code> can be found
   */
  @SuppressWarnings("unchecked")
  public static <E extends EditorValue<?>> EditorValueTranslationHandler<E> get(final E editorValue) {
    for (final Map.Entry<Class<?>, EditorValueTranslationHandler<?>> entry : _registry.entrySet()) {
      Class<?> type = entry.getKey();
      // This match is an assignability test and not an exact class match, so a subclass of a
      // registered interface finds that interface's handler.
      if (type.isAssignableFrom(editorValue.getClass())) {
        return (EditorValueTranslationHandler<E>) entry.getValue();
      }
    }
    // No handler is registered for this value type, and callers must handle null.
    return null;
  }
}
