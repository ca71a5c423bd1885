/*
 * Holds the display state of one thumbnail for a store element in a given language. The
 * constructor picks an icon at once, or leaves it null for a picture medium whose preview
 * ThumbNailQueue's loader fetches later through getPicture and setIconThreadSafe. Each icon change
 * marks the Observable as changed and notifies observers with a fixed marker, so views can
 * repaint. addWeakObserver wraps observers so they need not be removed by hand. Equality and hash
 * code depend only on element and language, so the queue treats two infos for the same element and
 * language as one entry.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.mediastore.MediaImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Datenklasse für die Speicherung der ThumbNail-Informationen.
 */
public class ThumbNailInfo
    extends Observable
{
	
	/**
	 * Marker handed to observers as the argument of each icon change made through setIcon.
	 */
	private static final Object IMAGESET = "imageSet";
	
	/** Language */
	private final Language _language;

	/**
	 * When true, the default file icon comes from StoreElementIcons.getIcon instead of the
	 * extension-based icon; see _setDefaultFileIcon.
	 */
	private final boolean _useLanguageOverlay;

	/** Icon des ThumbNails. */
	private Icon _icon;

	/** Media */
	private Media _media;
	/** StoreElement, dessen Icon angezeigt wird. */
	private IDProvider _idProvider;
	/**
	 * the broker for this thumb nail. This is needed for accessing providers and agents, e.g. for thumbnail snippets
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Convenience form without the language overlay for default file icons.
	 */
	public ThumbNailInfo( final IDProvider cmsStoreElement, final Language language, final SpecialistsBroker broker )
	{
		this(cmsStoreElement, language, false, broker);
	}

	public ThumbNailInfo( final IDProvider cmsStoreElement, final Language language, final boolean useLanguageOverlay, final SpecialistsBroker broker )
	{
		this._language = language;
		this._idProvider = cmsStoreElement;
		this._useLanguageOverlay = useLanguageOverlay;
		this._broker = broker;
		// init runs last because it reads all four fields set above.
		init();
	}

	/**
	 * The observer is only weakly held, so registering it does not keep it reachable; once it is
	 * collected, its wrapper removes itself on the next notification.
	 */
	public void addWeakObserver( final Observer o )
	{
		addObserver( new WeakObserver( o ) );
	}

	/**
	 * Chooses the icon in a fixed order: snippet thumbnail first, then page references and
	 * document groups, then unreadable elements, then media, then a generic element icon. A branch
	 * that sets no icon leaves _icon null, so isLoaded stays false.
	 */
	private void init()
	{
		// snippet support. supporting stores will return an image
		if ( _idProvider instanceof SnippetSupport )
		{
			final BaseContext context = BaseContextImpl.createContext( _broker );
			final SnippetProvider snippetProvider = ( (SnippetSupport)_idProvider ).getSnippetProvider( context );
			if ( snippetProvider != null )
			{
				// A null language falls back to the project's master language only for this
				// snippet lookup; later branches pass _language unchanged.
				final Language language = _language == null ? _idProvider.getProject().getMasterLanguage() : _language;
				final Image<?> thumbnail = snippetProvider.getThumbnail( language );
				if ( thumbnail != null )
				{
					final Icon icon = thumbnail.supply( new Image.Consumer<Icon>()
					{
						@Override
						public Icon consume( final Icon icon )
						{
							return icon;
						}

						@Override
						public Icon consume( final String url )
						{
							return Images.createIconFromUrl( url );
						}

						@Override
						public Icon consume( final Media media )
						{
							// fall back to old mechanism
							_media = media;
							return null;
						}
					} );
					// successfully retrieved an image?
					if ( icon != null )
					{
						setIcon( icon );
						return;
					}
					// no image, but got Picture?
					if ( getPicture() != null )
					{
						// The element is swapped for the medium, so getName, getIDProvider and
						// equality then refer to the picture, while the icon stays null for a
						// later getPicture reader such as ThumbNailQueue's loader.
						_idProvider = _media;
						return;
					}
				}
			}
		}

		if ( _idProvider instanceof PageRef )
		{
			// PageRef
			if ( ( (PageRef)_idProvider ).isStartNode() )
			{
				setIcon( IconLibrary.thumbnailPageRefStartNode );
			}
			else
			{
				setIcon( IconLibrary.thumbnailPageRef );
			}
		}
		else if ( _idProvider instanceof DocumentGroup )
		{
			// DocumentGroup
			setIcon( IconLibrary.thumbnailDocumentGroup );
		}
		else if ( !_idProvider.getPermission().canRead() )
		{
			// no permission
			if ( !( _idProvider instanceof Media ) )
			{
				// Without read permission no preview is read; non-media elements still get their
				// type icon when one exists, and media always get the unknown thumbnail.
				final ImageIcon icon = StoreElementIcons.getIcon( _idProvider );
				if ( icon != null )
				{
					setIcon( icon );
				}
				else
				{
					setIcon( IconLibrary.thumbnailUNKNOWN );
				}
			}
			else
			{
				setIcon( IconLibrary.thumbnailUNKNOWN );
			}

		}
		else if ( _idProvider instanceof Media )
		{
			_media = (Media) _idProvider;
			// Only file media get an icon here; pictures keep a null icon for lazy preview
			// loading, and a file with no version in _language sets nothing.
			if ( _media.getType() == Media.FILE )
			{
				try
				{
					final File file = _media.getFile( _language );
					if ( file != null )
					{
						// A stored preview is decoded into an ImageIcon and decorated with a
						// file-type overlay; without one, or on a read failure, the default file
						// icon is used.
						final byte[] previewImage = file.getPreviewImage();
						if ( previewImage != null )
						{
							//Create Image
							final ImageIcon overlayIcon = StoreElementIcons.getFileTypeOverlayIcon( _media, _language, true, new ImageIcon( previewImage ) );
							setIcon( overlayIcon );
						}
						else
						{
							_setDefaultFileIcon();
						}
					}
				}
				catch ( final IOException ignore )
				{
					_setDefaultFileIcon();
				}

			}
		}
		else
		{
			final ImageIcon icon = StoreElementIcons.getIcon( _idProvider );
			if ( icon != null )
			{
				setIcon( icon );
			}
		}
	}

	/**
	 * Falls back to a generic unknown-file thumbnail when the chosen lookup, own icon or
	 * extension-based icon, returns nothing.
	 */
	private void _setDefaultFileIcon()
	{
		ImageIcon imageIcon;
		if ( _useLanguageOverlay )
		{
			imageIcon = StoreElementIcons.getIcon( _media );
		}
		else
		{
			imageIcon = StoreElementIcons.getExtensionBasedIcon( _media, _language, false );
		}
		if ( imageIcon != null )
		{
			setIcon( imageIcon );
		}
		else
		{
			setIcon( IconLibrary.thumbnailFileTypeBigUnknown );
		}
	}

	public String getName()
	{
		return _idProvider.getDisplayName( _language );
	}
	
	public IDProvider getIDProvider()
	{
		return _idProvider;
	}

	public Language getLanguage()
	{
		return _language;
	}

	/**
	 * Liefert die Picture zu diesem ThumbNail. Diese enthält in erster Linie das Vorschaubild.
	 * @return Picture oder null.
	 */
	protected Picture getPicture()
	{
		// Returns null for non-picture media and when no medium is known yet. For a remote picture
		// missing the requested language, the project's master language is used; otherwise the
		// InvalidLanguageException propagates to the caller.
		if ( _media != null && _media.getType() == Media.PICTURE )
		{
			try
			{
				// get media storeElement as picture of selected language.
				return _media.getPicture( _language );
			}
			catch ( final MediaImpl.InvalidLanguageException e )
			{
				// determine, if the media is a remote store element
				if ( StoreElements.isRemote( _media ) )
				{
					// get master language for picture media.
					final Language remoteMasterLanguage = _media.getProject().getMasterLanguage();
					// return picture of masterlanguage
					return _media.getPicture( remoteMasterLanguage );
				}
				else
				{
					throw e;
				}
			}
		}
		else
		{ return null; }
	}

	/**
	 * Liefert das Icon dieses ThumbNailInfos.
	 * Dies kann zum Beispiel das Icon des referenzierten StoreElements, das Icon des Media-Typen
	 * oder ein Icon für die PageRef sein.
	 * @return Icon.
	 */
	public Icon getIcon()
	{
		return _icon;
	}

	/** Setzt das ThumbNail-Icon und benachrichtigt die Observer. */
	public void setIcon( final Icon icon )
	{
		// setChanged must come before notifyObservers, otherwise Observable skips the
		// notification.
		_icon = icon;
		setChanged();
		notifyObservers( IMAGESET );
	}

	/**
	 * Setzt das Thumbnail-Icon, als wäre der Aufruf im Swing Thread erfolgt.
	 */
	public void setIconThreadSafe( final Icon image )
	{
		// On the event dispatch thread the icon is set at once; elsewhere the call is queued
		// there, so observers are notified on that thread and getIcon may still return the old
		// value right after this returns.
		if ( SwingUtilities.isEventDispatchThread() )
		{
			setIcon( image );
		}
		else
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				@Override
				public void run()
				{
					setIcon( image );
				}
			} );
		}
	}

	public boolean isLoaded()
	{
		// True once any icon, including a fallback, has been set; dispose resets it.
		return _icon != null;
	}

	public void dispose()
	{
		// Clears only the icon, without notifying observers; ThumbNailQueue calls this on entries
		// it evicts once its capacity is exceeded.
		_icon = null;
	}

	@Override
	public String toString()
	{
		return _idProvider != null
				?
				_idProvider.getId() + ":"
						+ _idProvider.getName()
				:
				"storeElement == null";
	}

	@Override
	public int hashCode()
	{
		// Matches equals: both use only element and language, so the icon does not affect lookups
		// in the queue's lists.
		return Objects.hashCode( _idProvider ) * 31 + Objects.hashCode( _language );
	}

	@Override
	public boolean equals( final Object o )
	{
		// Any argument that is not a ThumbNailInfo, including null, yields false; instances go to
		// the typed overload.
		return o == this || o instanceof ThumbNailInfo ? equals( (ThumbNailInfo) o ) : false;
	}

	public boolean equals( final ThumbNailInfo o )
	{
		return Objects.equal( _idProvider, o._idProvider )
				&& Objects.equal( _language, o._language );
	}

	private class WeakObserver
		extends WeakReference<Observer>
		implements Observer
	{
		private WeakObserver( final Observer referent )
		{
			super( referent );
		}

		@Override
		public void update( final Observable o, final Object arg )
		{
			// Once the referent has been collected, the wrapper unregisters itself from this
			// ThumbNailInfo instead of forwarding.
			final Observer observer = get();
			if ( observer != null )
			{
				observer.update( o, arg );
			}
			else
			{
				deleteObserver( this );
			}
		}
	}
}
