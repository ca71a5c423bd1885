/*
 * Turns the exporter's internal result into the public ExportResult, grouping changed files under
 * one export info per element, entity type, property type or meta context. enhanceResult first
 * scans deleted StoreElement.xml and Entities.xml files and uses the import context's
 * synchronization info to report each such element as moved or deleted. It removes the contexts it
 * handled from the internal result, and only then lets fillApiResult walk the remaining contexts
 * by status, so a handled element is not reported a second time. Every step writes into the same
 * ExportResult, which collects both the per-element infos and the result-wide file lists.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.database.BasicEntityInfoImpl;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.EntityReference;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandle;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandleImpl;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util for creating the public api export result.
 */
enum ExportResultUtil {
    /**
     * The empty constant list leaves the enum with no instances, so it serves only as a holder for
     * static helpers.
     */
    ;

    /**
     * Passed to every Logging call as the logging category rather than used as a logger object.
     */
    private final static Class<?> LOGGER = ExportResultUtil.class;

    static ExportResult enhanceResult(FileSystemExporter.InternalExportResult internalResult, ImportContext importContext, ExportContext exportContext) {
        final ExportResult exportResult = new ExportResult();

        // Must run before the fillApiResult calls below, because it removes the moved and deleted
        // element contexts from internalResult that those calls would otherwise list again.
        handleMovedAndDeletedElements(internalResult, importContext, exportResult);

        // Each call adds only the contexts that internalResult files under that status, so a
        // context with several statuses appears once per matching call.
        fillApiResult(internalResult, ExportStatus.CREATED, exportResult, importContext, exportContext);
        fillApiResult(internalResult, ExportStatus.UPDATED, exportResult, importContext, exportContext);
        fillApiResult(internalResult, ExportStatus.DELETED, exportResult, importContext, exportContext);

        return exportResult;
    }

    /**
     * Checks the deleted <code>StoreElement.xml</code> and <code>Entities.xml</code> files of all
     * contexts except <code>meta</code> and <code>global</code> ones. If the deleted element was
     * exported to a different path, it is registered as moved element, otherwise as deleted element.
     * The handled contexts are removed from the internal result afterwards.
     */
    private static void handleMovedAndDeletedElements(FileSystemExporter.InternalExportResult internalResult, ImportContext importContext, ExportResult exportResult) {
        // collect contexts to delete (cannot concurrently modify internal data while iterating)
        final List<String> contextsToRemove = new ArrayList<String>();

        for (Map.Entry<String, FileSystemExporter.FileContext<?>> entry : internalResult.getAllContexts().entrySet()) {
            final FileSystemExporter.FileContext<?> context = entry.getValue();
            // Meta and global contexts never identify a single element, so they cannot be moves or
            // element deletions and are left for fillApiResult.
            if (context.getType() == FileSystemExporter.Type.META || context.getType() == FileSystemExporter.Type.GLOBAL) {
                continue;
            }

            // handle each parent folder only once
            final Set<String> handledPaths = new HashSet<String>();
            // The same collection is later handed to handleDeletedElement, which picks the files
            // below the element folder out of it.
            final Collection<FileHandle> files = context.getFiles(ExportStatus.DELETED);
            for (FileHandle deletedFile : files) {
                // only store element & entities files identify an element
                if (!deletedFile.getName().equals("StoreElement.xml") && !deletedFile.getName().equals("Entities.xml")) {
                    continue;
                }

                // get parent folder and check whether it already handled
                final String fromPath = ExportUtil.getParentFolder(deletedFile);
                if (handledPaths.contains(fromPath)) {
                    continue;
                }
                handledPaths.add(fromPath);

                // A null entry means the deleted file has no import element behind it, so it is
                // only logged and stays in its context.
                final ImportElement importElement = importContext.getEntry(deletedFile);
                if (importElement != null) {
                    // determine synchronization info for import element
                    final ElementSourceInfo elementSourceInfo = importContext.getElementSourceInfo(importElement.getId());

                    // determine synchronized path of source element
                    final String toPath = elementSourceInfo == null ? null : internalResult.getPathById(elementSourceInfo.getTargetId());
                    final FileSystemExporter.FileContext<?> toContext = internalResult.getContextByPath(toPath);

                    // element was exported to a different path
                    if (toPath != null && toContext != null && !toPath.equalsIgnoreCase(fromPath)) {
                        // only element contexts are handled as moves
                        if (context.getType() != FileSystemExporter.Type.ELEMENT) {
                            continue;
                        }
                        handleMovedElement(exportResult, contextsToRemove, context, fromPath, importElement, toPath, toContext);
                    }
                    // element was not exported again
                    else if (toPath == null || !toPath.equalsIgnoreCase(fromPath)) {
                        handleDeletedElement(exportResult, contextsToRemove, entry.getKey(), context, files, fromPath, importElement);
                    }
                } else {
                    Logging.logDebug("Deleted unspecified file: " + deletedFile.getPath(), LOGGER);
                }
            }
        }

        // remove handled contexts
        for (String path : contextsToRemove) {
            // Removal is deferred to here so that the map returned by getAllContexts is not
            // changed while it is being iterated.
            internalResult.removeContext(path);
        }
    }

