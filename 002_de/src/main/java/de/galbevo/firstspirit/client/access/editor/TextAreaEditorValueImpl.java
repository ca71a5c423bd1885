/*
 * Text area editor value whose behaviour all comes from the shared text editor value base, typed
 * to the text area form.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.TextareaEditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;

public class TextAreaEditorValueImpl extends AbstractTextEditorValue<GomTextarea> implements TextareaEditorValue {}
