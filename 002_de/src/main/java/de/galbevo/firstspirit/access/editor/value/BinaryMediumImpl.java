/*
 * Stores one language's reference to a media element as a map of attributes: the element, its
 * prefixed reference name, alt text and remote name, plus a derived Type. All writes pass through
 * set, which keeps element, name and type consistent with each other. Giving an element derives
 * the type and name from it. Giving a name keeps the stored element only while it still matches
 * that name. Each stored change goes to listeners unless it happens inside preset or leaves the
 * value unchanged, and equals and hashCode use only the element name, remote name and alt text.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link BinaryMedium}.
 * 
 * BinaryMedium value representing a media reference - it may be empty.
 */
public class BinaryMediumImpl implements BinaryMedium, ValueChangeNotifier
{
	/**
	 * Keys into _attributes: MEDIUM_ELEMENT holds an IDProvider, MEDIUM_NAME the prefixed
	 * reference name, the other two plain strings.
	 */
	public static final String MEDIUM_ELEMENT = "medium";
	public static final String MEDIUM_NAME = "mediumName";
	public static final String ALT_TEXT = "alt";
	public static final String REMOTE_NAME = "remote";

	private final SimpleValueChangeNotifier _notifier;
	private final Map<String, Object> _attributes;
	private final Language _language;

	private Type _type;
	/**
	 * Only preset sets this, and only while its set call runs, so notifyListener drops the events
	 * it causes.
	 */
	private AtomicBoolean _adjusting;

	/**
	 * Constructs a BinaryMediumImpl with the given language and initializes the environment.
	 * 
	 * @param language the language used for this BinaryMedium
	 */
	public BinaryMediumImpl(final Language language)
	{
		_language = language;
		_attributes = new HashMap<String, Object>();
		_notifier = new SimpleValueChangeNotifier(this);
		_type = Type.UNDEFINED;
		_adjusting = new AtomicBoolean();
	}

	public BinaryMediumImpl(final Language language, final Media medium, final String altText, final String remoteName)
	{
		this(language);
		set(MEDIUM_ELEMENT, medium);
		set(ALT_TEXT, altText);
		set(REMOTE_NAME, remoteName);
	}

	public BinaryMediumImpl(final Language language, final MediaFolder folder, final String altText,
			final String remoteName)
	{
		this(language);
		set(MEDIUM_ELEMENT, folder);
		set(ALT_TEXT, altText);
		set(REMOTE_NAME, remoteName);
	}

	protected void set(final String attribute, final Object value)
	{
		// Example: for a name made of the type's prefix followed by "logo", the stored element
		// survives only if the type accepts it and its getName() returns "logo"; otherwise the
		// element is cleared and only the name stays.
		if (MEDIUM_NAME.equals(attribute))
		{
			final String name = (String) value;
			final BinaryMedium.Type type = Type.fromPrefix(name);
			IDProvider element = (IDProvider) _attributes.get(MEDIUM_ELEMENT);
			if ((element != null) && ((name == null) || !type.isTypeOf(element)
							|| !(name.substring(type.getPrefix().length()).equals(element.getName()))))
			{
				element = null; // existing element is illegal, mediumName has changed -> invalidate element
			}
			setMediumInfo(type, element, name);
		}
		else if (MEDIUM_ELEMENT.equals(attribute))
		{
			final IDProvider element = (IDProvider) value;
			final Type type = Type.fromElement(element);
			// When fromElement gives null, the name is stored as null too, so element, name and
			// type are all replaced together.
			setMediumInfo(type, element, type == null ? null : type.nameFor(element));
		}
		else
		{
			setAndNotify(attribute, value);
		}
	}

	protected void preset(final String attribute, final Object value)
	{
		// The finally block clears the flag even if set throws, so later changes are reported
		// again.
		_adjusting.set(true);
		try
		{
			set(attribute, value);
		}
		finally
		{
			_adjusting.set(false);
		}
	}

	private void setMediumInfo(final Type type, final IDProvider element, final String name)
	{
		// The type is assigned before any event fires, so listeners that call getType, getMedium
		// or getFolder see the new state; the element event comes before the name event.
		_type = type;
		setAndNotify(MEDIUM_ELEMENT, element);
		setAndNotify(MEDIUM_NAME, name);
	}

	private void setAndNotify(final String attribute, final Object value)
	{
		// Map.put returns the previous value, or null if the key was absent, and that becomes the
		// event's old value.
		final Object oldValue = _attributes.put(attribute, value);
		notifyListener(attribute, oldValue, value);
	}

	protected Object get(final String attribute)
	{
		return _attributes.get(attribute);
	}

	/**
	 * Null is accepted so that setMedium(null) clears the reference; of the non-null media, only
	 * FILE types pass here.
	 */
	protected boolean accepts(final Media medium)
	{ return (medium == null) || (medium.getType() == Media.FILE); }

	@Override
	public Language getLanguage()
	{ return _language; }

	@Override
	public Type getType()
	{ return _type; }

	@Override
	public String getAltText()
	{ return (String) get(ALT_TEXT); }

	@Override
	public void setAltText(final String altText)
	{ set(ALT_TEXT, StringUtil.isEmpty(altText) ? null : altText); }

	@Override
	public String getComment()
	{ return getAltText(); }

	@Override
	public void setComment(final String comment)
	{ setAltText(comment); }


	@Override
	public Referenceable getElement()
	{ return (Referenceable) get(MEDIUM_ELEMENT); }

	/**
	 * Returns the medium or <code>null</code> if Type is not {@link Type#MEDIUM}.
	 */
	@Override
	public Media getMedium()
	{ return _type == Type.MEDIUM ? (Media) get(MEDIUM_ELEMENT) : null; }

