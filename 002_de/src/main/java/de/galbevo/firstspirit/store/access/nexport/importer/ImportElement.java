package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.ExportEntry;
import de.galbevo.firstspirit.store.access.feature.FeatureError;
import de.galbevo.firstspirit.store.access.feature.TargetValidator;
import de.galbevo.firstspirit.store.access.feature.UpdateElementInfo;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementReferences;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * represent one entry of the IDProvider tree hierarchy
 * references one entry from the source export data
 */
public class ImportElement extends ExportEntry {

  /** context to enable access to various data objects */
  private final ImportContext _context;

  /** parent import element (parent entry in provider hierarchy) */
  private final ImportElement _parent;
  /** file handles of associated files */
  private final List<FileHandle> _files;
  /** file handles of included files */
  private final List<FileHandle> _internalFiles;
  /** ImportElement children, representation of the IDProvider hierarchy */
  private final List<ImportElement> _children;
  /**
   * internal info properties of the element from the zipfile info property files
   */
  private final ZipInfoMap _infoProperties;
  /** list of file infos associated with this element */
  private final List<ImportFileInfo> _fileInfos;
  /** element export name */
  private final String _name;
  /** import errors */
  private final List<FeatureError> _errors;
  /** existing element in the target file system */
  private IDProvider _targetElement;
  /** current source StoreElement */
  private IDProvider _sourceElement;
  /** basic info about update entry */
  private UpdateElementInfo<ImportElement> _updateElementInfo;
  /** Update state */
  private ElementModifiedState _elementState;
  /** sync action */
  private ElementSyncState _elementSync;
  /** flag indicator for an Entity element */
  private boolean _entityElement;
  /** previous sibling reference */
  private IdProviderReference _previousSibling;
  /** next sibling reference */
  private IdProviderReference _nextSibling;

  /**
   * The sync state starts at NO_SYNC and the modified state is created lazily. References and the
   * store type are set later by init.
   */
  public ImportElement(final ImportContext context, final String name, final ImportElement parent) {
    _context = context;
    _parent = parent;
    _files = new ArrayList<FileHandle>();
    _internalFiles = new ArrayList<FileHandle>();
    _children = new ArrayList<ImportElement>();
    _infoProperties = new ZipInfoMap();
    _fileInfos = new ArrayList<ImportFileInfo>();
    _errors = new ArrayList<FeatureError>();
    _name = name;
    _elementState = null;
    _elementSync = ElementSyncState.NO_SYNC;
    _entityElement = false;
  }

  /**
   * The parent must already be initialised, because its entry reference is read here. The sub root
   * must be initialised too.
   */
  protected void init(final ElementReference entryReference, final ElementReferences elementReferences) {
    ElementReference elementRef = null;
    if (_parent != null) {
      elementRef = _parent.getEntryReference();
    }
    initEntryReference(entryReference);
    initParentReferences(elementRef, getSubRoot().getEntryReference());
    initElementReferences(elementReferences);
    _previousSibling = elementReferences.previousSibling();
    _nextSibling = elementReferences.nextSibling();

    ImportElement importRootElement = getRoot();
    if (importRootElement != null) {
      IdProviderReference rootReference = (IdProviderReference) importRootElement.getEntryReference();
      // The store type is taken from the root reference: the uid type's store type comes first,
      // then the plain store type. If neither is set, the store type stays unchanged.
      if (rootReference.getUidType() != null) {
        setStoreType(rootReference.getUidType().getStoreType());
      } else if (rootReference.getStoreType() != null) {
        setStoreType(rootReference.getStoreType());
      }
    }
  }

  /**
   * @return the import context
   */
  public ImportContext getContext() {
    return _context;
  }

  /**
   * @return list of children of the IDProvider hierarchy
   */
  public List<ImportElement> getChildren() {
    return _children;
  }

  /**
   * @return previous sibling
   */
  public IdProviderReference getPreviousSibling() {
    return _previousSibling;
  }

  /**
   * @return next sibling
   */
  public IdProviderReference getNextSibling() {
    return _nextSibling;
  }

  /**
   * @return a set of all IDs of all child entities
   */
  @Override
  public Set<Long> getAllChildIds() {
    // The TreeSet drops duplicate ids and keeps them in ascending order. The entry's own id is not
    // included.
    Set<Long> result = new TreeSet<Long>();
    addAllChildIds(result, this);
    return result;
  }

