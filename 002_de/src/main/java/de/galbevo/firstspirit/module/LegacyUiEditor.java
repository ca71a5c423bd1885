package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;

import java.util.EnumSet;

/**
 * A <code>LegacyUiEditor</code> represents an UI-Editor endorsed in the module descriptor.
 * To name an editor class as UI-Editor in the module descriptor is optional, the class will be searched for automatically.
 *
 * @see Component
 *
 * @deprecated
 */
@Deprecated
public interface LegacyUiEditor<E extends ServerEnvironment> extends Component<EditorDescriptor, E> {

    /**
     * Returns the editor value class. This class is used to define what kind of metadata the editor can store.
     * It must implement the <code>EditorValue</code> interface.
     *
     * @return Subclass of the <code>EditorValue</code> interface.
     */
    Class<? extends EditorValue<?>> getEditorValueClass();

    /**
     * Returns the editor GUI widget class. This class is used to create the GUI widget of the editor.
     * It must implement the <code>UIEditor</code> interface.
     *
     * @param waClass Web Application class implementing the UIEditor interface
     * @return Subclass of, or the given class itself.
     */
    <T> Class<? extends T> getGuiEditorClass(Class<T> waClass);

    /**
     * Returns the data class, corresponding to this editor. If your editor needs no storage
     * capability,  e.g. like <code>EmptyEditor</code>, you can return {@code null}.
     * The type parameter will be checked for reasonableness.
     *
     * @return Subclass of, or the <code>GomElement</code> interface itself, or <code>null</code>
     * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomPackage
     */
    Class<? extends GomElement> getGomElementClass();

    /**
     * Returns the store type(s) this editor will be used in. The restrictions return the specified
     * mask the store validator filters it's results with.
     *
     * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomModule
     */
    EnumSet<GomModule.Kind> getGomElementRestrictions();

}
