/*
 * Cleanup handler for revision, revision meta, deleted node, element selection and outgoing
 * reference files, plus revision tags and tags while TS_200899 is on. It reports which files to
 * delete for a candidate file. Usually that is just the file itself. When TS_204526 is on and the
 * file is a revision or revision meta file, the whole revision is gathered instead: its revision
 * and meta files, its tag list and each tag named there. If the revision has project custom
 * properties or a non-task tag, null is returned. The custom property lookup is cached in the
 * context's attributes for later calls.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.TagNames;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class BasicFileHandler implements RevisionFileHandler
{
    private static final Class<BasicFileHandler> LOGGER = BasicFileHandler.class;

    private static final String PROJECT_CUSTOM_PROPERTY_REVISIONS = "PROJECT_CUSTOM_PROPERTY_REVISIONS";

    @Override
    public boolean accept( FileHandle file )
    {
        Type baseType = file.getType().getBaseType();
        // Revision, meta, tag and deleted node files must match the type exactly, but element
        // selections and outgoing references match on the base type, so their subtypes also
        // qualify; tag types count only while TS_200899 is enabled.
        return file.getType().equals( Types.REVISION ) ||
                file.getType().equals( Types.REVISION_META ) ||
                ( TsFeatures.TS_200899.isEnabled() && ( file.getType().equals( Type.REVISION_TAGS ) || file.getType().equals( Types.TAG ) ) ) ||
                file.getType().equals( Types.DELETED_NODE ) ||
                ( baseType.equals( Types.PROJECT_STORE_ELEMENT_SELECTION ) ) ||
                (Types.isOutgoingReference(baseType));
    }

    @Override
    public Collection<FileHandle> getDeleteFiles( final CleanUpContext context, final FileHandle file )
    {
        // Only revision and meta files are expanded into the full revision set; any other type, or
        // TS_204526 off, gives just the file itself.
        if ( TsFeatures.TS_204526.isEnabled() && ( Types.REVISION.equals( file.getType() ) || Types.REVISION_META.equals( file.getType() ) ) )
        {
            return getRevisionDeleteFiles( context, file );
        }

        return Collections.singletonList( file );
    }

    private static Collection<FileHandle> getRevisionDeleteFiles( final CleanUpContext context, final FileHandle file )
    {
        ServerRepositoryManager repositoryManager = context.getManagerProvider().getManager( ServerRepositoryManager.class );
        long projectId = context.getCleanUpParameters().getProjectId();
        long revisionId = file.getRevisionId();

        // The protection checks run before any file lookup, and both answer true when their data
        // cannot be loaded, so a load error leads to null.
        if ( hasProjectCustomProperties( context, repositoryManager, projectId, revisionId ) )
        {
            return null;
        }

        if ( hasNonTaskTags( repositoryManager, projectId, revisionId ) )
        {
            return null;
        }

        Set<FileHandle> deleteFiles = new HashSet<FileHandle>();
        // The given file is always in the result, even if every lookup below fails.
        deleteFiles.add( file );

        try
        {
            // Both use id 1L; if the first throws, the second is skipped and the warning is
            // logged, but the tag step below still runs.
            addDeleteFile( repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_TYPE, 1L );
            addDeleteFile( repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_META_TYPE, 1L );
        }
        catch ( RuntimeException | IOException e )
        {
            Logging.logWarning( "Error loading revision file - " + e, LOGGER );
        }

        try
        {
            // Tag files are looked up only when the revision has a tag list file, whose content is
            // comma-separated tag ids; e.g. "4,9" adds tag files 4 and 9.
            if ( addDeleteFile( repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_TAGS, 1L ) )
            {
                String content = repositoryManager.getContentString( projectId, revisionId, Type.REVISION_TAGS, 1L );
                if ( !StringUtil.isEmpty( content ) )
                {
                    StringTokenizer st = new StringTokenizer( content, "," );
                    while ( st.hasMoreTokens() )
                    {
                        // A token that is not a number throws NumberFormatException, which ends
                        // the loop but keeps the files added so far.
                        addDeleteFile( repositoryManager, projectId, deleteFiles, revisionId, Type.TAG_TYPE, Long.parseLong( st.nextToken() ) );
                    }
                }
            }
        }
        catch ( RuntimeException | IOException e )
        {
            Logging.logWarning( "Error loading tag file - " + e, LOGGER );
        }

        return deleteFiles;
    }

    /**
     * Task tags such as GenerateTask do not protect a revision. If the tags cannot be loaded, this
     * returns true and the revision is kept.
     */
    private static boolean hasNonTaskTags( final ServerRepositoryManager repositoryManager, final long projectId, final long revisionId )
    {
        try
        {
            // A single tag whose name does not end in Task is enough; no tags, or only task tags,
            // gives false.
            List<Tag> tags = repositoryManager.getTagsForRevision( projectId, revisionId );
            for ( Tag tag : tags )
            {
                if ( !TagNames.isTaskTag( tag.getName() ) )
                {
                    return true;
                }
            }
        }
        catch ( RuntimeException | IOException e )
        {
            Logging.logWarning( "Error loading tags for revision " + revisionId + " - " + e, LOGGER );
            return true;
        }
        return false;
    }

    /**
     * The set of revisions with custom properties is built on the first call and cached as a
     * context attribute. The set is stored only after it is filled, so if loading fails, it is
     * loaded again on the next call.
     */
    private static boolean hasProjectCustomProperties( final CleanUpContext context, final ServerRepositoryManager repositoryManager, final long projectId, final long revisionId )
    {
        try
        {
            // The cast is unchecked; the attribute under this key is only ever the set stored
            // below.
            Set<Long> revisions = (Set<Long>) context.getAttribute( PROJECT_CUSTOM_PROPERTY_REVISIONS );
            if ( revisions == null )
            {
                revisions = new HashSet<Long>();

                // The listener adds the revision id of each custom properties file it is given to
                // the set.
                repositoryManager.iterateFiles( projectId, 1L, Types.PROJECT_CUSTOM_PROPERTIES, 0L, true, true, new RevisionsListener( revisions ) );
                // The set is stored only after iterateFiles returns without throwing, so a failed
                // load is tried again on the next call.
                context.setAttribute( PROJECT_CUSTOM_PROPERTY_REVISIONS, revisions );
            }
            // E.g. if custom properties files exist in revisions 5 and 12, only candidates from
            // those two revisions are protected.
            return revisions.contains( revisionId );
        }
        catch ( RuntimeException | IOException e )
        {
            Logging.logWarning( "Error loading project custom properties - " + e, LOGGER );
        }
        // Reached only after a load error, so the revision counts as protected.
        return true;
    }

    private static boolean addDeleteFile( final ServerRepositoryManager repositoryManager, final long projectId, final Set<FileHandle> deleteFiles, final long revisionId, final Type type, final long id ) throws IOException
    {
        // A null file means there is none for this type and id; false is returned and nothing is
        // added.
        File file = repositoryManager.getFile( projectId, revisionId, type, id );
        if ( file != null )
        {
            // The handle records the file's stored length as reported by the repository manager.
            deleteFiles.add( new FileHandle( file, repositoryManager.getLength( projectId, file ) ) );
            return true;
        }
        return false;
    }

    private static class RevisionsListener implements FileListener
    {
        private final Set<Long> _revisions;

        RevisionsListener( final Set<Long> revisions )
        {
            _revisions = revisions;
        }

        @Override
        public boolean nextFile( final File file )
        {
            // Duplicates collapse in the set, since many files can share one revision.
            _revisions.add( file.getRevisionId() );
            return true;
        }
    }
}
