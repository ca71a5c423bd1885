/*
 * Helpers for section-list editor values. One resolves which section templates a list may hold.
 * The other copies sections from one list into another and gives repeated section IDs fresh ones.
 * Neither keeps state of its own; copyUnique's only shared state is the caller's AtomicLong
 * counter.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTemplateReferenceEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTemplateReferenceList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Util class for list editor values
 *
 */
class ListEditorValueImplUtil {

    /**
     * Indexes every section template in the template store, recursively, by UID. It returns all of
     * them when sources is empty; otherwise it returns the ones named by the references, skipping
     * names with no template and repeats. The result is sorted by the templates' natural order, so
     * reference order is not kept, and it cannot be modified.
     */
    static Collection<SectionTemplate> getAllowedSectionTemplates(SpecialistsBroker broker, GomTemplateReferenceList sources) {
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
        final Map<String, SectionTemplate> allTemplates = new HashMap<>();
        for (SectionTemplate sectionTemplate : templateStore.getSectionTemplates().getChildren(SectionTemplate.class, true)) {
            allTemplates.put(sectionTemplate.getUid(), sectionTemplate);
        }

        final List<SectionTemplate> result = new ArrayList<>();
        if (sources.isEmpty()) {
            result.addAll(new HashSet<>(allTemplates.values()));
        } else {
            for (final GomTemplateReferenceEntry reference : sources) {
                final SectionTemplate t = allTemplates.get(reference.name());
                if (t != null && !result.contains(t)) {
                    result.add(t);
                }
            }
        }
        Collections.sort(result);

        return Collections.unmodifiableCollection(result);
    }

    /**
     * Will make a prepopulated new target list with source values, altering IDs if encountering collisions.
     */
    static SectionList copyUnique(AbstractEditorValue<SectionList> value, Language language, SectionList source, SectionList target, AtomicLong lastId) {
        // A null source yields null whatever the target is.
        if (source == null) {
            return null;
        }

        // The same instance is returned as it is, since clearing it below would also empty the
        // source.
        if (source == target) {
            return target;
        }

        // Without a target, a fresh empty list for the language is used; an existing target is
        // cleared, so its old sections are replaced, not merged.
        if (target == null) {
            target = value.getEmpty(language);
            assert target != null;
        } else {
            target.clear();
        }

        // Raising lastId to the highest ID in source first means IDs handed out for repeats lie
        // above every ID in the list. Example: IDs 5, 7, 5 with lastId 3 raise lastId to 7, then
        // the sheets get 5, 7 and 8, leaving lastId at 8 for the next call.
        for (Section<?> s : source) {
            final long id = s.getId();
            if (id > lastId.get()) {
                lastId.set(id);
            }
        }
        final List<SectionList.DataSheet> sheets = new LinkedList<>();
        HashSet<Long> ids = new HashSet<>();
        for (Section<?> section : source) {
            long id = section.getId();
            if (ids.contains(id)) {
                id = lastId.incrementAndGet();
            } else {
                ids.add(id);
            }
            sheets.add(new SectionSheet(section, id));
        }
        target.createAll(sheets);
        return target;
    }

}
