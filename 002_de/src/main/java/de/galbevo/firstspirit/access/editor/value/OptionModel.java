package de.galbevo.firstspirit.access.editor.value;

import javax.swing.ComboBoxModel;

/**
 * Combo box model whose elements are options, addressed by key or by position.
 */
public interface OptionModel extends ComboBoxModel, Iterable<Option> {

    /**
     * Returns the option with the given key or <code>null</code> if this model
     * does not contain an option with this key.
     * 
     * @param key
     *            the key of the option
     * @return the option or <code>null</code>
     */
    public Option getOption(String key);

    /**
     * Returns <code>true</code> if the option is contained by this model,
     * otherwise <code>false</code>
     * 
     * @param option
     *            the option to search for
     * @return <code>true</code> if the option is contained by this model,
     *         otherwise <code>false</code>
     */
    public boolean contains(Option option);

    /**
     * Returns the index of the option's position within this model or -1 if
     * this model does not contain this option.
     * 
     * @param option
     *            the option to search for
     * @return the index of the option's position within this model or -1 if
     *         this model does not contain this option
     */
    public int indexOf(Option option);

    /**
     * Returns the selected option or <code>null</code> if no option is
     * selected.
     * 
     * @return the currently selected option or <code>null</code> if no option
     *         is selected
     */
    public Option getSelectedOption();

    /**
     * Selects the option. This option must be contained by this model
     * ({@link #contains(Option)} must return <code>true</code>).
     * 
     * @param option
     *            the option to select
     */
    public void setSelectedOption(Option option);

    /**
     * Creates a child model of this model.
     * 
     * @param updateRealtime
     *            <code>true</code> to update this model if the child model
     *            changes, otherwise <code>false</code>
     * @return a child model of this model
     */
    public OptionModel getChildModel(boolean updateRealtime);
}