    /**
     * Builds one DELETED info for the element; the element is skipped silently when its schema
     * entry, its entities or its source element cannot be found.
     */
    private static void handleDeletedElement(ExportResult exportResult, List<String> contextsToRemove, String contextName,
                                             FileSystemExporter.FileContext<?> context, Collection<FileHandle> files,
                                             String fromPath,
                                             ImportElement importElement) {
        //register as deleted with all deleted files below the element folder
        final ExportInfoImpl exportInfo;
        if (importElement.isEntityElement()) {
            // For entity folders the schema is looked up in the import element's own context under
            // the same id, and it becomes the element reported for the entity type.
            final ImportElement schemaElement = importElement.getContext().getEntry(importElement.getId());
            final List<EntityReference> entities = importElement.getEntities();
            if (schemaElement == null || entities.isEmpty()) {
                return;
            }
            // The entity type of the first reference stands for the whole list, while every
            // reference becomes its own entity info.
            exportInfo = new EntityTypeExportInfoImpl(ExportStatus.DELETED, new BasicElementInfoImpl(schemaElement.getSourceElement()),
                    entities.get(0).getEntityType(), entitiesFromReferences(entities));
        }
        else {
            final IDProvider sourceElement = importElement.getSourceElement();
            if (sourceElement == null) {
                return;
            }
            exportInfo = new ElementExportInfoImpl(ExportStatus.DELETED, new BasicElementInfoImpl(sourceElement));
        }


        // Every deleted file of the context whose path starts with the element folder is attached
        // to both the result and the info, sharing the same handle object.
        for (FileHandle file : files) {
            if (file.getPath().startsWith(fromPath)) {
                final ExportInfoFileHandleImpl deletedFileHandle = new ExportInfoFileHandleImpl(file, exportInfo);
                exportResult.addDeletedFile(deletedFileHandle);
                exportInfo.addDeletedFile(deletedFileHandle);
            }
        }

        //"delete" context from result
        if (context.removeDuplicateDeletedFiles(fromPath)) {
            contextsToRemove.add(contextName);
        }

        exportResult.addElement(exportInfo);

        Logging.logDebug("Deleted element " + importElement.getName() + '.', LOGGER);
    }

    /**
     * Reports a move under the element found at the target context, so the info describes the
     * element as it now is, not as it was imported.
     */
    private static void handleMovedElement(ExportResult exportResult, List<String> contextsToRemove, FileSystemExporter.FileContext<?> context, String fromPath, ImportElement importElement,
                                           String toPath, FileSystemExporter.FileContext<?> toContext) {
        // The cast holds because the caller only gets here after checking that the source context
        // is of type ELEMENT.
        final FileSystemExporter.ElementContext elementContext = (FileSystemExporter.ElementContext) toContext;
        final ExportTreeNode treeNode = elementContext.getContextInfo();
        final IDProvider localElement = treeNode.getElement();
        final ExportInfoImpl exportInfo = new ElementExportInfoImpl(ExportStatus.MOVED, new BasicElementInfoImpl(localElement));
        mergeMovedOrDeletedFiles(exportResult, exportInfo, context, toContext);

        exportResult.addElement(exportInfo);

        // Both the old and the new path are queued, so neither context is listed again by
        // fillApiResult.
        contextsToRemove.add(fromPath);
        contextsToRemove.add(toPath);

        Logging.logDebug("Moved element ( " + importElement.getName() + " ) from '" + fromPath + "' to '" + toPath + "'.", LOGGER);
    }

