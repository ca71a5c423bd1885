package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Speichern der Sections.
 *
 * @deprecated
 */
@Deprecated
public interface SectionList extends List<Section> {

    /**
     * Erzeugt eine neue Section mit dem spezifizierten Namen und Template
     *
     * @param name     der Name der Section
     * @param template das Template
     * @return die erzeugte und hinzugefügte Section
     */
    @Deprecated
    public Section create(String name, SectionTemplate template);

    /**
     * Erzeugt eine neue Section mit dem spezifizierten Namen und Template und optionalen
     * Daten ID.
     *
     * @param name      der Name der Section
     * @param template  das Template
     * @param dataId    ID der Daten, die initial mit dieser Section assoziiert werden
     * @return die erzeugte und hinzugefügte Section
     */
    @Deprecated
    public Section create(String name, Template template, Long dataId);

    /**
     * Creates one section per data sheet, in iteration order.
     */
    @Deprecated
    void createAll(Iterable<? extends DataSheet> datasheets);

    /**
     * Verschiebt eine Section an die übergebene Position.
     *
     * @param position   die neue Position der section
     * @param section    die Section, welche verschoben werden soll
     * @throws NoSuchElementException wenn die Section nicht zur Liste gehört
     */
    @Deprecated
    public void move(final int position, final Section section)
            throws NoSuchElementException;

    /**
     * Returns the section with the given id.
     */
    @Deprecated
    public Section fetch(final Long id);

    /**
     * Gibt eine Liste von Section's zurück, welche sich aus <i>this</i> entfernen lassen, um <i>other</i> zu erhalten.
     *
     * @param other die Liste von Sections
     * @return eine Liste von Sections, welche aus <i>this</i> entfernt werden müssen
     */
    @Deprecated
    public List<Pair<Section, Modification>> diff(final SectionList other);



    /**
     * Name, template, id and data describing one section to create.
     */
    @Deprecated
    public interface DataSheet {

        @Deprecated
        String getName();

        @Deprecated
        Template getTemplate();

        @Deprecated
        Long getId();

        @Deprecated
        Data getData();
    }
}