  /**
   * @return entry id path
   */
  @Override
  public List<Long> getIdPath() {
    // The path is built from the entry up to the root and filled at the front, so it reads from
    // the root down. For example root 1, then 5, then 9 gives [1, 5, 9].
    LinkedList<Long> idPath = new LinkedList<Long>();
    ImportElement currentEntry = this;
    while (currentEntry != null) {
      idPath.addFirst(currentEntry.getId());
      currentEntry = currentEntry.getParent();
    }
    return idPath;
  }

  /**
   * @return entry uid path
   */
  @Override
  public List<String> getUidPath() {
    LinkedList<String> idPath = new LinkedList<String>();
    ImportElement currentEntry = this;
    while (currentEntry != null) {
      idPath.addFirst(currentEntry.getUid());
      currentEntry = currentEntry.getParent();
    }
    return idPath;
  }

  /**
   * @param id search for this id in direct children
   * @return the desired child or null if the id does not matches a child
   */
  public ImportElement getChild(final long id) {
    for (ImportElement child : _children) {
      if (child.getId() == id) {
        return child;
      }
    }
    return null;
  }

  /**
   * @return special files associated with this entry or empty list
   */
  public List<FileHandle> getFiles() {
    return _files;
  }

  /**
   * @param name search following file name
   * @return file handle or null if no file was associated with this entry
   */
  public FileHandle getFile(final String name) {
    for (final FileHandle file : _files) {
      if (file.getName().equals(name)) {
        return file;
      }
    }
    return null;
  }

  /**
   * Duplicate names are not checked, so getFile returns the first match.
   */
  void addFile(final FileHandle fileHandle) {
    _files.add(fileHandle);
  }

  /**
   * @return internal file handles of this entry
   */
  public List<? extends FileHandle> getInternalFiles() {
    return _internalFiles;
  }

  void addInternalFile(final FileHandle fileHandle) {
    _internalFiles.add(fileHandle);
  }

  /**
   * @return parent import element, parent entry in provider hierarchy
   */
  public ImportElement getParent() {
    return _parent;
  }

  /**
   * append a child to this entry
   *
   * @param child new child of this entry
   */
  void addChild(final ImportElement child) {
    _children.add(child);
  }

  /**
   * remove a child element from this element
   *
   * @param child child to remove
   */
  private void removeChild(final ImportElement child) {
    _children.remove(child);
  }

  /**
   * remove this element from its parent and reset its sync state, source and target element
   */
  public void delete() {
    // Removes this entry from its parent and clears its sync state and both elements, but leaves
    // its children attached to it.
    setElementSync(ElementSyncState.NO_SYNC);
    if (_parent != null) {
      _parent.removeChild(this);
    }
    setSourceElement(null);
    setTargetElement(null);
  }

  /**
   * @return export name of this entry
   */
  public String getName() {
    return _name;
  }

  /**
   * @return the id of the entry reference
   */
  public long getId() {
    return getEntryReference().getId();
  }

  /**
   * @return element Guid (may be null)
   */
  public UUID getGid() {
    if (getEntryReference() instanceof IdProviderReference) {
      return ((IdProviderReference) getEntryReference()).getGid();
    } else {
      return null;
    }
  }

  /**
   * @return UidType (may be null)
   */
  public IDProvider.UidType getUidType() {
    if (getEntryReference() instanceof IdProviderReference) {
      return ((IdProviderReference) getEntryReference()).getUidType();
    } else {
      return null;
    }
  }

  @Override
  public String getNodeIdentifier() {
    return getUid();
  }

  /**
   * @return the projectId of the entry reference, -1 if not available
   */
  public long getProjectId() {
    final Long projectId = getEntryReference().getProjectId();
    if (projectId != null) {
      return projectId;
    } else {
      return -1;
    }
  }

  /**
   * @param infoKey property info key
   * @return corresponding property, null if not found
   */
  public String getInfoProperty(final String infoKey) {
    return _infoProperties.get(infoKey);
  }

  /**
   * set info properties and adjust other associated properties
   *
   * @param reader read info properties from reader
   * @throws IOException any kind of io error
   */
  void readInfoProperties(final Reader reader) throws IOException {
    // The properties are read first and then passed to init, so the references are built from the
    // newly read values.
    _infoProperties.read(reader);
    init(_context, _infoProperties);
  }

  /**
   * changeable info properties of this entry
   *
   * @return corresponding property
   */
  public ZipInfoMap getInfoProperties() {
    return _infoProperties;
  }

  /**
   * @return all files infos for my files
   */
  public List<ImportFileInfo> getFileInfos() {
    return _fileInfos;
  }

  /**
   * @param filetype file info to add
   */
  void addFileInfo(final ImportFileInfo filetype) {
    _fileInfos.add(filetype);
  }

