/*
 * Shows one media file's pictures as a grid of resolutions on top and, below it, a toolbar, a
 * preview viewport and a status bar with selection info and zoom controls. Selecting a resolution
 * builds a PictureAccessor for it and loads it into the current PictureApplication. The view, crop
 * and enhanced-editing applications are swapped by switchApplication, which detaches the old one
 * and builds the new one in a SwingWorker. The shared fields _application and _pictureAccessor are
 * read by every button, the zoom controls and the injected modification context. Which features
 * are available follows from the aspects the application reports through getAspect. Unsaved edits
 * are offered for storing or dropping before the resolution or application changes.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.common.base.events.ModificationListener;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.HidingViewPanel;
import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.client.gui.media.MediaFileAccessor;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.ToggableButton;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tab component for editing pictures.
 *
 * @see PictureApplicationType
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class PictureTabComponent extends JPanel implements ScaleListener, SelectionListener, ModificationListener {

	/**
	 * Ascending zoom steps in percent, used by the minus and plus buttons. The last entry, 1600,
	 * also sets the slider maximum. For example, from 120 the plus button goes to 150 and the
	 * minus button goes to 100.
	 */
	private static final List<Integer> ZOOM_DEFAULTS = Arrays.asList(10, 25, 50, 66, 100, 150, 200, 300, 500, 900, 1600);

	private final MediaFileAccessor _mediaFileAccessor;
	private final HidingViewPanel _viewport;
	private final PicturePreviewGridView _gridView;
	private final ButtonsPanel _buttonsPanel;

	/**
	 * Default label foreground, captured in createStatusPanel so the current-selection label can
	 * return to it after being recolored.
	 */
	private Color _resolutionForegroundOk;
	/**
	 * The active editor application. It stays null until the first switchApplication worker
	 * assigns it, so handlers check it for null before asking it for aspects.
	 */
	private PictureApplication _application;
	/**
	 * Accessor for the resolution being shown. This component is registered as its modification
	 * listener, and setPictureAccessor moves that registration whenever the accessor is replaced.
	 */
	private PictureAccessor _pictureAccessor;
	/**
	 * Mirrors the fit toggle button and is pushed to the application's Scalable aspect whenever
	 * either of them changes.
	 */
	private boolean _autoFit;

	private JLabel _resolutionName;
	private JLabel _infoResolutionCurrent;
	private JLabel _infoResolutionTarget;
	private ZoomButton _minus;
	private JSlider _slider;
	/**
	 * True only while setSliderValue is changing the slider. The slider's change listener uses it
	 * to tell code-driven changes apart from user drags, which turn auto-fit off.
	 */
	private boolean _sliderAdjusting;
	private ZoomButton _plus;
	private ZoomButton _fit;
	private ZoomButton _fullsize;
	private UserSettingsModel _userSettingsModel;

	/**
	 * Creates a new tab component for editing the pictures of the given media file.
	 *
	 * @param accessor the accessor for editing
	 */
	public PictureTabComponent(MediaFileAccessor accessor) {
		super(new BorderLayout(0, 0));
		_mediaFileAccessor = accessor;
		// The context reads _application each time it is asked, so it can be injected before any
		// application exists. Until one exists it reports that nothing can be modified and nothing
		// is modified.
		_mediaFileAccessor.inject(new PictureModificationContext());

		// Create UI
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		_gridView = new PicturePreviewGridView(accessor.getMedia(), accessor.getLanguage());
		final JGrid grid = _gridView.getGrid();
		splitPane.setTopComponent(_gridView.getComponent());

		final JPanel previewPanel = new JPanel(new BorderLayout(0, 0));
		_buttonsPanel = new ButtonsPanel();
		// Takes the first selected grid element as a Resolution. A null or empty selection passes
		// null to the toolbar, which disables its resolution-bound buttons, and leaves the preview
		// unchanged.
		grid.addSelectionListener(new UnaryProcedure<List<Object>>() {
            @Override
            public void invoke(final List<Object> parameter) {
                final Resolution resolution = parameter != null && !parameter.isEmpty() ? (Resolution) parameter.get(0) : null;

                _buttonsPanel.setResolution(resolution);

                if (resolution != null) {
                    display(resolution);
                }
            }
        });

		// Double-clicking a resolution reopens the preview when the split divider has been pushed
		// to the bottom.
		grid.addDoubleClickHandler(new DoubleClickHandler(splitPane));

		previewPanel.add(_buttonsPanel.getComponent(), BorderLayout.NORTH);

		_viewport = new HidingViewPanel();
		// Each wheel notch moves the zoom by one percent. Wheel rotation is negative when
		// scrolling up, so 100 becomes 101. Auto-fit is switched off first so the application does
		// not override the manual zoom.
		_viewport.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(final MouseWheelEvent e) {
                if (_application != null) {
                    if (_autoFit) {
                        setAutoFitEnabled(false);
                    }

                    setSliderValue(_slider.getValue() - e.getWheelRotation());
                    e.consume();
                }
            }
        });
		previewPanel.add(_viewport, BorderLayout.CENTER);

		splitPane.setBottomComponent(previewPanel);

		add(splitPane, BorderLayout.CENTER);
		// createStatusPanel creates _fit and _slider, so it must run before setAutoFitEnabled
		// below, which touches _fit.
		add(createStatusPanel(), BorderLayout.SOUTH);

		final Media media = _mediaFileAccessor.getMedia();
		final Project project = media.getProject();
		// Initial accessor for the project's original resolution. display replaces it once a
		// resolution is shown.
		_pictureAccessor = PictureAccessor.of(_mediaFileAccessor, project.getOriginalResolution());
		_pictureAccessor.addModificationListener(this);
		setAutoFitEnabled(true);

		final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Queued on the event thread so it runs after the constructor returns. Selecting
                // the original resolution goes through the selection listener above, which
                // displays it.
                grid.setSelection(Collections.<Object>singletonList(project.getOriginalResolution()));
            }
        };
		EventDispatchThreadHelper.invokeLater(runnable);
	}

	@Override
	public void onModification(final ModificationAware source) {
		// Only PictureAccessors register this listener in this class, so the cast holds. The grid
		// refreshes the preview for the modified resolution.
		final PictureAccessor accessor = (PictureAccessor)source;
		_gridView.fireResolutionChanged(accessor.getResolution());
	}

	/**
	 * Detaches the current application's scale and selection listeners, removes its component and
	 * tears it down. It then shows a loader icon while the new application is created and loaded
	 * off the event thread. The old reference stays in _application until the worker replaces it.
	 */
	private void switchApplication(final PictureApplicationType<?> newType) {
		if (_application != null) {
			final Container parent = _application.getComponent().getParent();
			if (parent != null) {
				parent.remove(_application.getComponent());
			}
			final Scalable scalable = _application.getAspect(Scalable.TYPE);
			if (scalable != null) {
				scalable.removeScaleListener(this);
			}
			final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
			if (cropSupporting != null) {
				cropSupporting.removeSelectionListener(this);
			}
			_application.tearDown();
		}
		// Placeholder shown in the viewport until finished swaps in the new application's
		// component.
		final JLabel loader = new JLabel(IconLibrary.loaderProgress);
		_viewport.setView(loader);
		final SwingWorker<JComponent> worker = new SwingWorker<JComponent>() {
            @Override
            public JComponent construct() throws Exception {
                _application = newType.create(_pictureAccessor);
                final Scalable scalable = _application.getAspect(Scalable.TYPE);
                if (scalable != null) {
                    // The new application inherits the current auto-fit state and reports scale
                    // changes back through onScaleFactorChanged.
                    scalable.setAutoFitEnabled(_autoFit);
                    scalable.addScaleListener(PictureTabComponent.this);
                }
                final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
                if (cropSupporting != null) {
                    cropSupporting.addSelectionListener(PictureTabComponent.this);
                } else {
                    updateSelectionInfo(null);
                }

                // The zoom controls work only through the Scalable aspect, so they are enabled
                // exactly when the application has one.
                _minus.setEnabled(scalable != null);
                _slider.setEnabled(scalable != null);
                _plus.setEnabled(scalable != null);
                _fit.setEnabled(scalable != null);
                _fullsize.setEnabled(scalable != null);

                if (_application.getAspect(EnhancedEditor.TYPE) != null) {
                    // The enhanced editor gets a frame of 16-pixel side bars with an 8-pixel white
                    // inset, and other applications get no border. This is queued to the event
                    // thread because construct runs on the worker thread.
                    SwingUtilities.invokeLater(() ->_viewport.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 16, 0, 16, new Color(145, 148, 165)), BorderFactory.createMatteBorder(8, 8, 8, 8, Color.WHITE))));
                } else {
					SwingUtilities.invokeLater(() ->_viewport.setBorder(null));
                }

                final JComponent component = _application.getComponent();
                // Loads the current accessor into the new application, then recomputes the toolbar
                // states for its aspects.
                _application.load(_pictureAccessor);
                _buttonsPanel.repaint();
                return component;
            }

            @Override
            public void finished(final JComponent component) {
                // Runs after construct, and removes the loader before the new component becomes
                // the viewport's view.
                final Container parent = loader.getParent();
                if (parent != null) {
                    parent.remove(loader);
                }
                _viewport.setView(component);
            }
        };
		worker.start();
	}

	private static SpecialistsBroker getBroker() {
		// Looks up the GuiHost and wraps it in a broker on every call; no broker is cached.
		return GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(GuiHost.class));
	}

	@Override
	public AccessibleContext getAccessibleContext() {
		return super.getAccessibleContext();
	}

	/**
	 * Builds the bottom status bar: resolution name, selection sizes, a filler, then the zoom
	 * label, buttons and slider. It creates the fields that setAutoFitEnabled and the slider
	 * listener rely on.
	 */
	private JComponent createStatusPanel() {
		final StatusPanel statusPanel = new StatusPanel();

		_resolutionName = new JLabel();
		statusPanel.add(_resolutionName);

		_infoResolutionCurrent = new JLabel();
		// Taken from a fresh label so updateSelectionInfo can restore the normal color.
		_resolutionForegroundOk = _infoResolutionCurrent.getForeground();
		statusPanel.add(_infoResolutionCurrent);

		_infoResolutionTarget = new JLabel();
		statusPanel.add(_infoResolutionTarget);

		statusPanel.addFiller();

		final JLabel zoom = new JLabel();
		statusPanel.add(zoom);

		// Slider runs from 0 to the largest zoom default. 0 is in range, but the listener moves it
		// up to 1.
		_slider = new JSlider(0, ZOOM_DEFAULTS.get(ZOOM_DEFAULTS.size() - 1));
		_slider.setPaintTicks(true);
		_slider.setMinorTickSpacing(50);
		_slider.setMajorTickSpacing(100);
		_slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Keeps the label at least at 1%, even while a drag passes through 0.
                zoom.setText(Math.max(_slider.getValue(), 1) + "%");

                // While the user is still dragging, only the label updates. The scale is applied
                // once the value settles.
                if (!_slider.getValueIsAdjusting()) {
                    // A settled change that did not come from setSliderValue is a user action and
                    // disables auto-fit.
                    if (_autoFit && !_sliderAdjusting) {
                        setAutoFitEnabled(false);
                    }
                    if (_slider.getValue() < 1) {
                        // Re-enters this listener with 1, so the scale is applied on that second
                        // pass rather than here.
                        setSliderValue(1);
                    } else if (_application != null) {
                        final Scalable scalable = _application.getAspect(Scalable.TYPE);
                        if (scalable != null) {
                            // Converts percent to a factor; for example, 150 becomes 1.5f.
                            scalable.setScaleFactor(_slider.getValue() / 100f);
                        }
                    }
                }
            }
        });
		final LocalizationAgent localization = getBroker().requireSpecialist(LocalizationAgent.TYPE);

		_minus = new ZoomButton(IconLibrary.pictureApplicationZoomOut);
		_minus.setToolTipText(localization.getMessage("fs-resource.fs.client.gui.media.picture.PictureTabComponent_ZoomMinus"));
		_minus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int zoom = _slider.getValue();

                // Scans the defaults from largest to smallest for the first step below the current
                // value. From 120 this is 100. At 10 or less no step matches and nothing happens.
                for (int i = ZOOM_DEFAULTS.size() - 1; i > -1; i--) {
                    final Integer aZoomLevel = ZOOM_DEFAULTS.get(i);

                    if (aZoomLevel.intValue() >= zoom) {
                        continue;
                    }

                    if (_autoFit) {
                        setAutoFitEnabled(false);
                    }

                    setSliderValue(aZoomLevel);
                    break;
                }
            }
        });

		statusPanel.add(_minus);
		statusPanel.add(_slider);

		_plus = new ZoomButton(IconLibrary.pictureApplicationZoomIn);
		_plus.setToolTipText(localization.getMessage("fs-resource.fs.client.gui.media.picture.PictureTabComponent_ZoomPlus"));
		_plus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int zoom = _slider.getValue();

                // Scans the defaults upward for the first step above the current value. From 100
                // this is 150. At 1600 or more nothing happens.
                for (final Integer aZoomLevel : ZOOM_DEFAULTS) {
                    if (aZoomLevel.intValue() <= zoom) {
                        continue;
                    }

                    if (_autoFit) {
                        setAutoFitEnabled(false);
                    }

                    setSliderValue(aZoomLevel);
                    break;
                }
            }
        });
		statusPanel.add(_plus);

		statusPanel.add(Box.createHorizontalStrut(10));

		_fit = new ZoomButton(IconLibrary.pictureApplicationZoomFittingActive);
		_fit.setToolTipText(localization.getMessage("fs-resource.fs.client.gui.media.picture.PictureTabComponent_FitToScreen"));
		_fit.setToggleMode(true);
		// Starts selected to match the auto-fit state enabled in the constructor.
		_fit.setSelected(true);
		_fit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The toggle's own selection decides auto-fit, so a click turns it on or off.
                setAutoFitEnabled(_fit.isSelected());
            }
        });
		statusPanel.add(_fit);

		_fullsize = new ZoomButton(IconLibrary.pictureApplicationZoom1To1);
		_fullsize.setToolTipText(localization.getMessage("fs-resource.fs.client.gui.media.picture.PictureTabComponent_1To1"));
		_fullsize.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setAutoFitEnabled(false);

                if (_autoFit) {
                    setAutoFitEnabled(false);
                }

                // 100 percent is the 1:1 scale, factor 1.0.
                setSliderValue(100);
            }
        });
		statusPanel.add(_fullsize);

		return statusPanel.getComponent();
	}

	/**
	 * Runs in two later event-thread passes. The first may show a modal unsaved-changes dialog and
	 * swaps the accessor. The resolution name is set in a further pass queued after that.
	 */
	private void display(final Resolution resolution) {
		final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onBeforeViewChanges();
                // The first time this creates the view application; afterwards the existing
                // application just reloads the new accessor.
                setPictureAccessor(PictureAccessor.of(_mediaFileAccessor, resolution));

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
						final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
						final String name = uiAgent.getDisplayName(resolution);
                        _resolutionName.setText(name);
                    }
                };
                EventDispatchThreadHelper.invokeLater(runnable);
            }
        };
		EventDispatchThreadHelper.invokeLater(runnable);
	}

	/**
	 * Central switch for auto-fit. It stores the flag, forwards it to a Scalable application if
	 * there is one, swaps the fit icon between active and inactive, and keeps the toggle's
	 * selection in line.
	 */
	private void setAutoFitEnabled(final boolean enable) {
		_autoFit = enable;

		if (_application != null) {
			final Scalable scalable = _application.getAspect(Scalable.TYPE);
			if (scalable != null) {
				scalable.setAutoFitEnabled(_autoFit);
			}
		}
		_fit.setIcon(_autoFit ? IconLibrary.pictureApplicationZoomFittingActive : IconLibrary.pictureApplicationZoomFitting);

		// Keep the toggle button's selection in sync with the auto-fit state
		if (_autoFit != _fit.getModel().isSelected()) {
			// Disarm while changing the selection, then re-arm
			_fit.getModel().setArmed(false);
			_fit.getModel().setSelected(_autoFit);
			_fit.getModel().setArmed(true);
		}
	}

	@Override
	public void onScaleFactorChanged(final float factor) {
		// Converts the application's factor to percent, truncating (0.666f gives 66). Because
		// setSliderValue sets _sliderAdjusting, this update does not switch auto-fit off.
		setSliderValue((int)(factor * 100f));
	}

	/**
	 * JSlider notifies its change listeners synchronously inside setValue, so the flag covers that
	 * notification. If the value does not change, no notification is sent.
	 */
	private void setSliderValue(final int value) {
		_sliderAdjusting = true;
		_slider.setValue(value);
		_sliderAdjusting = false;
	}

	@Override
	public void onSelectionChanged(final SelectionEvent event) {
		// Called by the crop aspect whenever the selection changes. The save and fit-selection
		// buttons depend on that selection's state.
		updateSelectionInfo(event);
		_buttonsPanel.repaint();
	}

	/**
	 * Null clears both size labels. Otherwise it shows the selection size and target size, and
	 * colors the current size when a non-original resolution's selection is smaller than the
	 * target in either dimension. For example, a 300x200 selection against a 400x200 target is
	 * colored because 300 < 400.
	 */
	private void updateSelectionInfo(final SelectionEvent event) {
		if (event != null) {

			final Media media = _mediaFileAccessor.getMedia();
			final LocalizationAgent localizationAgent = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService())
				.requireSpecialist(LocalizationAgent.TYPE);

			Rectangle selection = event.getSelection();
			if (selection == null) {
				// A missing selection is reported as 0 x 0.
				selection = new Rectangle(0, 0, 0, 0);
			}

			_infoResolutionCurrent.setText(" - " + localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_InfoSelectionCurrent") + ": " + selection.width + " x " + selection.height + " px");

			Dimension targetResolution = event.getAdjustedSelection();
			// Falls back to the crop image's target resolution when no adjusted selection is
			// given.
			if (targetResolution == null) {
				targetResolution = event.getCropImage().getTargetResolution();
			}

			_infoResolutionTarget.setText(" - " + localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_InfoSelectionTarget") + ": " + targetResolution.width + " x " + targetResolution.height + " px");

			if (!event.getCropImage().getResolution().isOriginal() && (selection.width < targetResolution.width || selection.height < targetResolution.height)) {
				_infoResolutionCurrent.setForeground(new Color(0xB0, 0x85, 0x26));
			} else {
				_infoResolutionCurrent.setForeground(_resolutionForegroundOk);
			}
		} else {
			_infoResolutionCurrent.setText("");
			_infoResolutionTarget.setText("");
		}
	}

	private static PictureApplicationType<?> getDefaultPictureApplicationType() {
		// Application type opened by the enhanced-editing button.
		return ImageEditorApplication.TYPE;
	}

	private boolean isGraphicsEngineActive()
	{
		Media media = _mediaFileAccessor.getMedia();
		Project project = media.getProject();
		return ClientUtil.isGraphicsEngineActive(project);
	}

	/**
	 * Moves the modification listener from the old accessor to the new one. If an application
	 * exists it reloads; otherwise a view application is created, which loads the accessor in its
	 * worker.
	 */
	private void setPictureAccessor(final PictureAccessor accessor) {
		if (_pictureAccessor != null) {
			_pictureAccessor.removeModificationListener(this);
		}
		_pictureAccessor = accessor;
		_pictureAccessor.addModificationListener(this);
		if (_application != null) {
			_application.load(_pictureAccessor);
		} else {
			switchApplication(ViewApplication.TYPE);
		}
	}

	/**
	 * Does nothing unless the application is Modifiable and reports changes. It then asks a yes/no
	 * question; YES stores the changes and any other result drops them.
	 */
	private void onBeforeViewChanges() {
		if (_application != null) {
			final Modifiable modifiable = _application.getAspect(Modifiable.TYPE);
			if (modifiable != null && modifiable.isModified()) {
				final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
				final int result = CMSDialog.showYesNoDialog(PictureTabComponent.this, localizationAgent.getMessage("fs-resource.fs.client.MediaApplicationHandler_ChangedTitle"), localizationAgent.getMessage("fs-resource.fs.client.MediaApplicationHandler_ChangedMsg", getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(_pictureAccessor.getMedia())));
				if (result == CMSDialog.YES) {
					modifiable.store();
				} else {
					modifiable.drop();
				}
			}
		}
	}

	/**
	 * Unregisters from the current accessor and tears down the resolution grid.
	 */
	public void tearDown() {
		if (_pictureAccessor != null) {
			_pictureAccessor.removeModificationListener(this);
		}
		_gridView.tearDown();
	}

	/**
	 * Refreshes the grid preview for the resolution and redisplays it, which also rebuilds the
	 * accessor.
	 */
	private void fireResolutionChanged(final Resolution resolution) {
		_gridView.fireResolutionChanged(resolution);
		display(resolution);
	}

	/**
	 * Reacts only to Resolution items. It restores the split sizes only when the divider sits at
	 * its lowest position (height minus divider size), that is, when the preview is collapsed.
	 */
	private static class DoubleClickHandler implements UnaryProcedure<Object> {

		private final JSplitPane _splitPane;

		DoubleClickHandler(final JSplitPane _splitPane) {
			this._splitPane = _splitPane;
		}

		@Override
		public void invoke(final Object parameter) {
			if (parameter instanceof Resolution &&
					_splitPane.getDividerLocation() == _splitPane.getHeight() - _splitPane.getDividerSize()) {
				_splitPane.resetToPreferredSizes();
			}
		}
	}

	/**
	 * Toolbar of picture actions for the selected resolution. Its own repaint method (not Swing's)
	 * recomputes every button's enabled state from the resolution, the media lock and the current
	 * application's aspects.
	 */
	private class ButtonsPanel {

		private final StatusPanel _component;

		private final StoreHoverButton _upload;

		private final StoreHoverButton _save;
		private final StoreHoverButton _trash;
		private final StoreHoverButton _crop;
		private final StoreHoverButton _deleteDeprecatedFlag;
		private final StoreHoverButton _rotateLeft;
		private final StoreHoverButton _rotateRight;
		private final StoreHoverButton _flipHorizontal;
		private final StoreHoverButton _flipVertical;
		private final StoreHoverButton _fullsize;
		/**
		 * Resolution selected in the grid; null disables every button that needs one.
		 */
		private Resolution _resolution;
		private final EnhancedEditingButton _enhancedEditing;

		ButtonsPanel() {
			final LocalizationAgent localizationAgent =
				getBroker().requireSpecialist(LocalizationAgent.TYPE);

			_component = new StatusPanel();
			_component.getComponent().setBorder(BorderFactory.createCompoundBorder(new CustomLineBorder(0, 0, 1, 0), _component.getComponent().getBorder()));

			// Spacers separate the buttons: 5 pixels inside a group, 25 pixels between groups.
			addSpacer(true);
			_upload = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.uploadPicture);
			_upload.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Create select file dialog
					final SelectFileOperation selectFileOperation = Objects.requireNonNull(getBroker()
							.requireSpecialist(OperationAgent.TYPE)
							.getOperation(SelectFileOperation.TYPE));
					selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_PICTURE);
					selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE);

					final List<EnhancedFile> files = selectFileOperation.perform();
					// Only a single selected file is used. A null or non-existent file is ignored.
					if (files.size() == 1) {
						final EnhancedFile file = files.get(0);
						if (file == null || !file.exists()) {
							return;
						}
						upload(file);
					}
				}
			});
			_upload.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateResolution"));
			_component.add(_upload);
			addSpacer(true);
			_deleteDeprecatedFlag = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.ok);
			_deleteDeprecatedFlag.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					final Media media = _mediaFileAccessor.getMedia();
					final Picture picture = media.getPicture(_mediaFileAccessor.getLanguage());
					final PictureResolution pictureResolution = picture.getPictureResolution(_resolution);
					// Clearing the crop data is what removes the deprecated state. The resolution
					// is then redisplayed so the preview matches.
					pictureResolution.setCropData(null);
					fireResolutionChanged(_resolution);
					ButtonsPanel.this.repaint();
				}
			});
			_deleteDeprecatedFlag.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.mediastore.PictureView_DeleteDeprecatedFlag"));
			_component.add(_deleteDeprecatedFlag);
			addSpacer(true);
			_save = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.save);
			_save.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Stores the application's changes and refreshes this resolution's grid
					// preview; applications without Modifiable ignore the click.
					final Resolution resolution = _resolution;
					if (resolution != null) {
						final Modifiable modifiable = _application.getAspect(Modifiable.TYPE);
						if (modifiable != null) {
							modifiable.store();
							_gridView.fireResolutionChanged(resolution);
						}
					}
				}
			});
			_save.setToolTipText(localizationAgent.getMessage("fs-resource.global_Save"));
			_component.add(_save);
			addSpacer(true);
			_trash = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.TRASH);
			_trash.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Writes empty content of length 0 to the accessor. Re-setting the same
					// accessor reloads the application, and the listener is removed and added
					// back, so it stays registered once.
					_pictureAccessor.write(null, 0L);
					setPictureAccessor(_pictureAccessor);
					_gridView.fireResolutionChanged(_pictureAccessor.getResolution());
					ButtonsPanel.this.repaint();
				}
			});
			_trash.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_DeleteResolution"));
			_component.add(_trash);
			addSpacer(false);
			_rotateLeft = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.rotateLeft);
			_rotateLeft.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// If the current application lacks crop support, a switch to the crop
					// application is started. The aspect is then read from whatever _application
					// holds at this moment. The same pattern applies to the next three buttons.
					ensureCropApplication();
					final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
					if (cropSupporting != null) {
						cropSupporting.rotateLeft();
					}
				}
			});
			_rotateLeft.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageRotateLeft"));
			_component.add(_rotateLeft);
			addSpacer(true);
			_rotateRight = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.rotateRight);
			_rotateRight.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					ensureCropApplication();
					final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
					if (cropSupporting != null) {
						cropSupporting.rotateRight();
					}
				}
			});
			_rotateRight.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageRotateRight"));
			_component.add(_rotateRight);
			addSpacer(true);
			_flipHorizontal = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.flipHorizontal);
			_flipHorizontal.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					ensureCropApplication();
					final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
					if (cropSupporting != null) {
						cropSupporting.flipHoriztontal();
					}
				}
			});
			_flipHorizontal.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageFlipHorizontal"));
			_component.add(_flipHorizontal);
			addSpacer(true);
			_flipVertical = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.flipVertical);
			_flipVertical.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					ensureCropApplication();
					final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
					if (cropSupporting != null) {
						cropSupporting.flipVertical();
					}
				}
			});
			_flipVertical.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageFlipVertical"));
			_component.add(_flipVertical);
			addSpacer(false);
			_crop = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.generateResolution);
			_crop.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					onBeforeViewChanges();
					// The crop button's selection mirrors whether cropping is active (set in
					// repaint), so a click leaves crop mode or enters it, after any
					// unsaved-changes prompt.
					switchApplication(_crop.isSelected()  ? ViewApplication.TYPE : CropApplication.TYPE);
				}
			});
			_crop.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_CropImage"));
			_component.add(_crop);
			addSpacer(true);
			_fullsize = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.fullSize);
			_fullsize.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Resizes the crop selection to the resolution's extent; enabled only when the
					// crop aspect allows it.
					final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
					if (cropSupporting != null) {
						cropSupporting.fitSelectionToResolution();
					}
				}
			});
			_fullsize.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_SelectionFullSize"));
			_component.add(_fullsize);

			_component.addFiller();
			_enhancedEditing = new EnhancedEditingButton(localizationAgent);
			final JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
			wrapper.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 4));
			wrapper.add(_enhancedEditing);
			_component.add(wrapper);

			// Fixed toolbar height of 42 pixels, which leaves room for the 30-pixel
			// enhanced-editing tab.
			GuiUtil.setPreferredHeight(_component.getComponent(), 42);

			// Starts with no resolution, so the resolution-bound buttons start disabled.
			setResolution(null);
		}

		private void ensureCropApplication() {
			// Starts a switch only when crop support is missing; the switch itself completes
			// asynchronously.
			final CropSupporting cropSupporting = _application.getAspect(CropSupporting.TYPE);
			if (cropSupporting == null) {
				switchApplication(CropApplication.TYPE);
			}
		}

		private void upload(final EnhancedFile selectedFile) {

			// Lower-cases with an English locale so the extension does not depend on the user's
			// default locale rules.
			final String fileExtension = selectedFile.getExtension().toLowerCase(Locale.ENGLISH);
			final Media media = _mediaFileAccessor.getMedia();
			final Picture picture = media.getPicture(_mediaFileAccessor.getLanguage());
			final PictureResolution pictureResolution = picture.getPictureResolution(_resolution);
			final ProgressBarFrame progressBar;
			final LocalizationAgent localizationAgent =
				getBroker().requireSpecialist(LocalizationAgent.TYPE);
			final Window window = GuiUtil.getWindow(PictureTabComponent.this);
			// The progress frame is parented to the enclosing window, which is treated as a
			// JDialog whenever it is not a JFrame.
			if (window instanceof JFrame) {
				progressBar = new ProgressBarFrame(
					(JFrame) window,
					localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateResolution"),
					false,
					true);
			} else {
				progressBar = new ProgressBarFrame(
					(JDialog) window,
					localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateResolution"),
					false,
					true);
			}
			progressBar.setProgress(0);
			// The frame stays open at 100%; the upload task's finally block hides and disposes it.
			progressBar.setCloseOnFinish(false);
			try {
				final ProgressListener progressListener = new ProgressListener(){
					@Override
					public void progressChanged(int perc) {
						progressBar.setProgress(perc);
					}
				};
				final InputStream stream = selectedFile.read(progressListener);
				// Wraps the file stream so reading it reports percentages against the file length.
				final InputStream progressStream = new ProgressStream(stream, selectedFile.length(), progressListener);
				final Runnable upload = new Runnable() {
					@Override
					public void run() {
						try {
							try {
								picture.setPicture(_resolution, selectedFile.length(), progressStream, fileExtension);
							} catch (final IoError e) {
								// Converts an IoError into an UnsupportedImageTypeException,
								// preferring the cause's message, so the catch below shows a
								// localized error dialog.
								if (e.getCause() != null) {
									throw new UnsupportedImageTypeException("Unable to load image: " + e.getCause().getMessage(), fileExtension, selectedFile.length(), e.getCause());
								} else {
									throw new UnsupportedImageTypeException("Unable to load image: " + e.getMessage(), fileExtension, selectedFile.length(), e);
								}
							}

							IoUtil.safeClose(progressStream);
							IoUtil.safeClose(stream);
							// The new image makes old crop data invalid, so it is cleared and the
							// new extension is recorded before the media is saved and redisplayed.
							pictureResolution.setCropData(null);
							pictureResolution.setExtension(fileExtension);

							media.save("picture upload", true);
							fireResolutionChanged(_resolution);
							// Replacing the original refreshes the whole grid and checks each
							// project resolution. If any has a revision, crop data and the
							// deprecated flag, a single info dialog is shown.
							if (_resolution.isOriginal()) {
								_gridView.refresh();

								final List<Resolution> resolutionList = media.getProject().getResolutions();
								boolean deprecated = false;
								for (final Resolution res : resolutionList) {
									final PictureResolution pictureResolution1 = picture.getPictureResolution(res);
									if (pictureResolution1.getPictureRevision() != null && pictureResolution1.getCropData() != null && pictureResolution1.isDeprecated()) {
										deprecated = true;
										break;
									}
								}
								if (deprecated) {
									CMSDialog.showInfoDialog(PictureTabComponent.this, localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_MessageOriginalReplaced"));
								}
							}
						} catch (final UnsupportedImageTypeException e) {
							final String message = localizationAgent.parseMessage(
								e.getErrorCode(),
								e.getContext());
							CMSDialog.showErrorDialog(PictureTabComponent.this, message, e);
						} catch (final IOException ex) {
							throw new IoError(ex);
						} finally {
							// Runs on success and on every failure, so the progress frame never
							// stays open.
							progressBar.setVisible(false);
							progressBar.dispose();
						}
					}
				};

				GuiUtil.execute(upload);

				progressBar.setVisible(true);
			} catch (final IOException e) {
				throw new IoError(e);
			}
		}

		/**
		 * Shares its name with Swing's method but only recomputes enabled and selected states.
		 * preCondition needs a selected resolution and a locked media. Editing buttons are also
		 * disabled in the enhanced editor, and trash additionally needs a non-original resolution
		 * with a known size and a revision.
		 */
		private void repaint() {
			final Resolution resolution = _resolution;

			final Media media = _mediaFileAccessor.getMedia();
			final boolean preCondition = resolution != null && media.isLocked();

			final Picture picture = media.getPicture(_mediaFileAccessor.getLanguage());
			// Without a picture or preCondition this is null, which disables trash and the
			// deprecated-flag button.
			final PictureResolution pictureResolution = preCondition && picture != null ? picture.getPictureResolution(resolution) : null;
			final CropSupporting cropSupporting = _application != null ? _application.getAspect(CropSupporting.TYPE) : null;
			final boolean cropEnabled = cropSupporting != null && cropSupporting.isCropEnabled();
			final PictureApplication pictureApplication = _application;
			final boolean modifiable = pictureApplication != null && pictureApplication.getAspect(Modifiable.TYPE) != null;
			final boolean enhancedEditing = _application != null && _application.getAspect(EnhancedEditor.TYPE) != null;

			_upload.setEnabled(preCondition);
			// Save needs a Modifiable application and, while cropping, a valid selection.
			_save.setEnabled(modifiable && (!cropEnabled || cropSupporting.isSelectionValid()));
			_trash.setEnabled(preCondition && !enhancedEditing && pictureResolution != null && !resolution.isOriginal() && pictureResolution.getSize() != -1L && pictureResolution.getPictureRevision() != null);
			_rotateLeft.setEnabled(preCondition && !enhancedEditing);
			_rotateRight.setEnabled(preCondition && !enhancedEditing);
			_flipHorizontal.setEnabled(preCondition && !enhancedEditing);
			_flipVertical.setEnabled(preCondition && !enhancedEditing);
			_crop.setSelected(cropEnabled);
			_crop.setEnabled(preCondition && !enhancedEditing);
			_deleteDeprecatedFlag.setEnabled(preCondition && pictureResolution != null && pictureResolution.isDeprecated());
			_fullsize.setEnabled(cropEnabled && cropSupporting.isFitSelectionToResolutionEnabled());
			// Enhanced editing needs preCondition, no active cropping and isGraphicsEngineActive
			// for the project.
			_enhancedEditing.setEnabled(preCondition && !cropEnabled && ClientUtil.isGraphicsEngineActive(media.getProject()));
		}

		public void setResolution(final Resolution resolution) {
			_resolution = resolution;
			repaint();
		}

		private void addSpacer(final boolean small) {
			// Small spacers are 5 pixels and group spacers 25.
			_component.add(Box.createHorizontalStrut(small ? 5 : 25));
		}

		public JComponent getComponent() {
			return _component.getComponent();
		}
	}

	/**
	 * Tab-like label acting as a toggle for the enhanced editor. It tracks its own selected and
	 * hover state and paints its own background and close icon.
	 */
	private class EnhancedEditingButton extends JLabel {
		private boolean _selected;
		private boolean _mouseOver;

		EnhancedEditingButton(final LocalizationAgent localizationAgent) {
			super(localizationAgent.getMessage("fs-resource.fs.client.gui.media.picture.PictureTabComponent_EnhancedEditing"));
			setIcon(IconLibrary.pictureEnhancedEdit);
			setFont(getFont().deriveFont((float)(getFont().getSize() - 1)));
			setAlignmentX(0.5f);
			setAlignmentY(0.0f);
			setOpaque(false);
			setBorder(BorderFactory.createCompoundBorder(
					new CustomLineBorder(1, 1, 0, 1),
					BorderFactory.createEmptyBorder(5, 5, 5, 15)
			));
			// Adds 15 pixels of width to fit the close icon drawn at the right, with a fixed
			// height of 30.
			setPreferredSize(new Dimension(getPreferredSize().width + 15, 30));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(final MouseEvent e) {
					// The hand cursor appears only when enabled, but hover is always tracked for
					// the close icon.
					if (isEnabled()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
					_mouseOver = true;
					EnhancedEditingButton.this.repaint();
				}

				@Override
				public void mouseExited(final MouseEvent e) {
					if (isEnabled()) {
						setCursor(Cursor.getDefaultCursor());
					}
					_mouseOver = false;
					EnhancedEditingButton.this.repaint();
				}

				@Override
				public void mouseClicked(final MouseEvent e) {
					if (!isEnabled()) {
						return;
					}

					// Selecting switches only if isGraphicsEngineActive and the default type
					// supports the current accessor; if that type lacks support, the selection is
					// reverted. Deselecting returns to the view application after the
					// unsaved-changes check.
					_selected = !_selected;
					if (_selected) {
						if (isGraphicsEngineActive()) {
							PictureApplicationType<?> appType = getDefaultPictureApplicationType();
							if (appType.checkSupport(_pictureAccessor)) {
								onBeforeViewChanges();
								switchApplication(appType);
							} else {
								//Failed to switch to Image Editor.
								_selected = false;
								_buttonsPanel.repaint();
							}
						} else {
							_buttonsPanel.repaint();
						}
					} else {
						onBeforeViewChanges();
						switchApplication(ViewApplication.TYPE);
					}
					EnhancedEditingButton.this.repaint();
				}
			});
		}

		@Override
		protected void paintComponent(final Graphics g) {
			// Disabled buttons paint no background. Selected ones are plain white; unselected ones
			// are near-white with an 8-pixel gradient to light gray along the bottom.
			if (isEnabled()) {
				final Color oldColor = g.getColor();
				final Color color = _selected ? Color.white : new Color(0xF8, 0xF8, 0xF8);
				g.setColor(color);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(oldColor);

				if (!_selected) {
					final Graphics2D g2 = (Graphics2D)g;
					final Paint paint = g2.getPaint();
					final int y = getHeight() - 8;
					g2.setPaint(new GradientPaint(0, y, color, 0, getHeight(), Color.lightGray));
					g2.fillRect(0, y, getWidth(), getHeight() - y);
					g2.setPaint(paint);
				}
			}

			super.paintComponent(g);

			// Draws the close icon 5 pixels from the right edge, using the hover variant while the
			// mouse is over the button.
			if (isEnabled() && _selected) {
				final ImageIcon icon = _mouseOver ? IconLibrary.tabCloseActiveHover : IconLibrary.tabCloseActive;
				g.drawImage(icon.getImage(), getWidth() - icon.getIconWidth() - 5, 0, null);
			}
		}
	}

	/**
	 * Borderless zoom button. Its cursor follows the enabled state, and it is drawn at 0.4 opacity
	 * when disabled, 1.0 on rollover and 0.8 otherwise.
	 */
	private static class ZoomButton extends ToggableButton {

		ZoomButton(final Icon icon) {
			super(icon);
			setContentAreaFilled(false);
			setBorder(null);
			setMargin(null);
			setFocusPainted(false);
		}

		@Override
		public void setEnabled(final boolean b) {
			setCursor(b ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			super.setEnabled(b);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final float opacity = !isEnabled() ? 0.4f : getModel().isRollover() ? 1f : 0.8f;
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			super.paintComponent(g);
		}
	}

	/**
	 * Answers the host's modification questions from the current application's Modifiable aspect.
	 * Every query reports false while no application exists.
	 */
	private class PictureModificationContext implements ModificationContext {
		@Override
		public boolean canModify() {
			if (_application == null) {
				return false;
			}
			final Modifiable modifiable = _application.getAspect(Modifiable.TYPE);
			return modifiable != null;
		}

		@Override
		public void save() {
			// Saving goes through onBeforeViewChanges, so the user is asked and may choose to drop
			// the changes instead of storing them.
			if (isModified()) {
				onBeforeViewChanges();
			}
		}

		@Override
		public boolean supportsModifyState() {
			return _application != null && _application.getAspect(Modifiable.TYPE) != null;
		}

		@Override
		public boolean isModified() {
			if (_application == null) {
				return false;
			}
			final Modifiable modifiable = _application.getAspect(Modifiable.TYPE);
			return modifiable != null && modifiable.isModified();
		}
	}
}
