package de.galbevo.firstspirit.client.gui.picture;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureCropData;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.gui.media.picture.SelectionListener;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.mediastore.ImageOrientation;
import de.galbevo.firstspirit.store.access.mediastore.PictureCropImage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphSelectionModel;

/**
 * Panel to select the cropping rectangle of an image used in the PictureCropDialog.
 */
public class PictureCropPanel implements PictureCropHost, ModificationAware {

	/** threshold below which no grid is drawn in the editor. */
	private static final int MIN_SCALEFACTOR_FOR_GRID = 4;

	// the image processing done on the original image before cropping
	private ImageOrientation _imageOrientation;

	// the cell representing the selection.
	private PictureCropSelectionCell _cropSelection;

	// boolean to store if some actions change the selection
	private boolean _changingSelection;

	// width and height of 'normalized' image (i.e. image with the current orientation applied).
	private int _imgHeight;
	private int _imgWidth;
	// position and size of the selection in absolute coordinates to the 'normalized' image.
	private int _selectionX;
	private int _selectionY;
	private int _selectionHeight;
	private int _selectionWidth;
	// factor by which the image scales (e.g. 1.3 -> 130% of original image)
	private double _scaleFactor;
	// width and height of the 'paper'
	private double _width;
	private double _height;
	// padding of image to left border ("_x px" from border)
	private int _x;
	// padding of image to top border ("_y px" from border)
	private int _y;
	// outer bounds of the image in the workspace.
	private Rectangle2D.Double _imageBounds;
	// inner bounds of the current selection.
	private Rectangle2D.Double _currentBounds;

	// the jgraph representing the image and the selection.
	private final PictureCropGraph _graph;
	// the picture currently being cropped
	private PictureCropImage _cropImage;
	// the container component for this panel
	private final JPanel _component;
    private ConcurrentLinkedQueue<SelectionListener> _selectionListeners;
	private boolean _modified;