  public boolean isEntityElement() {
    return _entityElement;
  }

  void setEntityElement() {
    _entityElement = true;
  }

  /**
   * @return path of the element names, separated by the file system separator
   */
  public String getPathString() {
    // Builds the path from this entry up to the root, adding each name at the front. For example
    // root "a", then "b", then "c" gives "a/c" style segments joined by the separator: "a" + sep +
    // "b" + sep + "c".
    StringBuilder path = new StringBuilder();
    path.append(getName());
    ImportElement current = _parent;
    while (current != null) {
      path.insert(0, FileSystem.SEPARATOR_CHAR);
      path.insert(0, current.getName());
      current = current.getParent();
    }
    return path.toString();
  }

  /**
   * @return root import element of this element
   */
  public ImportElement getRoot() {
    ImportElement rootWalk = this;
    while (true) {
      final ImportElement parent = rootWalk.getParent();
      if (parent == null) {
        return rootWalk;
      }
      rootWalk = parent;
    }
  }

  /**
   * @return sub root import element of this element
   */
  public ImportElement getSubRoot() {
    // Returns the nearest ancestor that is a sub root. If none exists, it returns the top of the
    // tree, which is this entry when it has no parent.
    ImportElement rootWalk = this;
    while (true) {
      final ImportElement parent = rootWalk.getParent();
      if (parent == null) {
        return rootWalk;
      }
      if (parent.isSubRootElement()) {
        return parent;
      }
      rootWalk = parent;
    }
  }

  /**
   * @param element test if this element is part of the parent tree
   * @return true if an ancestor is equal to element
   */
  public boolean isParent(final ImportElement element) {
    // The entry itself is not counted, so calling isParent(this) gives false.
    ImportElement current = this;
    while (true) {
      current = current.getParent();
      if (current == null) {
        return false;
      }
      if (current.equals(element)) {
        return true;
      }
    }
  }

  /**
   * sort children according to sibling order (if required)
   */
  public void sortChildren() {
    // Children are only reordered when the store type and child classes use sibling order.
    // Otherwise the original order stays.
    if (ExportUtil.hasSiblingOrder(getStoreType(), getChildrenClasses())) {
      final LinkedList<ImportElement> newChildren = new LinkedList<ImportElement>();

      // we resort the entries until the siblings can be found and 
      // insert each element at the correct position 
      // we prohibit infinite loops by counting the sorting attempts
      final int maxIterationCount = _children.size() * _children.size();
      int currentIterationCount = 0;
      while (!_children.isEmpty() && (currentIterationCount <= maxIterationCount)) {
        final ImportElement child = _children.remove(0);
        // first we try to insert the new elements into the newChildren list
        if (child.getNextSibling() == null) {
          // there is no next sibling => append at the end
          newChildren.addLast(child);
        } else if (child.getPreviousSibling() == null) {
          // there is no previous sibling => insert at the start
          newChildren.addFirst(child);
        } else {
          // search for the next sibling
          int index = indexOf(newChildren, child.getNextSibling());
          if (index != -1) {
            newChildren.add(index, child); // found it => insert here
          } else {
            index = indexOf(newChildren, child.getPreviousSibling());
            if (index != -1) {
              newChildren.add(index + 1, child); // found it => insert here
            } else {
              // we do not found this element => push it back into the list
              _children.add(child);
              currentIterationCount++; // but prohibit infinite loops
            }
          }
        }
      }
      // push back all remaining elements without sibling order
      newChildren.addAll(_children);
      _children.clear();
      _children.addAll(newChildren);
    }
  }

  /**
   * @return that element in the source file system access representation
   */
  public IDProvider getSourceElement() {
    return _sourceElement;
  }

  void setSourceElement(final IDProvider sourceElement) {
    _sourceElement = sourceElement;
  }

  /**
   * @return that element in the target access representation
   */
  public IDProvider getTargetElement() {
    return _targetElement;
  }

  public void setTargetElement(final IDProvider storeElement) {
    _targetElement = storeElement;
  }

  /**
   * build the updateElementTree for later comparison with the target file system
   *
   * @param targetRoot     this is the root of the target access file system
   * @param targetTemplate parent element in the target tree
   * @return global updateElementInfo instance
   */
  public UpdateElementInfo<ImportElement> initUpdateElementInfo(final IDProvider targetRoot,
                                                                final IDProvider targetTemplate) {
    // Must run before initTree, which otherwise finds no update info to work on.
    _updateElementInfo = new UpdateElementInfo<ImportElement>(this, _targetElement);
    _updateElementInfo.setEntryRoot(targetRoot);
    _updateElementInfo.setParent(targetTemplate);
    return _updateElementInfo;
  }

