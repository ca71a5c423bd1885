/*
 * Table cell renderer that turns RenderableValue cells into components, building each renderable
 * in the background. The first paint of a cell stores a placeholder and shows an animated loading
 * indicator. A task then creates and prepares the renderable, caches it, and triggers a repaint.
 * Later paints render from the cache through one shared Renderer per renderer type, placed inside
 * a Viewport panel. A counter of pending tasks decides when the loading indicator's animation is
 * wired to the table.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderableValue;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.DelayedRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.NotRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for {@link RenderableValue renderable values}.
 */
public class RenderableValueRenderer extends DefaultTableCellRenderer {
	private static final PreparingRenderable PREPARING_RENDERABLE = new PreparingRenderable();
	private static final NotRenderable NOT_RENDERABLE = new NotRenderable();

	private final RenderContext _context;
	private final Viewport _component;
	/**
	 * Soft cache of up to 1000 entries, keyed by view row and model column. clearCache empties it,
	 * which forces every visible cell to be prepared again.
	 */
	private final Cache<String, Renderable<?>> _cache;
	/**
	 * One renderer per renderer type, reused for every cell. An entry that maps to null marks a
	 * type without a factory.
	 */
	private final Map<Class<?>, Renderer> _rendererCache;
	/**
	 * Number of background preparations still running. The first one attaches the table as the
	 * indicator's image observer and the last one detaches it.
	 */
	private final AtomicInteger _preparingRenderableCounter;
	private final LoadingIndicator _loadingIndicator;

