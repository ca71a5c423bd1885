/*
 * Base for template-store nodes that hold scripts and script folders. The generic Container
 * methods createFolder and createElement pass to the script-specific creators, which all end in
 * TemplateStoreElementFactory with this container as the parent. Lookups either collect the script
 * children of this node or find one script by UID across the store, keeping it only if it lies in
 * this node's tree.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Container;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptContainer;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link de.galbevo.firstspirit.access.store.templatestore.ScriptContainer}
 *
 */
public abstract class ScriptContainerImpl extends AbstractTemplateFolderImpl implements ScriptContainer, Container<ScriptFolder, Script>
{

  public ScriptContainerImpl(Store store, DefaultStoreElement parent, Map<String, String> attributes)
  {
    super(store, parent, attributes);
  }

  @Override
  public ScriptFolder createFolder(String name) throws LockException, ElementDeletedException
  {
    return createScriptFolder(name);
  }
  
  @Override
  public Script createElement(String uid) throws LockException, ElementDeletedException
  {
    // The UID is passed as the description too, so the new script's display name in the first
    // editorial language equals its UID.
    return createScript(uid, uid);
  }

  @Override
  public final Script createScript(String name, String description) throws LockException, ElementDeletedException
  {
    Map<Language, String> lang2DisplayName = new HashMap<Language, String>();
    // The description is stored only for the project's first editorial language; if that list is
    // empty, get(0) throws IndexOutOfBoundsException.
    lang2DisplayName.put(getProject().getEditorialLanguages().get(0), description);
    return createScript(name, lang2DisplayName, false);
  }

  @Override
  public final Script createScript(String uid, Map<Language,String> lang2DisplayName, boolean unifyUid) throws LockException, DuplicateReferenceNameException, ElementDeletedException
  {
    return TemplateStoreElementFactory.createScript(this, uid, lang2DisplayName, unifyUid);
  }
  
  @Override
  public final ScriptFolder createScriptFolder(String name) throws LockException, ElementDeletedException
  {
    // A folder created by name alone is given a null display-name map.
    return createScriptFolder(name, null);
  }
  
  @Override
  public final ScriptFolder createScriptFolder(String name, Map<Language,String> lang2DisplayName) throws LockException, ElementDeletedException
  {
    return TemplateStoreElementFactory.createScriptFolder(this, name, lang2DisplayName);
  }

  public List<Script> getAllScripts()
  {
    return getChildren(Script.class, true).toList();
  }

  public Script getScriptByName(String uid)
  {
    final Script script = (Script) getStore().getStoreElement(uid, Script.UID_TYPE);
    // The store-wide UID lookup can also find scripts outside this container, so isTreeChild
    // filters those out; the method returns null for an unknown UID or a script that sits
    // elsewhere.
    return script != null && isTreeChild(script) ? script : null;
  }

}