	/**
	 * Constructor constructs all needed subcomponents, does not add them to hierarchy
	 */
	public PictureCropPanel() {
        // Placeholder orientation; load replaces it from the image's stored rotation and flip.
        _imageOrientation = ImageOrientation.FLIPPED_90;
		_scaleFactor = 1.0;


		// building model and graph behavior for object interactions
		final DefaultGraphModel graphModel = new DefaultGraphModel();
		_graph = new PictureCropGraph(graphModel);
		_graph.setOpaque(false);
		_graph.setBackground(null);
		_graph.setDoubleBuffered(false);
		final DefaultGraphSelectionModel selectionModel = new DefaultGraphSelectionModel(_graph);
		// single selection
		selectionModel.setSelectionMode(GraphSelectionModel.SINGLE_GRAPH_SELECTION);
		selectionModel.setChildrenSelectable(false);
		_graph.setSelectionModel(selectionModel);
		_graph.getModel().addGraphModelListener(new GraphModelListener() {
			@Override
			public void graphChanged(final GraphModelEvent e) {
				// Every model change, including user drags, is mapped back to pixel coordinates
				// and clamped here.
				checkSelectionCellBounds();
			}
		});
		_graph.setMarqueeHandler(new PictureCropMarqueeHandler(this));

		_component = new JPanel(new GridBagLayout());
		_component.setAlignmentX(0.5f);
		_component.setAlignmentY(0.5f);
		_component.add(_graph, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		_component.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				redrawImage();
			}
		});
		// At construction the panel has no size yet, so both paper dimensions are 0 here.
		calculateVisibleWorkspaceBounds();
	}

	public JComponent getComponent() {
		return _component;
	}

	public Dimension getImageSize() {
		return new Dimension(_imgWidth, _imgHeight);
	}


    /**
	 * Loads a new image to show. Can be used to refresh the view.
	 *
	 * @param cropImage Needs to hold the image to crop and all information to restore the selection to it
	 */
    public void load(final PictureCropImage cropImage) {
		// Suppresses selection writes from graph events while the old cell is removed and the new
		// one inserted; otherwise those events would overwrite the values restored below.
		setChangingSelection(true);
		removeSelection();
		this._cropImage = cropImage;

		_imageOrientation = ImageOrientation.valueOf(cropImage.getRotation(), cropImage.isFlipped());
		final BufferedImage image = cropImage.getImage();

		final Rectangle2D selection = cropImage.getSelection();
		// A stored selection wins; otherwise a fixed target resolution is centered, and a
		// free-size crop starts with an empty selection.
		if (selection != null) {
			// restore selection
			_selectionX = (int) selection.getX();
			_selectionY = (int) selection.getY();
			_selectionWidth = (int) selection.getWidth();
			_selectionHeight = (int) selection.getHeight();
		} else if (!isSelectionSizeVariable()) {
			// no selection given but a fixed resolution -> try to center the required resolution
			final Dimension targetResolution = cropImage.getAdjustedTargetResolution();
			// Centers the target area, e.g. a 1000x800 image with a 400x300 target gives x 300, y
			// 250. If the target is larger than the image the origin is negative and
			// fixInvalidSelection clamps it to 0.
			final boolean swapped = _imageOrientation.getDegree() % 180 == 90;
			_selectionX = (int) (((swapped ? image.getHeight() : image.getWidth()) - targetResolution.getWidth()) / 2);
			_selectionY = (int) (((swapped ? image.getWidth() : image.getHeight()) - targetResolution.getHeight()) / 2);
			_selectionWidth = (int) targetResolution.getWidth();
			_selectionHeight = (int) targetResolution.getHeight();
		} else {
			// otherwise selection is 0,0,0,0
			_selectionX = 0;
			_selectionY = 0;
			_selectionWidth = 0;
			_selectionHeight = 0;
		}

		// Image bounds and the offset must be current before fixInvalidSelection, which converts
		// through _x, _y and _scaleFactor.
		recalculateImageBounds();
		fixInvalidSelection();

		_graph.getGraphLayoutCache().setResizesParentsOnCollapse(false);
		_graph.getGraphLayoutCache().setAutoSizeOnValueChange(false);
		_graph.setAutoResizeGraph(false);
		_graph.setMoveBelowZero(false);
		_graph.setMoveOutOfGroups(false);
		_graph.setBendable(true);
		_graph.setXorEnabled(true);
		insertSelection();
		setChangingSelection(false);
        // A freshly loaded image counts as unmodified even though inserting the selection fired
        // change events.
        _modified = false;
	}

    public boolean isModified() {
        return _modified;
    }


    /**
	 * Rotate current image 90° to the left. Imminent refresh of the view.
	 */
	public void rotateLeft() {
		_imageOrientation = _imageOrientation.rotateLeft();
		redrawImage();
	}

	/**
	 * Rotate current image 90° to the right. Imminent refresh the view.
	 */
	public void rotateRight() {
		_imageOrientation = _imageOrientation.rotateRight();
		redrawImage();
	}

	/**
	 * Flip current image horizontal. Imminent refresh of the view.
	 */
	public void flipHorizontal() {
		_imageOrientation = _imageOrientation.flipHorizontally();
		redrawImage();
	}

	/**
	 * Flip current image vertical. Imminent refresh of the view.
	 */
	public void flipVertical() {
		_imageOrientation = _imageOrientation.flipVertically();
		redrawImage();
	}

	/**
	 * Adjust the size of the selection rectangle to the required crop section and restrict to image bounds.
	 * The selection rectangle keeps its center.
	 */
	public void fitSelectionToResolution() {
		if (_cropImage == null) return;
		final Dimension targetResolution = _cropImage.getAdjustedTargetResolution();
		// Only for fixed resolutions that are strictly smaller than the image in both directions;
		// otherwise nothing changes.
		if (!isSelectionSizeVariable() && targetResolution.getWidth() < _imgWidth && targetResolution.getHeight() < _imgHeight) {
			// Keeps the center: the origin shifts by half the size difference. A 200x100 selection
			// at 50,50 fitted to 400x300 would move to -50,-50, so the origin is then clamped into
			// the image.
			setRealSelectionBounds(Math.max(0, Math.min(_imgWidth - (int) targetResolution.getWidth(), _selectionX - (int) ((targetResolution.getWidth() - _selectionWidth) / 2.0))),
                                   Math.max(0, Math.min(_imgHeight - (int) targetResolution.getHeight(), _selectionY - (int) ((targetResolution.getHeight() - _selectionHeight) / 2.0))),
									(int) targetResolution.getWidth(),
									(int) targetResolution.getHeight());
			_cropSelection.setBounds(createSelectionBounds());
			redrawImage();
		}
	}

	/**
	 * Save the current selection and image preprocessing
	 * @return a mutable PictureCropImage, or null if the media store rejected the upload
	 */
	public PictureCropImage store() {
		if(_cropImage == null) return null;
		final Rectangle selection = getRealSelectionBounds();
		// A null selection (empty while a fixed resolution is required) or an invalid one cannot
		// be stored and raises IllegalStateException.
		if(isSelectionValid() && selection != null) {
			// set properties to current crop info
			try {
				final ImageOrientation imageOrientation = getImageProcessing();
				_cropImage.store(selection, imageOrientation);
			} catch (final UploadRejectedException e) {
				final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(_cropImage.getMedia().getProject().getUserService());
				final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
				final String message = Localizables.getExceptionMessage(e, localizationAgent);
				Logging.logError("error during save of:'" + e.getStoreElement().getName() + "(ID:" + e.getStoreElement().getId() + ')' + '\n' + message, e, PictureCropDialog.class);
				CMSDialog.showErrorDialog(_component, localizationAgent.getMessage("fs-resource.fs.store.access.mediastore.MediaConstraintsException_DuringSave") + '\n' + message, e);
				return null;
			} catch (final IOException e) {
				// IOException is rethrown unchecked, so callers do not need to declare it.
				throw new IOError(e);
			}
            _modified = false;
            return _cropImage;
		} else {
			throw new IllegalStateException("Selection is not valid!");
		}

	}

	/*
	 * ################################ ALL METHODS BEYOND THIS POINT ARE JUST FOR THE INNER WORKINGS OF THE GRAPH ################################
	 */
	/**
	 * Make sure the selection stays within the image bounds and notify the listeners.
	 */
	private void checkSelectionCellBounds() {
		if (isChangingSelection()) {
			// The bounds check and conversion only run while a selection change is in progress;
			// listeners are notified in any case.
			Rectangle2D bounds = _cropSelection.getBounds();
            // This check removes the _x/_y offset and the scale, like the conversion below.
            if(!isSelectionBoundsValid(bounds)) {
                final Point2D topleft = new AttributeMap.SerializablePoint2D (bounds.getX(), bounds.getY());
                final Point2D bottomright = new AttributeMap.SerializablePoint2D (bounds.getX() + bounds.getWidth(),
                                                                        bounds.getY() + bounds.getHeight());
                // Out-of-range bounds are clamped to the image and brought to the required ratio
                // before conversion, using the cell's top-left corner as the fixed start point.
                bounds = getFixedRatioSelectionBounds(topleft, bottomright, new Point2D.Double(), getSelectionRatio());
            }
			// Converts graph coordinates back to image pixels by removing the image offset and the
			// scale; with _x = 100, scale 2 and a cell at x 140, the selection starts at pixel 20.
			final double nsx = (bounds.getX() - _x) / _scaleFactor;
			final double nsy = (bounds.getY() - _y) / _scaleFactor;
			final double nsw = bounds.getWidth() / _scaleFactor;
			final double nsh = bounds.getHeight() / _scaleFactor;

			// When enlarged, the selection is rounded to whole pixels and the cell is moved onto
			// that grid, so the shown frame matches what will be stored. At scale 1 or below, the
			// flooring overload is used and the cell is left as it is.
			if (_scaleFactor > 1) {
				Logging.logDebug("snap to grid", getClass());
				setRealSelectionBounds((int) Math.round(nsx), (int) Math.round(nsy), (int) Math.round(nsw), (int) Math.round(nsh));
				_cropSelection.setBounds(createSelectionBounds());
				_graph.graphDidChange();
			} else {
				setRealSelectionBounds(nsx, nsy, nsw, nsh);
			}
		}
		fireSelectionChange();
	}

    /**
	 * adds an event listener that is notified of crop changes
	 *
	 * @param listener to be notified
	 */
    public void addSelectionListener(final SelectionListener listener) {
        if(_selectionListeners == null) {
            _selectionListeners = new ConcurrentLinkedQueue<SelectionListener>();
        }
        _selectionListeners.add(listener);
    }

    /**
	 * removes a previously added event listener
	 *
	 * @param listener to be removed
	 */
    public void removeSelectionListener(final SelectionListener listener) {
        if(_selectionListeners != null) {
            _selectionListeners.remove(listener);
        }
    }

    /**
	 * fires change event to all listeners after correct values have been computed for the event
	 */
    private void fireSelectionChange() {
        // No event is fired without an image because the event carries it.
        if(_cropImage == null) return;
        final Rectangle selectionBounds = getRealSelectionBounds();

        final SelectionListener.SelectionEvent selectionEvent;
        if (selectionBounds == null) {
            selectionEvent = new SelectionListener.SelectionEvent(_cropImage, null, null, false);
        } else {
            selectionEvent = new SelectionListener.SelectionEvent(_cropImage,
                    selectionBounds,
                    isSelectionSizeVariable() ? _cropImage.getAdjustedSelection(selectionBounds.width, selectionBounds.height) : null,
                    isSelectionValid());
        }
        // The field is read once into a local so that a listener added during the loop cannot
        // affect this iteration.
        final ConcurrentLinkedQueue<SelectionListener> selectionListeners = _selectionListeners;
        if (selectionListeners != null) {
            for (final SelectionListener selectionListener : selectionListeners) {
                selectionListener.onSelectionChanged(selectionEvent);
            }
        }
        // Modification is derived by comparing with the saved crop data rather than counting
        // events, so returning to the saved state clears the flag.
        _modified = isModified(selectionBounds);
    }

	private boolean isModified(final Rectangle selection) {
        // A missing image or a null selection is always treated as modified.
        if (_cropImage == null || selection == null) return true;
        final Picture picture = _cropImage.getPicture();
        final Resolution resolution = _cropImage.getResolution();
        final PictureResolution pictureResolution = picture.getPictureResolution(resolution);
        final PictureCropData pictureCropData = pictureResolution.getCropData();
        // Without stored crop data the saved state is the full image in NORMAL_0 orientation, so
        // an untouched full selection does not count as a change.
        Rectangle savedSelection = new Rectangle(0, 0, _imgWidth, _imgHeight);
        ImageOrientation savedImageOrientation = ImageOrientation.NORMAL_0;
        if (pictureCropData != null) {
            final Rectangle2D selection2D = pictureCropData.getSelection();
            savedSelection =
                    new Rectangle((int) selection2D.getX(),
                            (int) selection2D.getY(),
                            (int) selection2D.getWidth(),
                            (int) selection2D.getHeight());
            savedImageOrientation = ImageOrientation.valueOf(pictureCropData.getImageRotation(), pictureCropData.isImageFlipped());
        }
        return _imageOrientation != savedImageOrientation || !savedSelection.equals(selection);
    }


    /**
	 * Checks if the size of the selection is enabled.
	 *
	 * @return true if selection can be freely sized, false if selection must have a ratio
	 */
	private boolean isSelectionSizeVariable() {
		if (_cropImage == null)
            return false;
        final Dimension targetResolution = _cropImage.getTargetResolution();
		// A zero width or height in the target resolution means the selection may be sized freely;
		// without an image the size counts as fixed.
		return targetResolution.getWidth() == 0 || targetResolution.getHeight() == 0;
	}

	/**
	 * Remove the selection.
	 */
	@Override
	public void removeSelection() {
		if (_cropSelection != null) {
			_graph.getModel().remove(new Object[]{_cropSelection});
		}
	}

	/**
	 * Insert the selection according to current bounds set.
	 */
	@Override
	public void insertSelection() {
		_cropSelection = new PictureCropSelectionCell(createSelectionBounds());
		_graph.getGraphLayoutCache().insert(new Object[]{_cropSelection});
	}

	/**
	 * Reselect the selection cell and check its bounds.
	 */
	@Override
	public void reselectSelection() {
		_graph.setSelectionCell(_cropSelection);
		checkSelectionCellBounds();
	}

	/**
	 * Fix the visible 'paper'. To be used for enlarging the image when increasing the scalefactor and recalculating the
	 * image position within the crop panel.
	 */
	private void calculateVisibleWorkspaceBounds() {
		_width = _component.getSize().getWidth();
		_height = _component.getSize().getHeight();
	}

	/**
	 * Set the scalefactor for the displayed graph, resize the it and refresh the view.
	 *
	 * @param scaleFactor			Scalefactor to be used. (1.0 results in no scaling, 1.3 is 3/10 enlargement)
	 */
	public void setScaleFactor(final float scaleFactor) {
		// Compares a double field with a float argument; after widening, values like 1.3f never
		// exactly equal a previously stored 1.3 double.
		if (_scaleFactor != scaleFactor) {
			_scaleFactor = scaleFactor;
			redrawImage();
		}
	}

	/**
	 * Call for redrawing the image graph. Recalculates all sizes and positions and resizes the objects within.
	 */
	private void redrawImage() {
		if (_cropImage == null) return;
		recalculateImageBounds();

		// The cell must be moved to the new screen position because image offset or scale may have
		// changed while pixel coordinates stayed the same.
		if (_cropSelection != null) {
			_cropSelection.setBounds(createSelectionBounds());
			_graph.getGraphLayoutCache().editCell(_cropSelection, _cropSelection.getAttributes());
		}
		_graph.graphDidChange();
	}

	/**
	 * Calculates image bounds and graph size.
	 */
	private void recalculateImageBounds() {

        if(_cropImage == null) return;
        final BufferedImage image = _cropImage.getImage();
		// Rotation by 90 or 270 degrees swaps the axes, so the 'normalized' width is the source
		// height and vice versa; a 400x300 image turned 90 degrees gives _imgWidth 300 and
		// _imgHeight 400.
		_imgHeight = _imageOrientation.getDegree() % 180 == 90 ? image.getWidth() : image.getHeight();
		_imgWidth = _imageOrientation.getDegree() % 180 == 90 ? image.getHeight() : image.getWidth();

		final double newImgWidth = _imgWidth * _scaleFactor;
		final double newImgHeight = _imgHeight * _scaleFactor;
		// The image is centered only while it is smaller than the visible paper; once it is larger
		// it starts at the left edge so no part is pushed off the scrollable area. Example: paper
		// 800 wide, image 300 at scale 2 gives 600, so _x = round((800 - 600) / 2) = 100.
		_x = (int) Math.round(_width < newImgWidth ? 0 : (_width - newImgWidth) / 2);
		_y = (int) Math.round(_height < newImgHeight ? 0 : (_height - newImgHeight) / 2);
		// The graph is at least as large as the visible paper and grows with the scaled image, so
		// an enlarged image can be scrolled instead of clipped.
		final int workspaceWidth = _width > newImgWidth ? (int) _width : (int) newImgWidth;
		final int workspaceHeight = _height > newImgHeight ? (int) _height : (int) newImgHeight;
		final Dimension workspaceSize = new Dimension(workspaceWidth, workspaceHeight);

		_imageBounds = new AttributeMap.SerializableRectangle2D(_x, _y, _scaleFactor * _imgWidth, _scaleFactor * _imgHeight);
		// The grid only appears above the threshold; its spacing equals the scale factor, so each
		// grid cell covers exactly one source pixel.
		if (_scaleFactor > MIN_SCALEFACTOR_FOR_GRID) {
			_graph.setGridEnabled(true);
			_graph.setGridVisible(true);
			// cross grid
			_graph.setGridMode(1);
			_graph.setGridSize(_scaleFactor);
		} else {
			// workspace is small -> disable grid
			_graph.setGridEnabled(false);
			_graph.setGridVisible(false);
		}
		_graph.setSize(workspaceSize);
		_graph.setPreferredSize(workspaceSize);
		_graph.setMinimumSize(workspaceSize);
		_graph.setMaximumSize(workspaceSize);
	}

	/**
	 * Create a Rectangle2D object for the current selection bounds, apply them to @link #_currentBounds
	 *
	 * @return a selection rectangle
	 */
	private Rectangle2D createSelectionBounds() {
		// Pixel to graph mapping, the inverse of the conversion in checkSelectionCellBounds: pixel
		// 20 at scale 2 with _x 100 gives 140.
		final double x = _x + _scaleFactor * _selectionX;
		final double y = _y + _scaleFactor * _selectionY;
		final double width = _scaleFactor * _selectionWidth;
		final double height = _scaleFactor * _selectionHeight;
		_currentBounds = new AttributeMap.SerializableRectangle2D(x, y, width, height);
		return _currentBounds;
	}

	/**
	 * Set a frozen rectangle as current bounds held in @link #_currentBounds.
	 *
	 * @param bounds holding the fixed resolution rectangle
	 */
	@Override
	public Rectangle2D applyFixedBounds(final Rectangle2D bounds) {
		// get new fixed bounds to current bounds
		_currentBounds = new AttributeMap.SerializableRectangle2D();
		_currentBounds.setFrame(bounds);
		return applyCurrentSelection();
	}

	private Rectangle2D applyCurrentSelection() {
		// Pixel values are only updated while a selection change is in progress; otherwise the
		// graph bounds are returned without being stored.
		if (isChangingSelection()) {
			setRealSelectionBounds((_currentBounds.getX() - _x) / _scaleFactor,
								   (_currentBounds.getY() - _y) / _scaleFactor,
									_currentBounds.getWidth() / _scaleFactor,
									_currentBounds.getHeight() / _scaleFactor);
		}
		fireSelectionChange();
		return _currentBounds;
	}

	/**
	 * Restrict the selection to the bounds of the shown image and adapt its size to a specified ratio. It is requested
	 * to set a start point and a stop point of the selection, since its outcome might be ambiguous if not.
	 *
	 * @param startPoint       original start point of the selection
	 * @param mousePoint       suggested current end point of the selection
	 * @param fixedMousePoint  receives the end point of the selection after the ratio has been applied
	 * @param selectionRatio   the ratio this selection has to have - overrides the mousePoint y coordinate, this is always absolute to the image space.
	 */
	@Override
	public Rectangle2D getFixedRatioSelectionBounds(final Point2D startPoint, final Point2D mousePoint,final Point2D fixedMousePoint,
										  final double selectionRatio) {

		final Rectangle2D imageBounds = getImageBounds();
		// limit mouse cursor coords to image bounds...
		final double locationX = Math.max(imageBounds.getX(), Math.min(mousePoint.getX(), imageBounds.getX() + imageBounds.getWidth()));
		final double locationY = Math.max(imageBounds.getY(), Math.min(mousePoint.getY(), imageBounds.getY() + imageBounds.getHeight()));
		mousePoint.setLocation(locationX, locationY);

		// ... set correct ratio and draw a new bounds
		fixSelectionRatio(startPoint, mousePoint, fixedMousePoint, selectionRatio);
		// Building the rectangle from the start point and adding the fixed end gives correct
		// bounds whichever direction the drag went.
		_currentBounds = new AttributeMap.SerializableRectangle2D(startPoint.getX(), startPoint.getY(), 0.0d, 0.0d);
		_currentBounds.add(fixedMousePoint);
		// set the bounds calculated before as current bounds
		return applyCurrentSelection();
	}

	/**
	 * Adjust the bounds of the rectangle (handed in with coordinates) to fit into predefined ratio. From 'startPoint'
	 * the handed direction is taken into account.
	 *
	 * To accomplish this, you need to make sure that the mousePoint is within image bounds. It can be achieved by limiting
	 * the x coordinate to the image width and the y coordinate to the image height (cut off what's over)
	 *
	 * @param startPoint      startPoint of the rectangle
	 * @param mousePoint      current endpoint, should be check for in-bounds
	 * @param fixedMousePoint receives the end point of the selection after the ratio has been applied
	 * @param selectionRatio  the ratio this selection has to have, overriding the y coordinate
	 */
	private void fixSelectionRatio(final Point2D startPoint, final Point2D mousePoint, final Point2D fixedMousePoint,
								   final double selectionRatio) {
		Rectangle2D currentSelection = new AttributeMap.SerializableRectangle2D(startPoint.getX(), startPoint.getY(), 0.0d, 0.0d);
		currentSelection.add(mousePoint);

		final Point2D.Double nw = new AttributeMap.SerializablePoint2D(currentSelection.getX(), currentSelection.getY());
		final Point2D.Double se = new AttributeMap.SerializablePoint2D(currentSelection.getX() + currentSelection.getWidth(),
				currentSelection.getY() + currentSelection.getHeight());
		// With zero height the ratio is infinite or NaN; NaN fails both comparisons below, so the
		// rectangle is left unchanged.
		final double currentRatio = currentSelection.getWidth() / currentSelection.getHeight();

		// The quadrant of the mouse relative to the start decides which edge moves, so the start
		// corner always stays fixed.
		if (mousePoint.getX() < startPoint.getX()) {
			if (mousePoint.getY() < startPoint.getY()) {
				// NW
				if (selectionRatio > 0 && currentRatio > selectionRatio) {
					// selection is *wider* than chosen ratio. set x up to ratio
					nw.setLocation(nw.getX() + currentSelection.getWidth() - (currentSelection.getHeight() * selectionRatio), nw.getY());
					currentSelection = new AttributeMap.SerializableRectangle2D(nw.getX(), nw.getY(), 0.0d, 0.0d);
					currentSelection.add(se);
				} else if (selectionRatio > 0 && currentRatio < selectionRatio) {
					// selection is *taller* than chosen ratio. set y down to ratio
					nw.setLocation(nw.getX(), nw.getY() + currentSelection.getHeight() - (currentSelection.getWidth() / selectionRatio));
					currentSelection = new AttributeMap.SerializableRectangle2D(nw.getX(), nw.getY(), 0.0d, 0.0d);
					currentSelection.add(se);
				}
				fixedMousePoint.setLocation(currentSelection.getX(), currentSelection.getY());
			} else {
				// SW
				if (selectionRatio > 0 && currentRatio > selectionRatio) {
					// selection is *wider* than chosen ratio. move x to ratio
					currentSelection.setRect(currentSelection.getX() + (currentSelection.getWidth() - (currentSelection.getHeight() * selectionRatio)),
							currentSelection.getY(), currentSelection.getWidth(), currentSelection.getHeight());
				} else if (selectionRatio > 0 && currentRatio < selectionRatio) {
					// selection is *taller* than chosen ratio. set height to ratio
					currentSelection.setRect(currentSelection.getX(), currentSelection.getY(), currentSelection.getWidth(), currentSelection.getWidth() / selectionRatio);
				}

				fixedMousePoint.setLocation(currentSelection.getX(), currentSelection.getY() + currentSelection.getHeight());
			}
		} else if (mousePoint.getY() < startPoint.getY()) {
			// NE
			if (selectionRatio > 0 && currentRatio > selectionRatio) {
				// selection is *wider* than chosen ratio. set width to ratio
				currentSelection.setRect(currentSelection.getX(), currentSelection.getY(), currentSelection.getHeight() * selectionRatio, currentSelection.getHeight());
			} else if (selectionRatio > 0 && currentRatio < selectionRatio) {
				// selection is *taller* than chosen ratio. set y down to ratio
				nw.setLocation(nw.getX(), nw.getY() + currentSelection.getHeight() - (currentSelection.getWidth() / selectionRatio));
				currentSelection = new AttributeMap.SerializableRectangle2D(nw.getX(), nw.getY(), 0.0d, 0.0d);
				currentSelection.add(se);
			}
			fixedMousePoint.setLocation(currentSelection.getX() + currentSelection.getWidth(), currentSelection.getY());
		} else {
			// SE
			if (selectionRatio > 0 && currentRatio > selectionRatio) {
				// selection is *wider* than chosen ratio. set width to ratio
				currentSelection.setRect(currentSelection.getX(), currentSelection.getY(), currentSelection.getHeight() * selectionRatio, currentSelection.getHeight());
			} else if (selectionRatio > 0 && currentRatio < selectionRatio) {
				// selection is *taller* than chosen ratio. set height to ratio
				currentSelection.setRect(currentSelection.getX(), currentSelection.getY(), currentSelection.getWidth(), currentSelection.getWidth() / selectionRatio);
			}
			fixedMousePoint.setLocation(currentSelection.getX() + currentSelection.getWidth(), currentSelection.getY() + currentSelection.getHeight());
		}
	}

	/**
	 * Check if the required resolution is fixed and fits into the image.
	 */
	public boolean isFullSizeEnabled() {
		if (_cropImage == null) {
			return false;
		}
		final Dimension targetResolution = _cropImage.getTargetResolution();
		return !isSelectionSizeVariable() && !(targetResolution.getWidth() > _imgWidth) && !(targetResolution.getHeight() > _imgHeight);
	}

	/**
	 * Checks if selection is valid. For that matter it is checked if the selection is no point (0x0 size) and within
	 * the image boundaries.
	 *
	 * @return true if the selection is valid
	 */
	public boolean isSelectionValid() {

		// an empty selection is valid for original or unrestricted resolutions
		if (_selectionWidth == 0 && _selectionHeight == 0 && this._cropImage != null) {
			final Resolution resolution = _cropImage.getResolution();
			if (resolution.isOriginal() || (resolution.getWidth() == 0 && resolution.getHeight() == 0)) {
				return true;
			}
		}

		final int x = _selectionX;
		final int y = _selectionY;
		final int w = _selectionWidth;
		final int h = _selectionHeight;

		// Width and height must be non-zero, but a negative size is not rejected here.
		return x >= 0 &&
                y >= 0 &&
                w != 0 &&
                h != 0 &&
                x + w <= _imgWidth &&
                y + h <= _imgHeight;
	}

    private boolean isSelectionBoundsValid(final Rectangle2D bounds) {

        final int x = (int) Math.floor((bounds.getX() - _x) / _scaleFactor);
        final int y = (int) Math.floor((bounds.getY() - _y) / _scaleFactor);
        final int w = (int) (bounds.getWidth() / _scaleFactor);
        final int h = (int) (bounds.getHeight() / _scaleFactor);

        return x >= 0 &&
                y >= 0 &&
                w != 0 &&
                !(h == 0) &&
                x + w <= _imgWidth &&
                y + h <= _imgHeight;
    }

	/**
	 * If the selection is no valid selection bounds, it gets fixed here.
	 */
	private void fixInvalidSelection() {

		if (!isSelectionValid()) {
			// move the selection position back into the image
			setRealSelectionBounds(_selectionX < 0 ? 0 : _selectionX > _imgWidth ? Math.max(0, _imgWidth - _selectionWidth) : _selectionX,
									_selectionY < 0 ? 0 : _selectionY > _imgHeight ? Math.max(0, _imgHeight - _selectionHeight) : _selectionY,
									_selectionWidth,
									_selectionHeight);

			// Pixel values are multiplied by the scale and shifted by the offset to get graph
			// coordinates.
			final Point2D topleft = new AttributeMap.SerializablePoint2D(_x + (_selectionX * _scaleFactor),
					_y + (_selectionY * _scaleFactor));
			final Point2D bottomright = new AttributeMap.SerializablePoint2D(topleft.getX() + (_selectionWidth * _scaleFactor), topleft.getY() + (_selectionHeight * _scaleFactor));

			// make selection fix ratio
			getFixedRatioSelectionBounds(topleft, bottomright, new Point2D.Double(), getSelectionRatio());
		}
	}

	// ------------------------------------------- getter and setter ------------------------------------------------------

	/**
	 * Returns the required aspect-ratio of the selection.
	 *
	 * @return the ratio in the format [width / height].
	 */
	@Override
	public double getSelectionRatio() {
		// Requires a loaded image; with no image this throws NullPointerException.
		return _cropImage.getSelectionRatio();
	}

	/**
	 * Gets the image bounds relative to the document origin.
	 */
	@Override
	public Rectangle2D getImageBounds() {
		return _imageBounds;
	}

	/**
	 * Gets the scaled selection bounds, reflected from the current selection on the graph.
	 */
	protected Rectangle2D getScaledSelectionBounds() {
		return _currentBounds;
	}

	/**
	 * Gets the current selection bounds as viewed from the cell, reflecting scale factor and image position
	 */
	@Override
	public Rectangle2D getSelectionBounds() {
        // Valid only after insertSelection has created the cell.
        return _cropSelection.getBounds();
	}

	/**
	 * Gets current real selection in "non-scaled image-bound" coordinates. It means even if image is enlarged on screen, format will always be in pixel.
	 */
	private Rectangle getRealSelectionBounds() {
        // An empty selection means the whole image when the resolution allows it, and no selection
        // (null) when a fixed resolution requires one.
        if (_selectionWidth == 0 && _selectionHeight == 0 && _cropImage != null) {
            final Resolution resolution = _cropImage.getResolution();
            if (!resolution.isOriginal() && (resolution.getWidth() != 0 || resolution.getHeight() != 0)) {
                return null;
            }
            return new Rectangle(0, 0, _imgWidth, _imgHeight);
        }
        return new Rectangle(_selectionX, _selectionY, _selectionWidth, _selectionHeight);

	}
	private void setRealSelectionBounds(final double x, final double y, final double w, final double h) {
		// The origin is floored and the size rounded; e.g. 10.7, 5.2, 99.6, 50.4 becomes 10, 5,
		// 100, 50.
		setRealSelectionBounds((int) Math.floor(x), (int) Math.floor(y), (int) Math.round(w), (int) Math.round(h));
	}

	/**
	 * Sets the current real selection bounds in image coordinates.
	 * @param x      top-left x position
	 * @param y      top-left y position
	 * @param w      selection width
	 * @param h      selection height
	 */
	private void setRealSelectionBounds(final int x, final int y, final int w, final int h) {
		_selectionX = x;
		_selectionY = y;
		_selectionWidth = w;
		_selectionHeight = h;
	}

	protected double getSelectionWidth() {
		return _selectionWidth;
	}

	protected double getSelectionHeight() {
		return _selectionHeight;
	}

	protected PictureCropGraph getGraph() {
		return _graph;
	}

	/**
	 * Get the current image processing information, i.e. the orientation applied to the image.
	 */
	private ImageOrientation getImageProcessing() {
		return _imageOrientation;
	}

	/**
	 * Get the reference to the image which this panel is cropping for.
	 */
    protected BufferedImage getImage() {
		return _cropImage == null ? null : _cropImage.getImage();
	}

	/**
	 * Get the point on the graph at which the image top-left begins.
	 */
	private Point2D getImageLeftCorner() {
		return new AttributeMap.SerializablePoint2D(_x, _y);
	}

	/**
	 * The the current scale factor at which image is drawn.
	 */
	private double getImageScaleFactor() {
		return _scaleFactor;
	}

	/**
	 * Check if the selection is currently being changed.
	 */
	private boolean isChangingSelection() {
		return _changingSelection;
	}

	/**
	 * Set the state for selection change. To be used for preventing the graph from sticking to irrelevant values.
	 */
	@Override
	public void setChangingSelection(final boolean changingSelection) {
		_changingSelection = changingSelection;
	}

	// ------------------------------------------- graph component for visualization ---------------------------------------------

	/**
	 * Extension of a jgraph. Ensures image is painted under the selection.
	 */
	private class PictureCropGraph extends JGraph {
		PictureCropGraph(final DefaultGraphModel graphModel) {
			super(graphModel, new GraphLayoutCache(graphModel, new PictureCropCellViewFactory(PictureCropPanel.this)));
		}

		@Override
		protected void paintComponent(final Graphics g) {

			final BufferedImage image = PictureCropPanel.this.getImage();
			if (image != null) {
				// The image is drawn at the workspace offset, then the translation is undone so
				// jgraph paints in unshifted coordinates.
				final Point2D imagePosition = PictureCropPanel.this.getImageLeftCorner();
				((Graphics2D) g).translate(imagePosition.getX(), imagePosition.getY());

				// paint the image below the graph with scaling (for down-scaling use bi-cubic interpolation)
				if (_scaleFactor < 1) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				} else {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				}

				final AffineTransform imageProcessing = new AffineTransform();

				PictureCropImage.applyAffineTransform(imageProcessing,
						PictureCropPanel.this.getImageProcessing(),
						PictureCropPanel.this.getImageScaleFactor(),
						image.getWidth(),
						image.getHeight());

				((Graphics2D) g).drawRenderedImage(image, imageProcessing);
				((Graphics2D) g).translate(-1 * imagePosition.getX(), -1 * imagePosition.getY());
			}

			// JGraph paints its components (selections, grid) on top and look is set within the UI
			super.paintComponent(g);
		}

		/**
		 * Set the UI for JGraph. Using the custom PictureCropGraphUI in order to paint the image below the grid.
		 */
		@Override
		public void updateUI() {
			setUI(new PictureCropGraphUI(PictureCropPanel.this));
			invalidate();
		}

	}

}
