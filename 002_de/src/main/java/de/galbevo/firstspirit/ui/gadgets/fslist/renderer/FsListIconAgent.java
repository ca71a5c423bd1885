package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Agent für Provider von Icons bezüglich eines FsLists.
 *
 */
public interface FsListIconAgent {
    /**
     * Der Typ unter dem dieser Agent registriert wird
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final SpecialistType<FsListIconAgent> TYPE = new SpecialistType<FsListIconAgent>() {};

    /**
     * Liefert das zugehörige Icon zum gegebenen Element.
     *
     * @param idProvider Das zugehörige Element
     * @param language Die Sprache
     * @return Das Icon für das gegebenen Element
     */
    public ImageIcon getIcon(IDProvider idProvider, Language language);

    /**
     * Liefert ein einfaches Icon (nicht ausgegraut) für die übergebene Klasse, wenn vorhanden
     * @param clazz der StoreElementtyp der zurückgegeben werden soll.
     * @return das zugehörige Icon
     * @throws NoSuchElementException wenn der StoreElementtyp nicht bekannt ist
     */
    public Icon getSimpleIcon(Class<? extends StoreElement> clazz) throws NoSuchElementException;

    /**
     * Liefert das Icon für StoreElementtyp, wenn vorhanden.
     *
     * @param clazz der StoreElementtyp der zurückgegeben werden soll.
     * @return das zugehörige Icon
     * @throws NoSuchElementException wenn der StoreElementtyp nicht bekannt ist
     */
    public Icon getIcon(Class<? extends StoreElement> clazz) throws NoSuchElementException;

    /**
     * Liefert Icon entsprechend der Dateiendung.
     * 
     * @param media Das zugehörige Media-Objekt
     * @param language Die Sprache
     * @param checkout Ob das Icon mit oder ohne Checkout benötigt wird
     * @return Das zugehörige Icon passend zur Dateiendung
     */
    public ImageIcon getExtensionBasedIcon(Media media, Language language, boolean checkout);

    /**
     * Liefert das kleine Icon entsprechend der Dateiendung.
     * 
     * @param media Das zugehörige Media-Objekt
     * @param language Die Sprache
     * @return Das zugehörige kleine Icon passend zur Dateiendung
     */
    public ImageIcon getExtensionBasedTinyIcon(Media media, Language language);
}
