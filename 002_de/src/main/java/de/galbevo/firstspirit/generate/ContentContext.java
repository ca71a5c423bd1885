package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.or.schema.Entity;

import java.util.List;

/**
 * This is the context used within the TemplateEngine when rendering
 * the rows of a TableTemplate. It provides access to the data dependant on the
 * current row as well as information about where the table is started and where
 * the current row is located within the rendered table.
 *
 */
public final class ContentContext extends ContextImpl
{
	/**
	 * Current row; null until setIndex is first called.
	 */
	private Entity _persistentObject;
	private int _index;
	private final int _size;
	private final List<Entity> _data;
	private final int _contentPosition;
	private final AbstractGenerationContext _gc;
	private final TableTemplate _template;

	/**
	 * The size is captured once, so the row list must not change while this context is in use.
	 */
	ContentContext(AbstractGenerationContext gc, TableTemplate template, List<Entity> data, int contentPosition)
	{
		super("cs");
		_gc = gc;
		_template = template;
		_data = data;
		_size = data.size();
		_contentPosition = contentPosition;
		// Registers itself under both names so templates can use either variable.
		setVariableValue("#content", this);
		setVariableValue("#cs", this);
	}

	/**
	 * Called by the TemplateEngine when the next row is going to be rendered.
	 *
	 * @param index the index of the row to be rendered
	 */
	void setIndex(final int index)
	{
		this._index = index;
		_persistentObject = _data.get(index);
		Data data = _template.getDataset(_persistentObject).getData();
		final int size = data.getSize();
		for (int i = 0; i < size; ++i)
		{
			final DataValue value = data.get(i);
			final String name = value.getName();
			final EditorValue<?> editor = value.getEditor();
			final GomFormElement form = editor.getForm();
			final Language dataLanguage = _gc.getDataLanguage();
			Object v = editor.get(dataLanguage);
			v = _gc.preprocessFormValue(v, form, dataLanguage);
			// In preview mode values are wrapped so the preview can identify them; generation uses
			// the plain value.
			if (_gc.isPreview())
				v = Identifiable.Wrap.using(null, name, v, false);
			setVariableValue(name, v);
		}
		// Set after the field values so a field named "#row" cannot replace it.
		setVariableValue("#row", this._persistentObject);
	}

	/**
	 * The content-dataset currently rendered.
	 *
	 * @return current row's Dataset
	 */
	public Dataset getDataset()
	{
		return _template.getDataset(this._persistentObject);
	}

	/**
	 * Returns <code>true</code> if the current row is first.
	 *
	 * @return true if the current row is first
	 */
	public boolean isFirstContentRow()
	{
		return this._index == 0;
	}

	/**
	 * Returns <code>true</code> if the current row is odd.
	 *
	 * @return true if the current row is odd
	 */
	public boolean isOddContentRow()
	{
		return (this._index & 1) == 1;
	}

	/**
	 * Returns <code>true</code> if the current row is even.
	 *
	 * @return true if the current row is even
	 */
	public boolean isEvenContentRow()
	{
		return (this._index & 1) == 0;
	}

	/**
	 * Returns <code>true</code> if the current row is last.
	 *
	 * @return true if the current row is last
	 */
	public boolean isLastContentRow()
	{
		// Relies on _size captured at construction.
		return this._index + 1 == this._size;
	}

	/**
	 * Returns the Id of the Tables top level 'Content'-Segment template. It can
	 * be used to distinguish different tables from each other (f.e. for CSS
	 * classes).
	 *
	 * @return the id of the top level container template
	 */
	@Deprecated
	public long getTemplateId()
	{
		return _template.getTemplateId();
	}

	/**
	 * Returns the index of the current row.
	 *
	 * @return the index of the current row
	 */
	public int getCurrentRowNumber()
	{
		return this._index;
	}

	/**
	 * This {@link ContentContext} belongs to a list of ContentContexts within
	 * which it has a certain position. This list is a result of iterating over
	 * all Datasets matching a TableTemplate.
	 *
	 * @return content-position within the list of ContentContexts
	 */
	public int getContentPosition()
	{
		return this._contentPosition;
	}

	/**
	 * The table consists of a list of ContentContexts. This getter returns the
	 * length of this list.
	 *
	 * @return size of the list of ContentContexts.
	 */
	public int getContentLength()
	{
		return this._size;
	}

	/**
	 * Returns the persistent object that is currently used as a data
	 * source during iteration.
	 *
	 * @return current persistent object
	 */
	public Entity getRow()
	{
		return _persistentObject;
	}

	/**
	 * Returns the list of persistent objects that are all processed by
	 * the loop this context lives in.
	 *
	 * @return list of persistent objects iterated over
	 */
	public List<Entity> getRows()
	{
		return _data;
	}
}