	@Override
	public void setMedium(final Media medium)
	{
		// Because accepts returns true for null, medium is non-null in this branch and getType()
		// can be called; a picture medium throws "Medium has wrong type (Picture)!".
		if (!accepts(medium))
		{
			String type;
			switch (medium.getType())
			{
				case Media.FILE:
					type = "File";
					break;
				case Media.PICTURE:
					type = "Picture";
					break;
				default:
					type = "Unknown (" + medium.getType() + ")";
			}
			throw new IllegalArgumentException("Medium has wrong type (" + type + ")!");
		}
		set(MEDIUM_ELEMENT, medium);
	}

	@Override
	public MediaFolder getFolder()
	{ return _type == Type.FOLDER ? (MediaFolder) get(MEDIUM_ELEMENT) : null; }

	@Override
	public void setFolder(final MediaFolder folder)
	{ set(MEDIUM_ELEMENT, folder); }

	public void setElementOrName(final IDProvider element, final String name)
	{
		// Media go through setMedium's type check and may throw; folders are set directly; any
		// other element is stored only by its reference name; with no element the given name is
		// used.
		if (element instanceof Media)
		{
			setMedium((Media) element);
		}
		else if (element instanceof MediaFolder)
		{
			setFolder((MediaFolder) element);
		}
		else if (element != null)
		{
			setElementName(element.getReferenceName());
		}
		else
		{
			setElementName(name); // element is also null
		}
	}

	@Override
	public void setElementName(final String name)
	{ set(MEDIUM_NAME, name); }


	@Override
	public String getElementName()
	{
		// For a medium the name is rebuilt from its current uid, not read from the stored
		// MEDIUM_NAME, so a stored name that differs is ignored.
		final Media medium = getMedium();
		if (medium != null)
		{
			return MEDIA_REF_PREFIX + medium.getUid();
		}
		else
		{
			final String name = (String) get(MEDIUM_NAME); // direct access
			return (name != null) ? name : getFolderName();
		}
	}

	@Deprecated
	public String getFolderName()
	{
		if (getType() == BinaryMedium.Type.FOLDER)
		{
			final MediaFolder folder = getFolder();
			if (folder != null)
			{
				return MEDIA_FOLDER_REF_PREFIX + folder.getName();
			}
			return (String) get(MEDIUM_NAME);
		}
		return null;
	}


	@Deprecated
	public void setFolderName(final String folderName)
	{
		// Normalises to the folder prefix: an empty string gives null, a name already carrying
		// MEDIA_FOLDER_REF_PREFIX is kept, and MEDIA_REF_PREFIX plus "docs" or a bare "docs" both
		// become MEDIA_FOLDER_REF_PREFIX plus "docs"; MEDIA_REF_PREFIX alone becomes null.
		String name = folderName;
		if (StringUtil.isEmpty(name))
		{
			name = null;
		}
		else if (!name.startsWith(MEDIA_FOLDER_REF_PREFIX))
		{
			if (name.startsWith(MEDIA_REF_PREFIX))
			{
				name = name.substring(MEDIA_REF_PREFIX.length());
			}
			if (name.length() == 0)
			{
				name = null;
			}
			else
			{
				name = MEDIA_FOLDER_REF_PREFIX + name;
			}
		}
		setElementName(name);
	}


	@Override
	public Picture getPicture()
	{
		final Media medium = getMedium();
		// Resolved for the language given at construction; null whenever the type is not MEDIUM.
		return (medium == null) ? null : medium.getPicture(_language);
	}


	@Override
	public File getFile()
	{
		final Media medium = getMedium();
		return (medium == null) ? null : medium.getFile(_language);
	}

	@Override
	public String getRemoteName()
	{ return (String) get(REMOTE_NAME); }

	@Override
	public void setRemoteName(final String remoteName)
	{ set(REMOTE_NAME, StringUtil.isEmpty(remoteName) ? null : remoteName); }


	@Override
	public String toString()
	{
		final String s = getElementName();
		return (s == null) ? "" : s;
	}

	/**
	 * Only the element name counts, so a value holding just an alt text or remote name is still
	 * empty.
	 */
	@Override
	public boolean isEmpty()
	{ return StringUtil.isEmpty(getElementName()); }

	@Override
	public boolean equals(final Object obj)
	{
	    if(this == obj)
		{
			return true;
		}

		// Compares through the BinaryMedium accessors, so type and language play no part, and any
		// BinaryMedium implementation can be equal to this one.
		if(obj instanceof BinaryMedium)
		{
			final BinaryMedium other = (BinaryMedium) obj;
			return  ( ( Objects.equal( getElementName(), other.getElementName() ) ) &&
			          ( Objects.equal( getRemoteName(), other.getRemoteName() ) ) &&
					  ( Objects.equal( getAltText(), other.getAltText() ) ) );
		}

		return false;
	}

	@Override
	public int hashCode()
	{ return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(213, getElementName()), getRemoteName()), getAltText()); }


	@Override
	public void addChangeListener(final ValueChangeListener listener)
	{
		if (_notifier == null)
		{
			return;
		}
		_notifier.addChangeListener(listener);
	}


	@Override
	public void removeChangeListener(final ValueChangeListener listener)
	{
		if (_notifier == null)
		{
			return;
		}
		_notifier.removeChangeListener(listener);
	}

	protected void notifyListener(final String feature, final Object oldValue, final Object newValue)
	{
		// NullSafe.equal makes a change from null to null, or to an equal value, fire nothing.
		if ((_notifier == null) || _adjusting.get() || NullSafe.equal(oldValue, newValue))
		{
			return;
		}
		_notifier.notifyListeners(feature, oldValue, newValue);
	}
}
