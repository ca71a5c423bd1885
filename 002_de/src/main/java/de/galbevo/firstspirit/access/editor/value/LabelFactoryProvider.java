package de.galbevo.firstspirit.access.editor.value;

/**
 * implemented by {@link de.galbevo.firstspirit.access.editor.EditorValue}s which may provide a label factory.
 */
public interface LabelFactoryProvider {
    /**
     * @return the {@link LabelFactory} of this provider.
     */
    LabelFactory<? extends Label> getLabelFactory();
}
