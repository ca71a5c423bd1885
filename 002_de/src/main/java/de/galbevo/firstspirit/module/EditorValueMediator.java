/*
 * Value mediator that returns the editor value given at construction, unchanged.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.editor.EditorValue;

public class EditorValueMediator implements ValueMediator<EditorValue<?>>
{
	private final EditorValue<?> _editorValue;

	public EditorValueMediator( final EditorValue<?> editorValue )
	{
		_editorValue = editorValue;
	}

	@Override
	public EditorValue<?> getValue()
	{
		return _editorValue;
	}
}