    /**
     * Merges the files from both contexts. If files from <code>fromContext</code> and
     * <code>toContext</code> have the same key, a moved file is generated, else a created or
     * a deleted file.
     */
    private static void mergeMovedOrDeletedFiles(ExportResult exportResult, ExportInfoImpl exportInfo, FileSystemExporter.FileContext<?> fromContext, FileSystemExporter.FileContext<?> toContext) {
        // Files are matched by their map key, not by full path, which is what lets a file in the
        // old folder pair up with its counterpart in the new one.
        final Map<String, FileHandle> fromFiles = fromContext.getAllFiles();
        final Map<String, FileHandle> toFiles = toContext.getAllFiles();

        // For example, from {StoreElement.xml, a.txt} and to {StoreElement.xml, b.txt}:
        // StoreElement.xml becomes a moved pair and b.txt a created file; the loop below then adds
        // a.txt as deleted.
        for (Map.Entry<String, FileHandle> entry : toFiles.entrySet()) {
            final FileHandle toFile = entry.getValue();
            final FileHandle fromFile = fromFiles.get(entry.getKey());
            ExportInfoFileHandleImpl to = new ExportInfoFileHandleImpl(toFile, exportInfo);
            if (fromFile != null) {
                ExportInfoFileHandleImpl from = new ExportInfoFileHandleImpl(fromFile, exportInfo);
                exportInfo.addMovedFiles(from, to);
                exportResult.addMovedFile(new Pair<ExportInfoFileHandle, ExportInfoFileHandle>(from, to));
            }
            else {
                exportInfo.addCreatedFile(new ExportInfoFileHandleImpl(toFile, exportInfo));
                exportResult.addCreatedFile(to);
            }
        }

        // Only keys missing from the target are handled here; keys present in both were already
        // paired as moves above.
        for (Map.Entry<String, FileHandle> entry : fromFiles.entrySet()) {
            final FileHandle fromFile = entry.getValue();
            final FileHandle toFile = toFiles.get(entry.getKey());
            if (toFile == null) {
                ExportInfoFileHandleImpl from = new ExportInfoFileHandleImpl(fromFile, exportInfo);
                exportInfo.addDeletedFile(from);
                exportResult.addDeletedFile(from);
            }
        }
    }

    /**
     * Builds one export info per context with the given status; a context can be skipped entirely
     * when its entity data cannot be resolved, and then none of its files reach the result.
     */
    private static void fillApiResult(FileSystemExporter.InternalExportResult internalResult, ExportStatus status, ExportResult result, ImportContext importContext, ExportContext exportContext) {
        final Collection<FileSystemExporter.FileContext<?>> contexts = internalResult.getContextsByStatus(status);

        for (FileSystemExporter.FileContext<?> context : contexts) {
            final ExportInfoImpl exportInfo;
            switch (context.getType()) {
                case GLOBAL: {
                    FileSystemExporter.GlobalContext globalContext = (FileSystemExporter.GlobalContext) context;
                    // Global contexts are reported as property types through the API type of their
                    // context info.
                    exportInfo = new PropertyTypeExportInfoImpl(context.getElementStatus(), globalContext.getContextInfo().getApiType());
                    break;
                }
                case ELEMENT: {
                    FileSystemExporter.ElementContext elementContext = (FileSystemExporter.ElementContext) context;
                    exportInfo = new ElementExportInfoImpl(context.getElementStatus(), new BasicElementInfoImpl(elementContext.getContextInfo().getElement()));
                    break;
                }
                case ENTITY: {
                    final FileSystemExporter.EntityContext entityContext = (FileSystemExporter.EntityContext) context;

                    final FileSystemExporter.DelegatingEntityTreeNode contextInfo = entityContext.getContextInfo();
                    final ExportFileSystem.EntityTreeNode treeNode = contextInfo.getTreeNode();
                    // A tree node is present when the entity type was exported in this run;
                    // otherwise the context only holds deleted or stale files and the data must
                    // come from the import side.
                    if (treeNode != null) {
                        // files will be added below
                        final Schema schema = (Schema) treeNode.getElement();
                        // A null entity list yields a type-level info without any entity entries.
                        if (treeNode.getEntities() == null) {
                            exportInfo = new EntityTypeExportInfoImpl(context.getElementStatus(), new BasicElementInfoImpl(schema), treeNode.getEntityType().getName());
                        }
                        else {
                            exportInfo = new EntityTypeExportInfoImpl(context.getElementStatus(), new BasicElementInfoImpl(schema), treeNode.getEntityType().getName(), entitiesFromIdentifiers(schema, treeNode.getEntities()));
                        }

                        break;
                    }

                    // extract data from import context
                    final FileHandle entityFileHandle = context.getAllFiles().get("Entities.xml");

                    final ImportElement importElement = importContext.getEntry(entityFileHandle);
                    if (importElement == null) {
                        continue;
                    }

                    // schema of entity
                    final List<EntityReference> entities = importElement.getEntities();
                    // Without entities there is no schema reference to resolve, so the context is
                    // left out of the result.
                    if (entities.isEmpty()) {
                        continue;
                    }
                    final ElementReference schemaReference = entities.get(0).getSchema();
                    // The schema is looked up first among local elements by GID, then through the
                    // export context; if both fail the context is skipped.
                    IDProvider schema = importContext.getLocalElementByGid(schemaReference);
                    if (schema == null) {
                        schema = FeatureUtil.getElement(exportContext, schemaReference);
                    }
                    if (schema == null) {
                        continue;
                    }

                    exportInfo = new EntityTypeExportInfoImpl(context.getElementStatus(), new BasicElementInfoImpl(schema), entities.get(0).getEntityType(), entitiesFromReferences(entities));
                    break;
                }
                // Meta contexts and any other type get an info without element data, but their
                // files are still attached below.
                default:
                    exportInfo = new FsMetaExportInfoImpl();
                    break;
            }

            // Files are copied per status from the context, independent of the status the element
            // itself carries.
            addFilesToExportInfo(exportInfo, ExportStatus.CREATED, context);
            addFilesToExportInfo(exportInfo, ExportStatus.UPDATED, context);
            addFilesToExportInfo(exportInfo, ExportStatus.DELETED, context);
            addFilesToExportInfo(exportInfo, ExportStatus.MOVED, context);

            // add element to result
            addFilesToResult(result, exportInfo);
            result.addElement(exportInfo);
        }
    }