  /**
   * create the children rest of the updateElementTree from the source element
   *
   * @param context context of import elements
   */
  public void initTree(ImportContext context) {
    _updateElementInfo.initTree(context, _sourceElement);
  }

  /**
   * @return true if initUpdateElementInfo has been called for this entry
   */
  public boolean isUpdateElementInfoInitialized() {
    return _updateElementInfo != null;
  }

  /**
   * @return global update info
   */
  public UpdateElementInfo<ImportElement> getUpdateElementInfo() {
    return _updateElementInfo;
  }

  /**
   * Holds information about the modification state of the corresponding element in the file system.
   */
  public ElementModifiedState getElementState() {
    // The state is created on first access, so this never returns null.
    if (_elementState == null) {
      _elementState = new ElementModifiedState();
    }
    return _elementState;
  }

  /**
   * Gets the synchronization action which is performed during the import.
   *
   * @return Synchronization action.
   */
  public ElementSyncState getElementSync() {
    return _elementSync;
  }

  public void setElementSync(ElementSyncState elementSync) {
    _elementSync = elementSync;
  }

  /**
   * get the store element class from the context of the entry
   *
   * @return export representation of the store element class
   */
  public Class<? extends IDProvider> getStoreElementClass() {
    return (Class<? extends IDProvider>) getEntryReference().getElementClass();
  }

  /**
   * check if this entry is a possible root for a export project
   *
   * @return true if this is a possible root
   */
  public boolean isRootElement() {
    return ExportUtil.isRootElement(getStoreElementClass());
  }

  /**
   * check if this entry is a possible sub root for a export project
   *
   * @return true if this is a possible sub root
   */
  public boolean isSubRootElement() {
    return ExportUtil.isSubRootElement(getStoreElementClass());
  }

  /**
   * @return a list of error of this import element or an empty list
   */
  public List<FeatureError> getErrors() {
    return Collections.unmodifiableList(_errors);
  }

  /**
   * check this entry and its references for errors
   */
  public void validate() {
    _errors.clear();
    // Errors are rebuilt from scratch on each call, first the target checks and then the reference
    // checks.
    final TargetValidator validator = new TargetValidator(new ImportElementContext(_context, _infoProperties));
    _errors.addAll(validator.getErrors());
    // validate referenced IDProvider within ReferencingIDProvider element
    ImportElement importElement = this;
    _errors.addAll(validator.validateReferences(importElement));
  }

  /**
   * link the source access elements of the children to their parents
   */
  public void linkAccessChildren() {
    // link the access representation
    final AbstractStoreElement sourceParent = (AbstractStoreElement) getSourceElement();
    // Every entry in the subtree needs a source element before this runs.
    assert sourceParent != null;
    // Passing null as the insertion point appends, so children are linked in list order. This is
    // why sortChildren should run first.
    for (final ImportElement child : _children) {
      final AbstractStoreElement sourceChild = (AbstractStoreElement) child.getSourceElement();
      assert sourceChild != null;
      sourceParent.appendChildBefore(sourceChild, null, false, false);
    }
    // recursively link to all children
    for (final ImportElement child : _children) {
      child.linkAccessChildren();
    }
  }

  /**
   * @return a list of all children classes of that tree entry
   */
  private List<Class<? extends IDProvider>> getChildrenClasses() {
    final List<Class<? extends IDProvider>> result = new ArrayList<Class<? extends IDProvider>>(_children.size());
    for (final ImportElement child : _children) {
      final Class<? extends IDProvider> childClass = child.getStoreElementClass();
      if (childClass != null) {
        result.add(childClass);
      }
    }
    return result;
  }

  /**
   * adds all subids to the target
   *
   * @param result  target
   * @param current current tree position
   */
  private static void addAllChildIds(final Set<Long> result, final ImportElement current) {
    for (final ImportElement child : current.getChildren()) {
      result.add(child.getId());
      addAllChildIds(result, child);
    }
  }

  /**
   * search for the idProviderReference in the elements by id
   *
   * @param elements          source list
   * @param idProviderReferen search criteria
   * @return index of the matching element, -1 if not found
   */
  private static int indexOf(final List<ImportElement> elements,
                             final IdProviderReference idProviderReferen) {
    // A null reference, or an id that is not in the list, gives -1.
    if (idProviderReferen != null) {
      int index = 0;
      for (final ImportElement element : elements) {
        if (element.getId() == idProviderReferen.getId()) {
          return index;
        }
        index++;
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " (" + _name + ')';
  }
}
