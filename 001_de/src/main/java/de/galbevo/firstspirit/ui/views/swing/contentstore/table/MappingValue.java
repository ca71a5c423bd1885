/*
 * Reads one form field of a dataset, named by a form element, in a given language and turns it
 * into something a table cell can draw. getValue returns the raw field value or null.
 * createRenderable takes the language from the render context and flags values that come from the
 * element's default. It then asks a factory chosen from the value for a renderable, and falls back
 * to plain text when none is found.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.DefaultRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.NotRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.RenderableFactories;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.RenderableFactory;

public class MappingValue implements RenderableValue
{
	/**
	 * Shared by every instance and returned whenever the field is empty or holds null, so the cell
	 * draws no content.
	 */
	private static final NotRenderable NOT_RENDERABLE = new NotRenderable();

	private final Dataset _dataset;
	private final GomFormElement _gom;

	public MappingValue(final Dataset dataset, final GomFormElement gom)
	{
		_dataset = dataset;
		_gom = gom;
	}

	/**
	 * Looks the field up by the form element's name; an empty field yields null rather than
	 * whatever object it stores.
	 */
	public Object getValue(final Language language)
	{
		final FormData formData = _dataset.getFormData();
		final FormField<?> formField = formData.get(language, _gom.name());
		if (formField.isEmpty())
		{
			return null;
		}

		return formField.get();
	}

	@Override
	public Renderable<?> createRenderable(final RenderContext context)
	{
		final FormData formData = _dataset.getFormData();
		final FormField<?> formField = formData.get(context.getPersistencyLanguage(), _gom.name());
		if (formField.isEmpty())
		{
			return NOT_RENDERABLE;
		}

		final Object value = formField.get();
		if (value == null)
		{
			return NOT_RENDERABLE;
		}
		// A value counts as default only when the field itself was never set and the element has a
		// non-null default; an unset field whose element defines a default is shown with the
		// default flag on.
		final boolean isDefault = !formField.isSet() && hasDefault(_gom, context);

		// If no factory fits the value, or the factory returns null, the value falls through to a
		// plain text renderable built from its String.valueOf form.
		final RenderableFactory<Object> factory = RenderableFactories.getFactory(value);
		if (factory != null)
		{
			final Renderable<?> renderable = factory.create(value, _gom, context, isDefault);
			if (renderable != null)
			{
				return renderable;
			}
		}

		return new DefaultRenderable(null, String.valueOf(value), isDefault);
	}

	/**
	 * Prefers the default in the persistency language and only then tries the fallback language
	 * from the LanguageAgent, so a default set only in the fallback language still counts. Returns
	 * false when the element has no default or neither language has one.
	 */
	private static boolean hasDefault(final GomFormElement gom, final RenderContext context)
	{
		final EditorValue<?> defaultEditorValue = gom.getDefaultValue();
		if (defaultEditorValue != null)
		{
			final Language persistencyLanguage = context.getPersistencyLanguage();
			final Language fallbackLanguage = context.getBroker().requireSpecialist(LanguageAgent.TYPE).getFallbackLanguage();
			final Language language;

			if (defaultEditorValue.isSet(persistencyLanguage))
			{
				language = persistencyLanguage;
			}
			else if (defaultEditorValue.isSet(fallbackLanguage))
			{
				language = fallbackLanguage;
			}
			else
			{
				return false;
			}

			return defaultEditorValue.get(language) != null;
		}
		else
		{
			return false;
		}
	}
}
