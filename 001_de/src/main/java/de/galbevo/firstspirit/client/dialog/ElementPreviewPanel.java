/*
 * Shows a preview of the element picked in the owning dialog by swapping the single centered child
 * of one panel each time the element or the panel's size changes. Elements whose store element
 * provides a preview image get a label with the image scaled to fit, decoded from bytes and kept
 * in a soft cache keyed by id. Media and media folders get a thumbnail browser that is built once
 * and reused, and anything else gets a "no preview" text. ResizePanel calls resize on size
 * changes, which reruns setGuiStoreElement with the last element, so the scale always follows the
 * current panel size. The browser reports thumbnail selection and show requests back to the owner,
 * and its settings object supplies the sorted, filtered iterator it walks.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ConcurrentSoftCache;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.AccessThumbNailView;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMedia;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaFolder;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaBrowserSettingsFilter;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.BrowserSettings;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.common.FilteredIterator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Panel, das die Vorschau für ausgewählte Elemente in der {@link AccessTreeInputDialog}-Datenansicht anzeigt
 */
public class ElementPreviewPanel {
	/**
	 * The component handed out by getPreviewComponent; its whole content is removed and rebuilt on
	 * every update.
	 */
	private final ResizePanel _panel;
	/**
	 * Filled only by getPreviewImage and emptied by dispose, so repeated resizes reuse the decoded
	 * image instead of decoding the bytes again.
	 */
	private final Cache<Long, BufferedImage> _imageCache;
	/**
	 * Built on first use by getMediaPreview and reused for every later media element, so the
	 * popup-menu choices persist across selections.
	 */
	private MediaPreview _mediaPreview;
	private AccessTreeInputDialog _owner;

	/**
	 * Kept so resize can rebuild the same preview at the new size; null is allowed and falls
	 * through to the no-preview label.
	 */
	private GuiStoreElement _lastElement;

	/**
	 * Konstruktor
	 * @param owner Besitzer
	 */
	public ElementPreviewPanel(final AccessTreeInputDialog owner) {
		_owner = owner;
		// The back reference lets the panel trigger resize whenever its size or bounds change.
		_panel = new ResizePanel(this,new BorderLayout(0, 0));
		_panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_imageCache = new ConcurrentSoftCache<Long, BufferedImage>();
	}

	private GuiHost getHost() {
		return _owner.getHost();
	}

	/**
	 * Liefert die Vorschaukomponente
	 * @return komponente
	 */
	public JPanel getPreviewComponent() {
		return _panel;
	}

	/**
	 * Setzt das Element, für welches die Vorschau angezeigt wird
	 * @param element {@link GuiStoreElement}
	 */
	public void setGuiStoreElement(final GuiStoreElement element) {
		// Stored before rebuilding so that a resize fired by the layout during this rebuild
		// redraws the same element.
		_lastElement=element;
		_panel.removeAll();
        // Taken after removeAll and restored below, so the new child does not raise the panel's
        // preferred size and the surrounding layout stays in charge of its size.
        final Dimension prefSize = _panel.getPreferredSize();
		if (element != null && element.getStoreElement() instanceof PreviewImageProvider) {
			// The image gets the current size minus a 15 px margin, e.g. a 300x200 panel allows
			// 285x185; before the first layout the size is 0, giving -15, which getPreviewLabel
			// raises to 10.
			final Dimension dim = _panel.getSize();
			final int width = (int)dim.getWidth() - 15;
			final int height = (int)dim.getHeight() - 15;

			_panel.add(getPreviewLabel((PreviewImageProvider)element.getStoreElement(), element.getLabel(), width, height),
						BorderLayout.CENTER);
		} else if (element instanceof GuiMedia || element instanceof GuiMediaFolder) {
			getMediaPreview().setElement(element);
			_panel.add(getMediaPreview(), BorderLayout.CENTER);
		} else {
			_panel.add(new JLabel(getHost().getResourceBundle().getString("fs-resource.fs.client.gui.dialog.ElementPreviewPanel_NoPreview"), SwingConstants.CENTER),
					BorderLayout.CENTER);
		}

        _panel.setPreferredSize(prefSize);
        // A zero minimum lets the container shrink the panel, and that shrinking is what fires the
        // next rebuild.
        _panel.setMinimumSize(new Dimension(0,0));
        // Children changed while the panel may already be visible, so layout and painting must be
        // redone.
        _panel.revalidate();
        _panel.repaint();
	}

