package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.or.schema.Entity;

/**
 * Utility helping to derive EditorIdentifiers.
 */
public enum EditorIdentifiers {
    ;

    /**
     * Derives an EditorIdentifier from the given element and parameters.
     * 
     * @param element the element preview should be opened on
     * @param release if the displayed state should be released
     * @param gId the identifier to be derived
     * @return the created EditorIdentifier or null, if derivation is not supported
     */
    public static EditorIdentifier derive(final IDProvider element, final boolean release, final GadgetIdentifier gId) {
        // A null gadget identifier leaves name, key and language null, giving an identifier with
        // no editor and no GUI editor attachment.
        String name = gId == null ? null : gId.getName();
        String key = gId == null ? null : (String) gId.getKey();
        Language lang = gId == null ? null : gId.getLanguage();
        return derive(element, release, lang, name, key);
    }

    /**
     * Derives an EditorIdentifier from the given element and parameters.
     * 
     * @param element the element preview should be opened on
     * @param release if the displayed state should be released
     * @param language the language the element is displayed in
     * @param editorName the name target editor has to be opened in
     * @param editorKey the key target editor is registered with
     * @return the created EditorIdentifier or null, if derivation is not supported
     */
    public static EditorIdentifier derive(final IDProvider element, final boolean release, final Language language,
            final String editorName, final String editorKey) {
        EditorIdentifier.Builder idBuilder;
        final Store store = element.getStore();
        // A dataset is identified by its parent content plus the entity's technical id, schema and
        // type, not by the dataset's own id.
        if (element instanceof Dataset) {
            final Dataset dataset = (Dataset) element;
            final Entity entity = dataset.getEntity();
            // Unsaved entities have no persistent identity to encode, so no identifier is derived.
            if (entity.getState() == Entity.PersistentState.NEW) {
                return null;
            }
            final Content2 content = dataset.getParent();
            assert content != null : "displayed dataset should always relate to some content";
            idBuilder = EditorIdentifier.on(content.getId(), Store.Type.CONTENTSTORE)
                    .schema(content.getSchema().getUid())
                    .entity(ContentUtil.getTechnicalId(entity))
                    .entityType(entity.getEntityType().getName());
        } else {
            idBuilder = EditorIdentifier.on(element.getId(), store.getType());
        }

        // A null editor name leaves the editor node unset, because EditorNodeImpl.on returns null
        // for it.
        idBuilder.editor(editorName);

        if (editorKey != null) {
            EditorIdentifier.Attachments.GUI_EDITOR_IDENTIFIER
                    .attach(idBuilder, new GuiEditorIdentifier(editorName, editorKey));
        }

        if (language != null) {
            EditorIdentifier.Attachments.LANGUAGE.attach(idBuilder, language);
        }

        // Always attached, so false is stored explicitly instead of being absent.
        EditorIdentifier.Attachments.RELEASE.attach(idBuilder, release);

        // Only a set revision is recorded; without one the identifier carries no revision
        // attachment.
        final Revision revision = store.getUserService().getRevision();
        if (revision != null) {
            EditorIdentifier.Attachments.REVISION.attach(idBuilder, revision.getId());
        }
        return idBuilder.build();
    }


}