    private static void addFilesToExportInfo(ExportInfoImpl exportInfo, ExportStatus fileStatus, FileSystemExporter.FileContext<?> context) {
        final Collection<FileHandle> files = context.getFiles(fileStatus);
        for (FileHandle file : files) {
            // Each file gets a handle that points back to the info it belongs to.
            switch (fileStatus) {
                case CREATED:
                    exportInfo.addCreatedFile(new ExportInfoFileHandleImpl(file, exportInfo));
                    break;
                case UPDATED:
                    exportInfo.addUpdatedFile(new ExportInfoFileHandleImpl(file, exportInfo));
                    break;
                case DELETED:
                    exportInfo.addDeletedFile(new ExportInfoFileHandleImpl(file, exportInfo));
                    break;
            }
        }
    }

    /**
     * The result receives the same handle objects held by the info, so both views refer to
     * identical instances.
     */
    private static void addFilesToResult(ExportResult result, ExportInfoImpl exportInfo) {
        result.addCreatedFiles(exportInfo.getCreatedFileHandles());
        result.addDeletedFiles(exportInfo.getDeletedFileHandles());
        result.addUpdatedFiles(exportInfo.getUpdatedFileHandles());
    }

    /**
     * All identifiers share the one schema's uid; an empty list gives an empty collection.
     */
    private static Collection<BasicEntityInfo> entitiesFromIdentifiers(final Schema schema, final List<EntityIdentifier> collection) {
        final ArrayList<BasicEntityInfo> result = new ArrayList<BasicEntityInfo>();
        for (final EntityIdentifier entityIdentifier : collection) {
            result.add(new BasicEntityInfoImpl(entityIdentifier.getGid(), entityIdentifier.getEntityType(), schema.getUid()));
        }
        return result;
    }

    /**
     * Unlike entitiesFromIdentifiers, each reference carries its own schema, so entries may name
     * different schema uids.
     */
    private static Collection<BasicEntityInfo> entitiesFromReferences(final Collection<EntityReference> collection) {
        final ArrayList<BasicEntityInfo> result = new ArrayList<BasicEntityInfo>();
        for (final EntityReference entityReference : collection) {
            result.add(new BasicEntityInfoImpl(entityReference.getGid(), entityReference.getEntityType(), entityReference.getSchema().getUid()));
        }
        return result;
    }
}