	/**
	 * Creates a new renderable value renderer.
	 * @param context the render context
	 */
	public RenderableValueRenderer(final RenderContext context) {
		_context = context;
		_component = new Viewport();
		_loadingIndicator = new LoadingIndicator();
		_cache = Cache.Factory.create(CacheType.SOFT, 1000);
		_rendererCache = new HashMap<>();
		_preparingRenderableCounter = new AtomicInteger(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		final String key = row + ":" + table.convertColumnIndexToModel(column);
		Renderable<?> renderable = _cache.get(key);
		// A value that is not a RenderableValue gets NOT_RENDERABLE without being cached, so it is
		// checked again on each paint.
		if (renderable == null && !(value instanceof RenderableValue)) {
			renderable = NOT_RENDERABLE;
		} else if (renderable == null) {
			renderable = PREPARING_RENDERABLE;
			// The placeholder is stored before the task starts, so repaints of the same cell while
			// it is pending do not start duplicate tasks.
			_cache.set(key, PREPARING_RENDERABLE);
			if (_preparingRenderableCounter.get() == 0) {
				_loadingIndicator.setImageObserver(new TableObserver(table));
			}
			_preparingRenderableCounter.incrementAndGet();
			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					final RenderableValue renderableValue = (RenderableValue) value;
					final Renderable<?> renderable = renderableValue.createRenderable(_context);
					if (renderable instanceof DelayedRenderable) {
						@SuppressWarnings("unchecked") final DelayedRenderable<?> delayedRenderable = (DelayedRenderable<?>) renderable;
						delayedRenderable.prepare();
					}
					// Replaces the placeholder. The repaint below then makes the table ask for
					// this cell again, and the next lookup finds the finished renderable.
					_cache.set(key, renderable);
					if (_preparingRenderableCounter.decrementAndGet() == 0) {
						_loadingIndicator.setImageObserver(null);
					}
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							table.repaint(table.getVisibleRect());
						}
					});
				}
			});
		}
		// Identity comparison against the shared placeholder, because PreparingRenderable does not
		// override equals.
		if (PREPARING_RENDERABLE.equals(renderable)) {
			// The indicator is sized to the row height and takes the selection or table
			// background, so it blends into the row.
			_loadingIndicator.setSize(table.getRowHeight(row));
			if (isSelected) {
				_loadingIndicator.setBackground(table.getSelectionBackground());
			} else {
				_loadingIndicator.setBackground(table.getBackground());
			}
			return _loadingIndicator;
		}
		return render(renderable, table, isSelected, row, column);
	}

	private <R extends Renderer> JComponent render(final Renderable<R> renderable, final JTable table, final boolean isSelected, final int row, final int column) {
		final Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
		// A null background leaves the panel transparent instead of painting nothing over the
		// cell.
		_component.setOpaque(background != null);
		_component.setBackground(background);

		final R renderer = getRenderer(renderable);
		if (renderer != null) {
			// The renderer is shared between cells, so it is reset before render to clear any
			// state left by the previous cell.
			renderer.reset();
			renderable.render(renderer);
			final Rectangle cellRect = table.getCellRect(row, column, true);
			final JComponent rendererComponent = renderer.getComponent();
			_component.setView(rendererComponent, renderable.isDefault());
			// Gives the component the real cell size. TextRenderer compares this size with its
			// preferred size to decide whether to show a tooltip and the overflow icon.
			rendererComponent.setBounds(cellRect);
			// The table asks the returned Viewport for tooltips, so the renderer's tooltip is
			// copied onto it.
			_component.setToolTipText(rendererComponent.getToolTipText());
		} else {
			_component.setView(null, false);
			_component.setToolTipText(null);
		}
		return _component;
	}

	private <R extends Renderer> R getRenderer(final Renderable<R> renderable) {
		final Class<R> rendererType = renderable.getRendererType();
		@SuppressWarnings("unchecked") R renderer = (R) _rendererCache.get(rendererType);
		// The containsKey check separates a cached null from a type that has never been looked up,
		// so the warning is logged once per type.
		if (renderer == null && !_rendererCache.containsKey(rendererType)) {
			final RendererFactory<R> rendererFactory = RendererFactories.getFactory(rendererType);
			if (rendererFactory != null) {
				renderer = rendererFactory.create(_context);
				_rendererCache.put(rendererType, renderer);
			} else {
				Logging.logWarning("No renderer factory registered for type '" + rendererType.getName() + "'", RenderableValueRenderer.class);
				_rendererCache.put(rendererType, null);
			}
		}
		return renderer;
	}

	/**
	 * Clears the cache of prepared renderables, e.g. if the content changed or may change.
	 */
	public void clearCache() {
		_cache.clear();
	}

	private static class TableObserver implements ImageObserver {
		private final JTable _table;

		TableObserver(final JTable table) {
			_table = table;
		}

		@Override
		public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
			// FRAMEBITS marks a new animation frame and ALLBITS a finished image; either one
			// triggers a repaint of the visible area.
			if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
				_table.repaint(_table.getVisibleRect());
			}
			// Returning false ends further updates once the image is complete or loading was
			// aborted.
			return (infoflags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
		}
	}

	/**
	 * Marker renderable placed in the cache while preparation runs. Its NullRenderer type means it
	 * would draw an empty label.
	 */
	private static class PreparingRenderable implements Renderable<NullRenderer> {
		@Override
		public Class<NullRenderer> getRendererType() {
			return NullRenderer.class;
		}

		@Override
		public boolean isDefault() {
			return false;
		}

		@Override
		public void render(final NullRenderer renderer) {
			//used as a placeholder
		}
	}

	private static class Viewport extends JPanel {
		private boolean _forDefault;

		Viewport() {
			super(new BorderLayout(0, 0));
		}

		/**
		 * Replaces the previous cell's view. forDefault controls the dimming in paintChildren.
		 */
		void setView(final JComponent view, final boolean forDefault) {
			_forDefault = forDefault;
			removeAll();
			if (view != null) {
				add(view, BorderLayout.CENTER);
			}
		}

		@Override
		protected void paintChildren(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g;
			GuiUtil.configureGraphics(g2);
			final Composite composite = g2.getComposite();
			// Default values are drawn at 40% opacity. The original composite is restored
			// afterwards so the dimming does not affect other painting.
			if (_forDefault) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
			}
			super.paintChildren(g);
			g2.setComposite(composite);
		}
	}
}