	/**
	 * Entsorgt das Preview-Panel
	 */
	public void dispose() {
		// After this the owner reference is null, so the panel must not be updated again.
		_imageCache.clear();
		_panel.removeAll();
		_mediaPreview = null;
		_lastElement = null;
		_owner = null;
	}

	/**
	 * Liefert ein ausgewähltes Thumbnail <b>(wenn sich das Vorschau-Element auf einen MediaFolder bezieht)</b>
	 * @return {@link ThumbNail}
	 */
	public ThumbNail getSelectedThumbNail() {
		// Builds the media browser if it does not exist yet, so this never returns from a null
		// browser.
		return getMediaPreview().getSelectedThumbNail();
	}

	public void resize() {
		// Reruns the full rebuild, including the image scaling, for the element shown last.
		setGuiStoreElement(_lastElement);
	}

	private JLabel getPreviewLabel(PreviewImageProvider provider, String frameLabel, int width,
								   int height) {
		// A null image means no bytes or a decoding error; both end in the no-preview label at the
		// bottom.
		final BufferedImage origImage = getPreviewImage(provider);
		if (origImage != null) {
			if (width < 10) {
				width = 10;
			}
			if (height < 10) {
				height = 10;
			}
			// The scale is the smaller of the two per-axis factors and only shrinks, e.g. an
			// 800x400 image in 285x185 gives y 0.4625 and x 0.35625, so 0.35625 and a 285x143
			// result.
			float xFactor = 1f;
			float yFactor = 1f;
			if (origImage.getHeight() > height) {
				yFactor = (float)height / origImage.getHeight();
			}

			if (origImage.getWidth() > width){
				xFactor = (float)width / origImage.getWidth();
			}
			final float factor = Math.min(xFactor, yFactor);
			final Image scaledImage;
			// A factor of exactly 1 means the image already fits and is shown at its original
			// size, never enlarged.
			if (factor < 1.0f && factor > 0f) {
				final int newWidth = Math.round(origImage.getWidth() * factor);
				final int newHeight = Math.round(origImage.getHeight() * factor);
				// Very thin images can round to zero in one axis, e.g. 1000x1 at 0.3 gives height
				// 0, so the original is kept.
				if (newWidth > 0 && newHeight > 0) {
					scaledImage = origImage.getScaledInstance(newWidth, newHeight, Image.SCALE_AREA_AVERAGING);
				} else {
					scaledImage = origImage;
				}
			} else {
				scaledImage = origImage;
			}
			final ImageIcon icon = new ImageIcon(scaledImage);
			final JLabel label = new JLabel(icon);
			// A double click opens the unscaled original in its own window, titled with the
			// element label.
			label.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (e.getClickCount() == 2) {
						final ImageFrame frame = new ImageFrame(_owner.getDialog(), frameLabel, origImage);
						frame.setVisible(true);
						frame.toFront();
					}
				}
				@Override
				public void mousePressed(MouseEvent e) {
				}
				@Override
				public void mouseReleased(MouseEvent e) {
				}
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				@Override
				public void mouseExited(MouseEvent e) {
				}
			});
			return label;
		}
		return new JLabel(getHost().getResourceBundle().getString("fs-resource.fs.client.gui.dialog.ElementPreviewPanel_NoPreview"), SwingConstants.CENTER);
	}

	private MediaPreview getMediaPreview() {
		if (_mediaPreview == null) {
			final MediaBrowserSettingsFilter filter;
			// The browser gets its own filter built from the owner's flags, so the menu toggles
			// change only this copy; without a media filter all three kinds start visible.
			if (_owner.getSelectionFilter() instanceof MediaBrowserSettingsFilter) {
				final MediaBrowserSettingsFilter fil = (MediaBrowserSettingsFilter)_owner.getSelectionFilter();
				filter = new MediaBrowserSettingsFilter(fil.getShowMediaFolders(), fil.getShowPictures(), fil.getShowFiles());
			} else {
				filter = new MediaBrowserSettingsFilter(true, true, true);
			}
			_mediaPreview = new MediaPreview(_owner.getHost(), new TreeInputBrowserSettings(filter));
		}
		return _mediaPreview;
	}


	/**
	 * Looks up the cache by provider id and on a miss asks the provider for bytes; null bytes or
	 * an IOException cache nothing and return null, so the provider is asked again on the next
	 * call.
	 */
	private BufferedImage getPreviewImage(final PreviewImageProvider provider) {
		if (provider != null) {
			BufferedImage image = _imageCache.get(provider.getId());
			try {
				if (image == null) {
					byte[] bytes = provider.getPreviewImage();
					if (bytes != null) {
						image = ImageUtil.loadImageFromByteArray(bytes);
						_imageCache.set(provider.getId(), image);
					}
				}
				return image;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Resize-Panel
	 * (Erlaubt das Neuzeichnen des Panel-Inhalts im Zuge einer Vergrößerung des Dialogfensters)
	 */
	private static class ResizePanel extends JPanel {
		private final ElementPreviewPanel _elementPreviewPanel;

		ResizePanel(ElementPreviewPanel elementPreviewPanel, LayoutManager layout) {
			super(layout);
			_elementPreviewPanel = elementPreviewPanel;
		}

		@Override
		public void setSize(int width, int height) {
			super.setSize(width, height);
			_elementPreviewPanel.resize();
		}

		@Override
		public void setSize(Dimension dimension) {
			super.setSize(dimension);
			_elementPreviewPanel.resize();
		}

		@Override
		public void setBounds(int x, int y, int width, int height) {
			// The old bounds must be read before the super call, since afterwards they already
			// equal the new ones.
			final Rectangle b = getBounds();
			boolean changed = (b.x != x) || (b.y != y) || (b.width != width) || (b.height != height);
			super.setBounds(x, y, width, height);
			if (changed) {
				_elementPreviewPanel.resize();
			}
		}

		@Override
		public void setBounds(Rectangle r) {
			final Rectangle b = getBounds();
			boolean changed = (b.x != r.x) || (b.y != r.y) || (b.width != r.width) || (b.height != r.height);
			super.setBounds(r);
			if (changed) {
				_elementPreviewPanel.resize();
			}
		}
	}

	/**
	 * Thumbnail browser for media and media folders: transparent so the panel background shows,
	 * with scroll bars as needed and a popup menu rebuilt from the options below.
	 */
	private class MediaPreview extends AccessThumbNailView {

		private JMenu _languagesMenu;

		MediaPreview(GuiHost host, BrowserSettings settings) {
			super(GuiHostDelegatingSpecialistsBroker.from(host), settings);
			setOpaque(false);
			getThumbNailsPanel().setOpaque(false);
			getViewport().setOpaque(false);


			setVerticalScrollBar(new JScrollBar(SwingConstants.VERTICAL));
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);


			getVerticalScrollBar().setUnitIncrement(155);
			final JPopupMenu popupMenu = getMenu();
			// The inherited menu is cleared; the picture and file toggles are offered only when
			// the starting filter shows that kind, and they start checked.
			popupMenu.removeAll();
            final MediaBrowserSettingsFilter filter =
					(MediaBrowserSettingsFilter)getBrowserSettings().getFilter();
			if (filter.getShowPictures()) {
				final JCheckBoxMenuItem _pics =
						new JCheckBoxMenuItem(ElementPreviewPanel.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.store.gui.view.media.browser.showPics"));
				_pics.setSelected(true);
				_pics.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						final JCheckBoxMenuItem _i = (JCheckBoxMenuItem) e.getSource();
						final TreeInputBrowserSettings _settings =
							(TreeInputBrowserSettings)getBrowserSettings();
						if (_i.isSelected()) {
							((MediaBrowserSettingsFilter)_settings.getFilter()).setShowPictures(true);
						} else {
							((MediaBrowserSettingsFilter)_settings.getFilter()).setShowPictures(false);
						}
						MediaPreview _browser = getMediaPreview();
						_browser.refresh();
						_browser.repaint();
					}
				});
				popupMenu.add(_pics);
			}
			if (filter.getShowFiles()) {
				final JCheckBoxMenuItem files =
						new JCheckBoxMenuItem(ElementPreviewPanel.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.store.gui.view.media.browser.showFiles"));
				files.setSelected(true);
				files.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						final JCheckBoxMenuItem _i = (JCheckBoxMenuItem) e.getSource();
						final TreeInputBrowserSettings _settings =
							(TreeInputBrowserSettings)getBrowserSettings();
						if (_i.isSelected()) {
							((MediaBrowserSettingsFilter)_settings.getFilter()).setShowFiles(true);
						} else {
							((MediaBrowserSettingsFilter)_settings.getFilter()).setShowFiles(false);
						}
						MediaPreview _browser = getMediaPreview();
						_browser.refresh();
						_browser.repaint();
					}
				});
				popupMenu.add(files);
			}
			final JCheckBoxMenuItem _folders =
					new JCheckBoxMenuItem(ElementPreviewPanel.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.store.gui.view.media.browser.showFolders"));
			// Folders always start hidden: the item is unchecked and the filter flag is forced off
			// even if the owner's filter allowed folders.
			_folders.setSelected(false);
			if (filter.getShowMediaFolders()) {
				final TreeInputBrowserSettings _settings = (TreeInputBrowserSettings)getBrowserSettings();
				((MediaBrowserSettingsFilter)_settings.getFilter()).setShowMediaFolders(false);
			}
			_folders.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final JCheckBoxMenuItem _i = (JCheckBoxMenuItem) e.getSource();
					final TreeInputBrowserSettings _settings =
							(TreeInputBrowserSettings)getBrowserSettings();
					if (_i.isSelected()) {
						((MediaBrowserSettingsFilter)_settings.getFilter()).setShowMediaFolders(true);
					} else {
						((MediaBrowserSettingsFilter)_settings.getFilter()).setShowMediaFolders(false);
					}
					MediaPreview _browser = getMediaPreview();
					_browser.refresh();
					_browser.repaint();
				}
			});


			final JCheckBoxMenuItem _inhalt =
					new JCheckBoxMenuItem(ElementPreviewPanel.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.store.gui.view.media.browser.showFolderContent"));
			// The folder-content item mirrors scanFolders, which starts false, so only direct
			// children are listed at first.
			_inhalt.setSelected(getBrowserSettings().getScanFolders());
			_inhalt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final TreeInputBrowserSettings _settings =
							(TreeInputBrowserSettings)getBrowserSettings();
					_settings.setScanFolders (((JCheckBoxMenuItem) e.getSource())
								.isSelected());
					MediaPreview _browser = getMediaPreview();
					_browser.refresh();
					_browser.repaint();
				}
			});

			final List<Language> languages = ElementPreviewPanel.this._owner.getHost().getProject().getLanguages();
			// A language menu is offered only for more than one project language; the master
			// language is preselected and written into the settings, and with a single language
			// that one is used directly.
			if (languages.size() > 1) {
				_languagesMenu =
							new JMenu(ElementPreviewPanel.this.getHost().getResourceBundle().getString("globalLanguage"));
				final ButtonGroup _group = new ButtonGroup();


				for (Language language : languages) {
					final JRadioButtonMenuItem _lang
							= new JRadioButtonMenuItem(language.getName());
					if (language == ElementPreviewPanel.this._owner.getHost().getProject().getMasterLanguage()) {
						((TreeInputBrowserSettings)getBrowserSettings()).setLanguage(language);
						_lang.setSelected(true);
					} else {
						_lang.setSelected(false);
					}
					// The abbreviation travels as the action command and is matched back to a
					// Language in the listener; the first match wins.
					_lang.setActionCommand(language.getAbbreviation());
					_lang.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							final String _langName = ((JMenuItem) e.getSource()).getActionCommand();
							final TreeInputBrowserSettings _settings =
									(TreeInputBrowserSettings)getBrowserSettings();
							for (Language lang : languages) {
								if (lang.getAbbreviation().equals(_langName)) {
									_settings.setLanguage(lang);
									break;
								}
							}
							MediaPreview _browser = getMediaPreview();
							_browser.refresh();
							_browser.repaint();
						}
					});
					_group.add(_lang);
					_languagesMenu.add(_lang);
				}
			} else {
				((TreeInputBrowserSettings)getBrowserSettings()).setLanguage(languages.get(0));
			}

			// Final menu order: pictures, files, folders, folder content, then languages if
			// present.
			popupMenu.add(_folders);
			popupMenu.add(_inhalt);
			if (_languagesMenu != null) {
				popupMenu.add(_languagesMenu);
			}
			// The popup trigger is checked on both press and release because Swing platforms
			// differ in which of the two events carries it.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) {
						getMenu().show(MediaPreview.this, e.getX(), e.getY());
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) {
						getMenu().show(MediaPreview.this, e.getX(), e.getY());
					}
				}
			});
		}

		private JPopupMenu getMenu() {
			return _menu;
		}

		@Override
		public void selectionChanged(final ThumbNail thumbNail, final boolean selected) {
			super.selectionChanged(thumbNail, selected);
			if (thumbNail != null) {
				ElementPreviewPanel.this._owner.selectionChanged(
						ElementPreviewPanel.this._owner.getGuiStoreElement(thumbNail.getThumbNailInfo().getIDProvider()
						.getId()), false);
			}
		}

		@Override
		public void showMenu(ThumbNail thumbNail, int x, int y) {
			super.showMenu(thumbNail, x, y);
		}

		@Override
		public void show(ThumbNail thumbNail) {
			ElementPreviewPanel.this._owner.doOkClick();
		}
	}

	/**
	 * Mutable settings read by the browser; the language and folder scanning are changed by the
	 * popup menu, and the bit mask is only stored and returned.
	 */
	private class TreeInputBrowserSettings implements BrowserSettings {
		private boolean _scanFolders;
		private Language _language;
		private int _bitMask;
		private final MediaBrowserSettingsFilter _filter;

		TreeInputBrowserSettings(final MediaBrowserSettingsFilter filter) {
			_filter = filter;
		}

		public int getBitMask() {
			return _bitMask;
		}

		public final void setBitMask(int mask) {
			_bitMask = mask;
		}

		@Override
		public Language getSelectedLanguage() {
			return _language;
		}

		public void setLanguage(Language language) {
			_language = language;
		}

		@Override
		public boolean getScanFolders() {
			return _scanFolders;
		}

		public void setScanFolders(boolean val) {
			_scanFolders = val;
		}

		@Override
		public Iterator<StoreElement> getIterator(StoreElement root) {
			if (getScanFolders()) {
				return FilteredIterator.create(new SortedIterator((IDProvider)root),
						(Filter.TypedFilter<StoreElement>) _owner.getSelectionFilter());
			}
			final List<StoreElement> list =
                     root.getChildren((Filter.TypedFilter<StoreElement>)
								_owner.getSelectionFilter(), false).toList();
			Collections.sort(list);
			return list.iterator();
		}

		@Override
		public StoreElementFilter getFilter() {
			return _filter;
		}
	}

	/**
	 * Depth-first walk over IDProvider children in which each node's children are sorted by their
	 * natural order.
	 */
	private static class SortedIterator extends DepthFirstIterator<IDProvider> {
		SortedIterator(IDProvider root) {
			super(root);
			// first call on next() returns subelements of argument!
			// we want to include them into iteration
			next();
		}

		@Override
		protected Iterator<IDProvider> getChildIterator(IDProvider next) {
			// The children are copied into a list and sorted before iterating, so sibling order
			// does not depend on the store's order.
			final List<IDProvider> sortedChilds = next.getChildren(IDProvider.class).toList();
			Collections.sort(sortedChilds);
			return sortedChilds.iterator();
		}
	}

	/**
	 * Shows an image at its natural size in a dialog centered on the screen, e.g. an 800x600
	 * packed size on a 1920x1080 screen is placed at 560,240.
	 */
	private static class ImageFrame extends SelfDisposingDialog {

		ImageFrame(final JDialog parent, final String title, final BufferedImage image)
				throws HeadlessException {
			super(parent, title);
			setLayout(new BorderLayout(0, 0));
			final ImageIcon icon = new ImageIcon(image);
			final JLabel label = new JLabel(icon);
			add(label, BorderLayout.CENTER);
			pack();
			final Dimension size = getSize();
			final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds((int)(screen.width / 2 - size.getWidth() / 2.0f),
					(int)(screen.height / 2 - size.getHeight() / 2.0f),
					(int)size.getWidth(), (int)size.getHeight());
		}
	}
}
