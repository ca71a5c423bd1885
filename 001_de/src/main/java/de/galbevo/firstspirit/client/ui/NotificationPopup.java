/*
 * Builds and shows a rounded, shadowed notification bubble with a triangular tail inside the
 * invoking window's layered pane rather than in a separate window. The static popup methods build
 * a NotificationPopup panel with a title, optional text rows and HTML content. They wrap it in an
 * InternalPopupPane, wire the close, click and timeout handlers, and place the pane next to the
 * centre of the invoker. InternalPopupPane owns the attach, slide, fade and detach cycle, and its
 * visibility is just whether it currently holds a layered pane. Fades run on background threads
 * and post each opacity change to the event dispatch thread. The pane is removed only when the
 * fade-out ends.
 */
package de.galbevo.firstspirit.client.ui;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsEditorPane;
import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;

@findbugs.SuppressWarnings({"SIC_INNER_SHOULD_BE_STATIC_ANON", "BC_UNCONFIRMED_CAST", "SE_TRANSIENT_FIELD_NOT_RESTORED", "SW_SWING_METHODS_INVOKED_IN_SWING_THREAD"})

public class NotificationPopup extends JPanel {
	// Static entry points that pick an icon and call one of the popup methods with a maximum width
	// of 400, then set the orientation and show effect on the returned pane.
	public static class FACTORY {
		private FACTORY() {
			// hide constructor
		}

        /**
         * Single-message variant; the message becomes the bold title and no content text or extra
         * rows are passed.
         */
        public static InternalPopupPane createPopup(final Component parent,
                                                    final String message,
                                                    final Icon icon,
                                                    final String actionText,
                                                    final ActionListener onClickAction,
                                                    final int hideDelay,
                                                    final int orientation) {
            final InternalPopupPane popupPane = popup(parent, message, icon, actionText, onClickAction, hideDelay, 400);
            // Both setters run after popup has already shown the pane, so they only affect later
            // doShow runs such as those triggered by setLocation or re-showing.
            popupPane.setShapeOrientation(orientation);
            popupPane.setShowEffect(InternalPopupPane.FADE_IN);
            return popupPane;
        }

        /**
         * Two-row variant that forwards the optional first and second row texts to the
         * nine-argument popup method.
         */
        public static InternalPopupPane createPopup(final Component parent,
                                                    final String firstRowMessage,
                                                    final String secondRowMessage,
                                                    final String message,
                                                    final Icon icon,
                                                    final String actionText,
                                                    final ActionListener onClickAction,
                                                    final int hideDelay,
                                                    final int orientation) {
            final InternalPopupPane popupPane = popup(
                parent, firstRowMessage, secondRowMessage, message, icon, actionText, onClickAction, hideDelay, 400);
            popupPane.setShapeOrientation(orientation);
            popupPane.setShowEffect(InternalPopupPane.FADE_IN);
            return popupPane;
		}
		
		/**
		 * The info, warning and error variants differ only in the IconLibrary icon they pass on;
		 * the caller supplies everything else unchanged.
		 */
		public static InternalPopupPane createInfoPopup(final Component parent,
                                                        final String firstRowMessage,
                                                        final String secondRowMessage,
                                                        final String message,
                                                        final String actionText,
                                                        final ActionListener onClickAction,
                                                        final int hideDelay,
                                                        final int orientation) {
			return createPopup(
                parent, firstRowMessage, secondRowMessage, message, IconLibrary.InfoIcon, actionText, onClickAction, hideDelay, orientation );
		}

        public static InternalPopupPane createInfoPopup(final Component parent,
                                                        final String message,
                                                        final String actionText,
                                                        final ActionListener onClickAction,
                                                        final int hideDelay,
                                                        final int orientation) {
			return createPopup(parent, message, IconLibrary.InfoIcon, actionText, onClickAction, hideDelay, orientation);
		}

	    public static InternalPopupPane createWarningPopup(final Component parent,
                                                           final String message,
                                                           final String actionText,
                                                           final ActionListener onClickAction,
                                                           final int hideDelay,
                                                           final int orientation) {
			return createPopup(parent, message, IconLibrary.WarningIcon, actionText, onClickAction, hideDelay, orientation);
		}

        public static InternalPopupPane createWarningPopup(final Component parent,
                                                           final String firstRowMessage,
                                                           final String secondRowMessage,
                                                           final String message,
                                                           final String actionText,
                                                           final ActionListener onClickAction,
                                                           final int hideDelay,
                                                           final int orientation) {
			return createPopup(
                parent, firstRowMessage, secondRowMessage, message, IconLibrary.WarningIcon, actionText, onClickAction, hideDelay, orientation );
		}

        public static InternalPopupPane createErrorPopup(final Component parent,
                                                         final String message,
                                                         final String actionText,
                                                         final ActionListener onClickAction,
                                                         final int hideDelay,
                                                         final int orientation) {
			return createPopup(parent, message, IconLibrary.error, actionText, onClickAction, hideDelay, orientation);
		}

        public static InternalPopupPane createErrorPopup(final Component parent,
                                                         final String firstRowMessage,
                                                         final String secondRowMessage,
                                                         final String message,
                                                         final String actionText,
                                                         final ActionListener onClickAction,
                                                         final int hideDelay,
                                                         final int orientation) {
			return createPopup(
                parent, firstRowMessage, secondRowMessage, message, IconLibrary.ErrorIcon, actionText, onClickAction, hideDelay, orientation );
		}

        /**
         * Error variant that takes the caller's icon instead of a library icon and is otherwise
         * the same as the two-row createPopup.
         */
        public static InternalPopupPane createErrorPopup(final Component parent,
                                                         final String firstRowMessage,
                                                         final String secondRowMessage,
                                                         final String message,
                                                         final Icon icon,
                                                         final String actionText,
                                                         final ActionListener onClickAction,
                                                         final int hideDelay,
                                                         final int orientation) {
			return createPopup(
                parent, firstRowMessage, secondRowMessage, message, icon, actionText, onClickAction, hideDelay, orientation );
		}
	}
	
	// Geometry and translucency constants for the bubble; the alphas are multiplied by any alpha
	// already on the Graphics, so a fading pane also fades the shadow and border.
	private static final int BORDER_THICKNESS = 1;
    private static final int SHADOW_DROP = 5;
    private static final float BORDER_TRANS = 0.8f;
    private static final float SHADOW_TRANS = 0.2f;

	private static final int CORNER_RADIUS = 10;
	private Action _clickAction;
	private final static Icon HIDE_ICON = IconLibrary.error;
	// Created and wired in popup to hide the pane and given focus after showing, but the
	// constructor never adds it to the panel's layout.
	private final AbstractButton _titleButton = new JButton(HIDE_ICON);
	private static final int TRIANGLE_DIMENSION = 18;
	private static final int TRIANGLE_HEIGHT = TRIANGLE_DIMENSION;
	private static final int TRIANGLE_WIDTH = TRIANGLE_DIMENSION;
	// Horizontal distance from the bubble's left or right edge to the tail's vertical edge.
	private static final int TRIANGLE_INSET = 13;
    // GridBag insets per row; the left inset of 26 in the middle and bottom rows indents the text
    // rows past the title icon area.
    private static final Insets TOP_INSETS = new Insets( 8, 0, 8, 8 );
    private static final Insets BOTTOM_INSETS = new Insets( 15, 26, 8, 8);
    private static final Insets MIDDLE_INSETS = new Insets( 0,26, 5, 8);
	// Chooses which side the tail is drawn on in getTriangleShapePoints; any value other than LEFT
	// mirrors it to the right edge.
	private int _shapeOrientation = SwingConstants.LEFT;
	private static final Color BG_COLOR = new Color(0xf8, 0xf8, 0xf8);
	private static final Color BORDER_COLOR = new Color(0x80, 0x80, 0x80);
	// First-row texts longer than this are cut to this many characters plus a "(...)" marker.
	public static final int MAX_TEXT_LENGTH = 300;
    public static final Color GRADIENT_COLOR_2 = new Color(0xDB, 0xDB, 0xDB);

    private NotificationPopup(final String titleText, final Icon titleIcon, final String contentText,
                              final int maxWidth) {
		this(null, null, titleText, titleIcon, contentText, maxWidth);
	}

    // Lays out a GridBagLayout column: title in row 0, optional first row in row 1, optional
    // second row in row 2 and optional HTML content in row 4. Each row is added only when its text
    // is present, so empty rows take no space.
    private NotificationPopup(final String firstRowMessage,
                              final String secondRowMessage,
                              final String titleText,
                              final Icon titleIcon,
                              final String contentText,
                              final int maxWidth) {
		super(new GridBagLayout());
		setOpaque(false);
		// Installs the empty border whose bottom inset reserves space for the tail and shadow
		// below the rounded body.
		updateBorder();
		setOpaque(false);
		setBackground(null);
		setForeground(Color.BLACK);
		final JLabel titleLabel = new JLabel(titleText, titleIcon, SwingConstants.LEFT);
		// Caps the title's width at maxWidth while keeping its natural height.
		titleLabel.setMaximumSize(new Dimension(maxWidth, titleLabel.getPreferredSize().height));
		final Font baseFont = titleLabel.getFont();
		titleLabel.setFont(baseFont.deriveFont(Font.BOLD));
		add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, TOP_INSETS, 0, 0));

		_titleButton.setBorder(BorderFactory.createLineBorder(getForeground()));
		_titleButton.setFocusPainted(false);

		// A null first row adds no component, which leaves GridBag row 1 empty.
		if(firstRowMessage != null) {
            //add extra label for the first optional row
            //use a text area as line wrap does not work with JLabel
            final FsTextArea firstRowLabel = new FsTextArea() {
                @Override
                protected void paintComponent(final Graphics g) {
                    GuiUtil.configureGraphics(g);
                    super.paintComponent(g);
                }

                @Override
                public boolean isOpaque() {
                    return false;
                }
            };
            firstRowLabel.putClientProperty("Synthetica.opaque", Boolean.FALSE);
            firstRowLabel.setOpaque(false);
            firstRowLabel.setEditable(false);
            firstRowLabel.setBorder(null);
            firstRowLabel.setFocusable(false);
            firstRowLabel.setBackground(null);
            firstRowLabel.setLineWrap(true);
            firstRowLabel.setWrapStyleWord(true);
            firstRowLabel.setForeground(UIManager.getColor("textInactiveText"));
            firstRowLabel.setFont(firstRowLabel.getFont().deriveFont(Font.PLAIN, 11.0f));
            String text = firstRowMessage;
            // For example, a 350-character message is shown as its first 300 characters followed
            // by "(...)", then trimmed.
            if (text.length() > MAX_TEXT_LENGTH) {
                text = firstRowMessage.substring(0, MAX_TEXT_LENGTH) + "(...)";
            }
            firstRowLabel.setText(text.trim());
            add(firstRowLabel, new GridBagConstraints(
				0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, MIDDLE_INSETS, 0, 0));
		}

		// Spans three grid columns though the other rows use one; with a single real column,
		// GridBag treats the spans alike.
		if(secondRowMessage != null) {
			final JLabel secondRowLabel = new JLabel(secondRowMessage, SwingConstants.LEFT);
            secondRowLabel.setOpaque(false);
			secondRowLabel.setMaximumSize(new Dimension(maxWidth, secondRowLabel.getPreferredSize().height));
			secondRowLabel.setFont(secondRowLabel.getFont().deriveFont(Font.BOLD));
			add(secondRowLabel, new GridBagConstraints(
				0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, MIDDLE_INSETS, 0, 0));
		}

        JEditorPane editorPane = null;
		// Content is optional; a null or empty string adds no editor pane and no click target for
		// it.
		if(contentText != null && contentText.length() > 0) {
			editorPane = new FsEditorPane(){
                @Override
                protected void paintComponent(final Graphics g) {
                    GuiUtil.configureGraphics(g);
                    super.paintComponent(g);
                }
            };
			editorPane.putClientProperty("Synthetica.opaque", Boolean.FALSE);
			editorPane.setContentType("text/html");
			editorPane.setEditorKit(new HTMLEditorKit());
			editorPane.setCursor(Cursor.getDefaultCursor());
			editorPane.setFont(editorPane.getFont().deriveFont(Font.PLAIN, 11f));

			editorPane.setBackground(null);
			editorPane.setEditable(false);
			editorPane.setBorder(null);
			editorPane.setOpaque(false);
			editorPane.setFocusable(false);
			// Uses the width of 'M' as a per-character width so that maxWidth can be turned into a
			// character count for line breaking.
			final int i = editorPane.getFontMetrics(editorPane.getFont()).charWidth('M');
			// With maxWidth 400 and an 'M' 10 pixels wide, StringUtil gets a column of 40, and the
			// newlines in its result are turned into HTML line breaks inside an underlined body.
			editorPane.setText("<html><body><u>" +
                               StringUtil.addLineSeparatorAt(contentText, maxWidth / i).replaceAll("\n", "<br>") +
                               "</u></body></html>");
			add(editorPane, new GridBagConstraints(
				0, 4, 5, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, BOTTOM_INSETS, 0, 0));
		}
		// One shared press handler on the content, title and panel, so a press on any of them runs
		// the click action set later by popup.
		final MouseListener mouseAdapter = new MouseAdapter() {
			@Override
            public void mousePressed(final MouseEvent e) {
				if(_clickAction != null) {
            		// The event source is the adapter itself, and _clickAction is read at press
            		// time, so setClickAction may be called after construction.
            		_clickAction.actionPerformed(new ActionEvent(this, 0, null));
            	}
			}
		};
		if(editorPane != null)
			editorPane.addMouseListener(mouseAdapter);
		titleLabel.addMouseListener(mouseAdapter);
		addMouseListener(mouseAdapter);
	}
	
	// Builds, wires and shows a popup anchored near the centre of invoker. The order matters: the
	// pane must be packed before its width is used for placement, and the timer starts only after
	// show so the timeout counts from display.
	public static InternalPopupPane popup(final Component invoker, final String titleText, final Icon titleIcon, 
			final String contentText, final ActionListener clickAction, final int timeout, final int maxWidth) {
		// Taken before anything is shown; it is the invoker's centre in its own coordinates.
		final Point componentPoint = getComponentPoint(invoker);
        final NotificationPopup popup = new NotificationPopup(titleText, titleIcon, contentText, maxWidth);
        // Wrapping sizes the pane to the content's preferred size, since the pane is not yet in a
        // layered pane.
        final InternalPopupPane popupPane = new InternalPopupPane(popup);
        // Hiding the pane starts the fade-out; removal happens when the fade ends.
        popup._titleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
            	popupPane.setVisible(false);
            }
        });
        // Lays out the notification panel so getSize and getOriginPoint return real values before
        // placement.
        popup.pack();
        Timer timer = null;
        // A timeout of zero or less disables auto-hide entirely.
        if(timeout > 0) {
        	timer = new Timer(timeout, new ActionListener() {
				@Override
                public void actionPerformed(final ActionEvent e) {
					popupPane.setVisible(false);
				}
			});
        	final Timer finalTimer = timer;
			// Hiding by any route, whether timer, button, click or invoker hidden, fires VISIBLE
			// with FALSE and stops the timer, so a repeating Swing Timer does not keep firing
			// after hiding.
			popupPane.addPropertyChangeListener(InternalPopupPane.VISIBLE, new PropertyChangeListener() {
				@Override
                public void propertyChange(final PropertyChangeEvent evt) {
					if(evt.getNewValue().equals(Boolean.FALSE)) {
						finalTimer.stop();
					}
				}
			});

        }
        // The click first hides the pane and then forwards the same event to the caller's
        // listener, if any.
        popup.setClickAction(new AbstractAction() {
			private static final long serialVersionUID = 3403834308524915962L;

			@Override
            public void actionPerformed(final ActionEvent e) {
            	popupPane.setVisible(false);
            	if(clickAction != null) {
            		clickAction.actionPerformed(e);
            	}
            }
        });
        // Example: invoker 200x50 gives centre (100,25); a 300x120 popup gives origin (279,112).
        // With a pane 300 wide, x = 100-279+300-35 = 86 and y = 25-112-5 = -92, so the bubble sits
        // above the invoker.
        final Point originPoint = popup.getOriginPoint();
        popupPane.show(invoker, componentPoint.x - originPoint.x + popupPane.getWidth() - 35,
                       componentPoint.y - originPoint.y - 5
        );
        // Resizes the pane to the packed content after show, because show placed it using the size
        // it had when wrapped.
        popupPane.setSize(popup.getSize());
		popup._titleButton.requestFocus();
		if(timer != null) {
			timer.start();
        }
		return popupPane;
	}

    // Same wiring and placement as the shorter popup method, with two extra optional rows passed
    // to the constructor.
    public static InternalPopupPane popup(final Component invoker,
                                          final String firstRowMessage,
                                          final String secondRowMessage,
                                          final String titleText,
                                          final Icon titleIcon,
                                          final String contentText,
                                          final ActionListener clickAction,
                                          final int timeout,
                                          final int maxWidth) {
		final Point componentPoint = getComponentPoint(invoker);
        final NotificationPopup popup = new NotificationPopup(
			titleText, firstRowMessage, secondRowMessage, titleIcon, contentText, maxWidth);
        final InternalPopupPane popupPane = new InternalPopupPane(popup);
        popup._titleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
            	popupPane.setVisible(false);
            }
        });
        popup.pack();
        Timer timer = null;
        if(timeout > 0) {
        	timer = new Timer(timeout, new ActionListener() {
				@Override
                public void actionPerformed(final ActionEvent e) {
					popupPane.setVisible(false);
				}
			});
        	final Timer finalTimer = timer;
			popupPane.addPropertyChangeListener(InternalPopupPane.VISIBLE, new PropertyChangeListener() {
				@Override
                public void propertyChange(final PropertyChangeEvent evt) {
					if(evt.getNewValue().equals(Boolean.FALSE)) {
						finalTimer.stop();
					}
				}
			});

        }
        popup.setClickAction(new AbstractAction() {
			private static final long serialVersionUID = 3403834308524915962L;

			@Override
            public void actionPerformed(final ActionEvent e) {
            	popupPane.setVisible(false);
            	if(clickAction != null) {
            		clickAction.actionPerformed(e);
            	}
            }
        });
        final Point originPoint = popup.getOriginPoint();
        // This variant lifts the pane by 1 pixel instead of the 5 used by the shorter popup
        // method.
        popupPane.show(invoker, componentPoint.x - originPoint.x + popupPane.getWidth() - 35,
                       componentPoint.y - originPoint.y - 1
        );
        popupPane.setSize(popup.getSize());
		popup._titleButton.requestFocus();
		if(timer != null) {
			timer.start();
        }
		return popupPane;
	}

    // Sizes to the preferred size, lays out, then sizes and validates again, because the second
    // preferred size can change once children such as wrapping text have real widths.
    private void pack() {
		setSize(getPreferredSize());
		validate();
		doLayout();
		setSize(getPreferredSize());
		validate();
	}

    //Get the point to which popups should be attached.
    private Point getOriginPoint() {
        // Returns a point near the bottom-right corner; for a 300x120 panel it is (279,112).
        return new Point(getWidth() - 21, getHeight() - 8);
    }
	
	private void setClickAction(final Action clickAction) {
		this._clickAction = clickAction;
	}

    // Gives 3 on top and left, 8 on the right, and 8 plus the tail height (26) at the bottom.
    private static Insets getInsetsForBorder() {
        final Insets insetsForBorder = new Insets(3, 3, 8, 8);
        insetsForBorder.bottom += TRIANGLE_HEIGHT;
        return insetsForBorder;
    }
	// The panel's bounds minus the tail height, so only the rounded body is measured. They come
	// from getBounds, so they include the panel's position in its parent.
	private Rectangle getShapeBounds() {
		final Rectangle shapeBounds = getBounds();
		shapeBounds.height -= TRIANGLE_HEIGHT;
		return shapeBounds;
	}
	// Fills the body and the tail with the current paint and composite; callers use it for shadows
	// and for the body itself.
	private void fillShape(final Graphics2D g2d, final Shape shape, final Rectangle shapeBounds) {
		g2d.fill(shape);
        final ShapePoints triangleFillShape = getTriangleShapePoints(shapeBounds, true);
        g2d.fillPolygon(triangleFillShape.getxPoints(), triangleFillShape.getyPoints(), triangleFillShape.getNumPoints());
	}
	
	// Outlines the body at BORDER_TRANS times alpha, repaints the tail with the body gradient,
	// then outlines the tail. Every composite change is restored in a finally block.
	private void drawBorder(final Graphics2D g2d, final Shape shape, final Rectangle shapeBounds, final float alpha) {
		Composite composite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, BORDER_TRANS * alpha));
		try {
			g2d.draw(shape);
        } finally {
            g2d.setComposite(composite);
        }
        // Refilling the tail over the just-drawn outline erases the body's border line along the
        // tail's base, so the tail reads as part of the body.
        ShapePoints triangleFillShape = getTriangleShapePoints(shapeBounds, true);

        final Paint gp = new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), GRADIENT_COLOR_2);
        g2d.setPaint(gp);
		g2d.fillPolygon(triangleFillShape.getxPoints(), triangleFillShape.getyPoints(), triangleFillShape.getNumPoints());
        // The unfilled points lack the 1-pixel overlap, and drawPolyline leaves the path open, so
        // only the tail's two outer edges get a line.
        triangleFillShape = getTriangleShapePoints(shapeBounds, false);
		g2d.setColor(BORDER_COLOR);
		composite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, BORDER_TRANS * alpha));
		try {
            g2d.drawPolyline(triangleFillShape.getxPoints(), triangleFillShape.getyPoints(), triangleFillShape.getNumPoints());
        } finally {
            g2d.setComposite(composite);
        }
	}
    // Holds the x and y arrays and point count in the form fillPolygon and drawPolyline take.
    private static class ShapePoints {
        private final int[] _xPoints;
        private final int[] _yPoints;
        private final int _numPoints;

        private ShapePoints(final int[] xPoints, final int[] yPoints, final int numPoints) {
            this._numPoints = numPoints;
            this._xPoints = xPoints;
            this._yPoints = yPoints;
        }

        private int getNumPoints() {
            return _numPoints;
        }

        private int[] getxPoints() {
            return _xPoints;
        }

        private int[] getyPoints() {
            return _yPoints;
        }
    }

    // Sets the side this panel's tail is drawn on; it is separate from InternalPopupPane's own
    // orientation field.
    public void setShapeOrientation(final int orientation) {
        this._shapeOrientation = orientation;
    }

    // Example LEFT with body bounds (1,1,292,94): startX 14 and startY 95 give outline points
    // (14,95),(14,113),(32,95). The fill variant extends one pixel up and right, to
    // (14,94),(14,112),(33,94), so it overlaps the body edge without a seam.
    private ShapePoints getTriangleShapePoints(final Rectangle shapeBounds, final boolean fill) {
        if (_shapeOrientation == SwingConstants.LEFT) {
          final int startX = shapeBounds.x + TRIANGLE_INSET;
          final int endX = startX + TRIANGLE_WIDTH + (fill ? 1 : 0);
          final int startY = shapeBounds.y + shapeBounds.height - (fill ? 1 : 0);
            
          return new ShapePoints(new int[] {
            startX, startX, endX}, new int[] {startY, startY + TRIANGLE_HEIGHT, startY
            }, 3
          );
        } else {
          // Mirrors the tail to the right edge: the vertical edge sits TRIANGLE_INSET from the
          // right and the hypotenuse runs leftward.
          final int startX = shapeBounds.x + shapeBounds.width - TRIANGLE_INSET;
          final int endX = startX - TRIANGLE_WIDTH - (fill ? 1 : 0);
          final int startY = shapeBounds.y + shapeBounds.height - (fill ? 1 : 0);
            
          return new ShapePoints(new int[] {
              startX, startX, endX}, new int[] {startY, startY + TRIANGLE_HEIGHT, startY
          }, 3
          );
        }
	}
	// Half of width and height via shift; a 200x50 invoker yields (100,25).
	private static Point getComponentPoint(final Component invoker) {
		return new Point(invoker.getWidth() >> 1, invoker.getHeight() >> 1);
	}
	
	// Turns on antialiasing and carries the incoming alpha, set by the enclosing pane during a
	// fade, into the children's painting. Both the hint and the composite are restored afterwards.
	@Override
    public void paint(final Graphics g) {
		float alpha;
		final Graphics2D g2d = (Graphics2D) g;
		final Object renderingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Composite composite = g2d.getComposite();
		alpha = 1.0f;
		if (composite instanceof AlphaComposite) {
			alpha = ((AlphaComposite)composite).getAlpha();
		}
		try {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			super.paint(g);
        } finally {
            g2d.setComposite(composite);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
        }
	}

	// Example for a 300x120 panel at (0,0): shape bounds (0,0,300,102), minus 6 gives 294x96,
	// shrunk by the border gives (1,1,292,94). The shadows sit at (4,4) and (6,6) with the same
	// size.
	@Override
    protected void paintComponent(final Graphics g) {
		float alpha;
		final Graphics2D g2d = (Graphics2D) g;
        final Rectangle bounds = getShapeBounds();
        bounds.height -= 6;
        bounds.width -= 6;
        bounds.grow(-BORDER_THICKNESS, -BORDER_THICKNESS);
		final Shape shape = new RoundRectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
		final Composite composite = g2d.getComposite();
        final Rectangle shapeBounds = new Rectangle(bounds);
        bounds.translate(3, 3);
        Rectangle shadowBounds1 = new Rectangle(bounds);
        final Shape shadowShape1 = new RoundRectangle2D.Float(
			shadowBounds1.x, shadowBounds1.y, shadowBounds1.width, shadowBounds1.height, CORNER_RADIUS, CORNER_RADIUS);
        bounds.translate(2, 2);
        final Shape shadowShape2 = new RoundRectangle2D.Float(
			bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
		g.setColor(Color.black);
		alpha = 1.0f;
		if (composite instanceof AlphaComposite) {
			alpha = ((AlphaComposite)composite).getAlpha();
		}
		// The farther shadow is drawn first at half the shadow alpha, then the nearer one at full
		// shadow alpha, so the two layers stack into a soft edge.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SHADOW_TRANS / 2 * alpha));
		try {
			fillShape(g2d, shadowShape2, bounds);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SHADOW_TRANS * alpha));
            fillShape(g2d, shadowShape1, shadowBounds1);
        } finally {
            g2d.setComposite(composite);
        }
        // The body gets a vertical gradient from white to light grey over the panel's full height,
        // drawn at 0.9 opacity.
        final Paint gp = new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), GRADIENT_COLOR_2);
        g2d.setPaint(gp);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));
        g2d.setPaint(gp);
		fillShape(g2d, shape, shapeBounds);
		g.setColor(BORDER_COLOR);
		g2d.setStroke(new BasicStroke(BORDER_THICKNESS));
		// Runs after the fill so the border and the tail's edges sit on top of the body.
		drawBorder(g2d, shape, shapeBounds, alpha);
		super.paintComponent(g);
	}

	private void updateBorder() {
		final EmptyBorder emptyBorder = new EmptyBorder(getInsetsForBorder());
		setBorder(emptyBorder);
	}
	
	// Host pane that places one content component on the POPUP_LAYER of the invoker's layered
	// pane. It animates it in with PopupSlider and PopupFader and removes it after a fade-out.
	// Null layout lets the slider set the content's bounds directly.
	public static class InternalPopupPane extends JPanel {
	    /**
	     * Anchor codes for the anchored show method and PopupSlider; 0 in _anchorPoint means the
	     * pane was placed at explicit coordinates.
	     */
	    private static final int CENTER = 10;
	    private static final int NORTH = 11;
	    private static final int NORTHEAST = 12;
	    private static final int EAST = 13;
	    private static final int SOUTHEAST = 14;
	    private static final int SOUTH = 15;
	    private static final int SOUTHWEST = 16;
	    private static final int WEST = 17;
	    private static final int NORTHWEST = 18;
	    /**
	     * Show effects are bit flags tested with & in PopupSlider; FADE_IN has neither slide bit
	     * set, so with it the slider sets full size at once.
	     */
	    private static final int VERTICAL_SLIDE = 1;
	    private static final int HORIZONTAL_SLIDE = 2;
	    public static final int FADE_IN = 4;
	    private Component _invoker;
	    private Component _content;
	    private int _desiredLocationX;
	    private int _desiredLocationY;
	    /**
	     * NO_EFFECT is -1, which has every bit set, so PopupSlider's bit tests treat the default
	     * as both slides enabled.
	     */
	    private int _showEffect = NO_EFFECT;
	    private int _anchorPoint;
	    /**
	     * Non-null exactly while the pane is attached; isVisible and setLocation depend on it.
	     */
	    private JLayeredPane _layeredPane;
	    private final static int SHOW_ANIMATION_THREAD_YIELD_TIME = 5;
	    private final static int HIDE_ANIMATION_THREAD_YIELD_TIME = 10;
	    private final static int DEFAULT_SHOW_ANIMATION_STEPS = 20;
	    private final static int DEFAULT_HIDE_ANIMATION_STEPS = 10;
		private int _shapeOrientation = SwingConstants.LEFT;

		/**
		 * Registered only by the anchored show method: it hides the popup when the invoker is
		 * hidden and re-anchors it when the invoker moves or resizes.
		 */
		private final transient ComponentListener _componentListener = new ComponentListener() {
	    	@Override
            public void componentHidden(final ComponentEvent e) {
	    		setVisible(false);
	    	}
	    	@Override
            public void componentMoved(final ComponentEvent e) {
	    		invokerBoundsChanged();
	    	}
	    	@Override
            public void componentResized(final ComponentEvent e) {
	    		invokerBoundsChanged();
	    	}
	    	@Override
            public void componentShown(final ComponentEvent e) {
	    		
	    	}	    	
	    };
	    
	    private static final int NO_EFFECT = -1;
	    public static final String VISIBLE = "visible";
	    /**
	     * Multiplied into the composite in paint; the faders move it between 0 and 1.
	     */
	    private float _opacity = 1.0f;
		
	    private InternalPopupPane() {
	    	setOpaque(false);
	        setLayout(null);
	    }

	    private InternalPopupPane(final Component content) {
			this();
			setContent(content);
	    }
		
		public Component getContent() {
			return _content;
		}
		
		/**
		 * Replaces any previous child with content, then packs so the pane gets a size before it
		 * is shown.
		 */
		private void setContent(final Component content) {
	    	this._content = content;
	    	removeAll();
	        add(content);
	        pack();
		}
	     
		/**
		 * Clears the anchor so invoker moves are ignored, and shows only if the invoker is on
		 * screen.
		 */
		private void show(final Component invoker, final int x, final int y) {
			_anchorPoint = 0;
	    	if(invoker.isShowing()) {
	    		_show(invoker, x, y, null);
	    	}
	    }
	    
	    /**
	     * Re-runs the anchored placement only for an attached, anchored pane; explicit-coordinate
	     * pages with anchor 0 stay put.
	     */
	    private void invokerBoundsChanged() {
	    	if(isVisible() && _anchorPoint != 0) {
	    		show(_invoker, _anchorPoint, null);
	    	}
	    }
	    
	    /**
	     * Converts invoker-relative x,y into layered pane coordinates, shifts left if the right
	     * edge would overflow, records the location, then attaches. It returns silently when the
	     * invoker is not showing or has no root pane.
	     */
	    private void _show(final Component invoker, final int x, final int y, final Runnable runnable) {
	        _invoker = invoker;
	        setBackground(_invoker.getBackground());
	        setForeground(_invoker.getForeground());
	        setFont(_invoker.getFont());
	        if(!invoker.isShowing()) {
	        	return;
	        }
	        final Point componentLocation = invoker.getLocationOnScreen();
	        final JLayeredPane layeredPane = findLayeredPane(_invoker);
	        if (layeredPane == null)
				return;
	        final Point lpLocationOnScreen = layeredPane.getLocationOnScreen();
	        componentLocation.translate(-lpLocationOnScreen.x, -lpLocationOnScreen.y);
	        // Example: posX 700 with a 200-wide pane in an 800-wide layered pane gives adj 100, so
	        // posX becomes 600. The left and vertical edges are not clamped here.
	        int posX = componentLocation.x + x;
	        final int rightSide = posX + getWidth();
	        final int adj = rightSide - layeredPane.getWidth();
	        if (adj > 0) {
	            posX -= adj;
	        }
	        final int posY = componentLocation.y + y;
	        setLocation(posX, posY);
	        setVisible(true, runnable);
	    }

	    /**
	     * Computes x,y around the invoker from the anchor code and registers the bounds listener
	     * before delegating to _show. Unknown codes leave x and y at 0.
	     */
	    private void show(final Component invoker, final int anchorPoint, final Runnable runnable) {
	    	this._anchorPoint = anchorPoint;
	    	invoker.addComponentListener(_componentListener);
	    	final Dimension size = getPreferredSize();
	        int x = 0;
	        int y = 0;
	    	if(_anchorPoint == NORTH || _anchorPoint == NORTHEAST || _anchorPoint == NORTHWEST) {
	    		y = -size.height;
	            if (_anchorPoint == NORTHEAST) {
					x = invoker.getWidth() - size.width;
	            } else if (_anchorPoint == NORTHWEST) {
	                x = 0;
	            } else {
	                x = (invoker.getWidth() >> 1) - (size.width >> 1);
	            }
	    	} else if(_anchorPoint == SOUTHEAST || _anchorPoint == SOUTH || _anchorPoint == SOUTHWEST) {
	    		y = invoker.getHeight();
	            if (_anchorPoint == SOUTHEAST) {
					x = invoker.getWidth() - size.width;
	            } else if (_anchorPoint == SOUTH) {
	                x = (invoker.getWidth() >> 1) - (size.width >> 1);
	            } else {
	                x = 0;
	            }
	    	}
	    	if(_anchorPoint == WEST || _anchorPoint == EAST || _anchorPoint == CENTER) {
	            // Subtraction binds tighter than the shift, so this is (height - size.height) / 2;
	            // an invoker 100 high and a pane 40 high give y = 30.
	            y = invoker.getHeight() - size.height >> 1;
	            if (_anchorPoint == WEST) {
	                x = -size.width;
	            } else if (_anchorPoint == EAST) {
	                x = invoker.getWidth();
	            } else {
	                x = invoker.getWidth() - size.width >> 1;
	            }
	        }
	    	_show(invoker, x, y, runnable);
	    }
	    
	    /**
	     * Records the desired location; while attached, a changed location re-runs doShow, slide
	     * and fade included, rather than just moving the pane.
	     */
	    @Override
        public void setLocation(final int x, final int y) {
	    	final int oldX = _desiredLocationX;
	    	final int oldY = _desiredLocationY;
	        _desiredLocationX = x;
	        _desiredLocationY = y;
            if (_layeredPane != null && (x != oldX || y != oldY)) {
            	doShow(new Point(x, y), null);
            }
        }

	    public int getShowEffect() {
	    	return _showEffect;
	    }
	    
	    public void setShowEffect(final int showEffect) {
	    	this._showEffect = showEffect;
	    }

		public void setShapeOrientation(final int orientation) {
			this._shapeOrientation = orientation;
		}

		public int getShapeOrientation() {
			return _shapeOrientation;
		}

		private void pack() {
	        if (_layeredPane != null) {
	            final Dimension pref = getPreferredSize();
	            if (pref != null && pref.width == getWidth() && pref.height == getHeight()) {
	                validate();
	            } else {
	                show(_layeredPane, _desiredLocationX, _desiredLocationY);
	            }
	        } else {
	            setSize(getPreferredSize());
	        }
	    }

	    /**
	     * Visibility means being attached to a layered pane, so after setVisible(false) this stays
	     * true until the fade-out ends and the pane is removed.
	     */
	    @Override
        public boolean isVisible() {
	        return _layeredPane != null;
	    }

	    @Override
        public void setVisible(final boolean aFlag) {
	    	setVisible(aFlag, null);
	    }

	    /**
	     * Shows by attaching to the invoker's layered pane, or hides by fading out and then
	     * detaching. If the requested state is already current, only the callback runs.
	     */
	    private void setVisible(final boolean aFlag, final Runnable callback) {
	        if (aFlag == isVisible()) {
	            if( callback != null) {
	            	callback.run();
	            }
	            return;
	        } 
	        if (aFlag) {
	            final JLayeredPane layeredPane = findLayeredPane(_invoker);
	            if (layeredPane != null) {
	                show(layeredPane, _desiredLocationX, _desiredLocationY, callback);
	                layeredPane.validate();
	                layeredPane.repaint();
	            }
	            // Fired even when no layered pane was found, so listeners see TRUE while isVisible
	            // may still be false.
	            firePropertyChange(VISIBLE, Boolean.FALSE, Boolean.TRUE);
	            if( callback != null) {
	            	callback.run();
	            }
	        } else if (_layeredPane != null) {
				// Detaching happens in the fader's final step on the event thread. The parent of
				// the layered pane is revalidated and repainted too, and the callback runs in
				// finally even when the pane was already detached.
				final PopupFader popupFader = new PopupFader(true, new Runnable() {
					@Override
                    public void run() {
						try {
							final JLayeredPane layeredPane2 = _layeredPane;
							if(layeredPane2 == null)
								return;
							layeredPane2.remove(InternalPopupPane.this);
							layeredPane2.validate();
							layeredPane2.repaint();
							layeredPane2.getParent().invalidate();
							layeredPane2.getParent().validate();
							layeredPane2.getParent().repaint();
							_layeredPane = null;
						} finally {
				            if( callback != null ) {
				            	callback.run();
				            }
						}
					}
				});
	            // The listener removal and the FALSE event happen at once, before the fade starts,
	            // so the timer stops at once while the pane is still fading.
	            _invoker.removeComponentListener(_componentListener);
	            firePropertyChange(VISIBLE, Boolean.TRUE, Boolean.FALSE);
				// Priority 4 is one below Thread.NORM_PRIORITY, so the fade thread yields to
				// normal-priority work.
				final Thread thread = new Thread(popupFader);
				thread.setPriority(4);
	            thread.start();
	        } 
	    }

	    /**
	     * Moves the pane from a previous layered pane if it differs, records the new pane and
	     * location, then starts the slide and fade.
	     */
	    private void show(final JLayeredPane layeredPane, final int desiredLocationX, final int desiredLocationY, final Runnable runnable) {
	        if (_layeredPane != null && layeredPane != _layeredPane) {
	            _layeredPane.remove(this);
	        }
	        _layeredPane = layeredPane;
	        final Point p = new Point(desiredLocationX, desiredLocationY);
	        _desiredLocationX = p.x;
	        _desiredLocationY = p.y;
	        doShow(p, runnable);
	    }
	    
	    /**
	     * Runs a one-step slide synchronously on the calling thread to attach and size the pane,
	     * with opacity 0 so nothing flashes. A background fade-in then brings opacity to 1 and
	     * runs the callback.
	     */
	    private void doShow(final Point p, final Runnable callback) {
			setOpacity(1.0f);
			final Runnable popupSlider = new PopupSlider(p, 1, null);
			setOpacity(0.0f);
			popupSlider.run();
			new Thread(new PopupFader(false, callback)).start();
	    }

	    /**
	     * Clamps a location so the preferred size fits inside the given bounds. Right and bottom
	     * are fixed first and left and top last, so an oversized pane keeps its top-left edge
	     * visible. Example: bounds 800x600 at (0,0), size 200x100 and request (700,550) give
	     * (600,500).
	     */
	    Point adjustPopupLocationToFitInPane(final Component layeredPane, final int xposition, final int yposition) {
	        final Point p = new Point(xposition, yposition);
	        final Rectangle panelBounds = layeredPane.getBounds();
	        final int scrWidth = panelBounds.width;
	        final int scrHeight = panelBounds.height;
	        final Dimension size = getPreferredSize();

	        if (p.x + size.width > panelBounds.x + scrWidth) {
	            p.x = panelBounds.x + scrWidth - size.width;
	        }
	        if (p.y + size.height > panelBounds.y + scrHeight) {
	            p.y = panelBounds.y + scrHeight - size.height;
	        }

	        if (p.x < panelBounds.x) {
	            p.x = panelBounds.x;
	        }
	        if (p.y < panelBounds.y) {
	            p.y = panelBounds.y;
	        }
	        return p;
	    }

	    /**
	     * Adds the pane's own insets to the content's preferred size; it needs _content set, which
	     * both constructors provide via setContent.
	     */
	    @Override
        public Dimension getPreferredSize() {
	    	final Dimension preferredSize = _content.getPreferredSize();
	        final Insets insets = getInsets();
	        preferredSize.width += insets.left + insets.right;
	        preferredSize.height += insets.top + insets.bottom;
	        return preferredSize;
	    }
	    
	    /**
	     * Steps opacity from a background thread, posting each value to the event dispatch thread
	     * with invokeLater. The last posted task sets the end value and then runs the callback, so
	     * the callback runs after every opacity step.
	     */
	    private class PopupFader implements Runnable {
	    	private final boolean _out;
			private final Runnable _callback;
	    	
			private PopupFader(final boolean out, final Runnable callback) {
				this._out = out;
				this._callback = callback;
	    	}

			@Override
            public void run() {
                try {
                    // Initial pause of 10 ms for fade-out or 5 ms for fade-in before the first
                    // step.
                    Thread.sleep(_out ? HIDE_ANIMATION_THREAD_YIELD_TIME : SHOW_ANIMATION_THREAD_YIELD_TIME);
                } catch (InterruptedException ie) {
                }
	    		final int steps = _out ? DEFAULT_HIDE_ANIMATION_STEPS : DEFAULT_SHOW_ANIMATION_STEPS;
				// Fade-in posts 0, 0.05, ... 0.95 over 20 steps and fade-out posts 1.0, 0.9, ...
				// 0.1 over 10 steps; the final task supplies the exact 1.0 or 0.0.
				for (int i = 0; i < steps; i++) {
			    	final float delta = 1.0f / steps;
					final float amount = i * delta;
					final float alpha = _out ? 1.0f - amount : 0f + amount;
				    SwingUtilities.invokeLater(
						new Runnable() {
						    @Override
                            public void run() {
							setOpacity(alpha);
						    }
						}
					);
					try {
					    // Both directions sleep the hide interval of 10 ms per step, so a fade-in
					    // takes about 200 ms and a fade-out about 100 ms.
					    Thread.sleep(HIDE_ANIMATION_THREAD_YIELD_TIME);
					} catch (InterruptedException ie) {
					}
				}
				SwingUtilities.invokeLater(
				    new Runnable() {
						@Override
                        public void run() {
							setOpacity(_out ? 0.0f : 1.0f);
	        		            if( _callback != null ) {
	        		            	_callback.run();
	        		            }
						}
				    }
				);
			}
	    }
	    
	    
	    /**
	     * Grows the pane's bounds from its insets to full size over _steps+1 iterations and
	     * offsets the content so it appears to slide out from the anchored edge. It adds the pane
	     * to POPUP_LAYER if it is missing and needs _layeredPane to be set.
	     */
	    private class PopupSlider implements Runnable {
	    	private final Point _popupPoint;
			private final int _steps;
			private final Runnable _runnable;
			
			private PopupSlider(final Point p, final int steps, final Runnable runnable) {
				this._popupPoint = p;
				this._steps = steps;
				this._runnable = runnable;
			}

			@Override
			public void run() {
				final Insets insets = getInsets();
	            final Dimension targetSize = getPreferredSize();
	            final int animationSteps = _steps;

	            float dh = 0, dw = 0;
	            final int verticalPadding = insets.top + insets.bottom;
	            final float contentHeight = targetSize.height - verticalPadding;
	            final int horizontalPadding = insets.left + insets.right;
	            final float contentWidth = targetSize.width - horizontalPadding;

	            // Per-step growth only for the enabled slide bits; disabled directions use the
	            // full target size in every iteration.
	            if ((_showEffect & VERTICAL_SLIDE) != 0) {
	                dh = contentHeight / animationSteps;
	            }
	            if ((_showEffect & HORIZONTAL_SLIDE) != 0) {
	                dw = contentWidth / animationSteps;
	            }

	            // The loop runs steps+1 times, from empty to full. With steps 1 and content height
	            // 100 and no vertical padding, heights are 0 then 100.
	            for (int i = 0; i < animationSteps + 1; i++) {
	               int popupWidth;
                   int popupHeight;

	                popupWidth = targetSize.width;
	                popupHeight = targetSize.height;
	                
                    if ((_showEffect & VERTICAL_SLIDE) != 0) {
                        popupHeight = Math.round(i * dh) + verticalPadding;
                    }
                    if ((_showEffect & HORIZONTAL_SLIDE) != 0) {
                        popupWidth = Math.round(i * dw) + horizontalPadding;
                    }
                    int popupX = _popupPoint.x;
                    int popupY = _popupPoint.y;
                    // For anchors whose fixed edge is on the right or bottom, the pane's origin
                    // moves by the missing size so that edge stays put while the pane grows.
                    if(_anchorPoint == NORTHEAST || _anchorPoint == WEST || _anchorPoint == SOUTHEAST) {
                    	popupX += targetSize.width - popupWidth;
                    }
                    if(_anchorPoint == NORTHEAST || _anchorPoint == NORTH || _anchorPoint == NORTHWEST) {
                    	popupY += targetSize.height - popupHeight;
                    }
                    if(_anchorPoint == CENTER) {
                        // Parsed as (target - current) >> 1, which keeps a centre-anchored pane
                        // centred as it grows.
                        popupX += targetSize.width - popupWidth >> 1;
                        popupY += targetSize.height - popupHeight >> 1;
                    }
                    final int popupHeightToSet = popupHeight;
                    final int popupWidthToSet = popupWidth;
                    final int popupXToSet = popupX;
                    final int popupYToSet = popupY;
                    // Attaching happens here, so the first slide iteration is what puts the pane
                    // into the layered pane.
                    if (_layeredPane.getIndexOf(InternalPopupPane.this) == -1) {
	                    _layeredPane.add(InternalPopupPane.this, JLayeredPane.POPUP_LAYER);
                    }
                    final Rectangle bounds = new Rectangle(popupXToSet, popupYToSet, popupWidthToSet, popupHeightToSet);
		            InternalPopupPane.this.setBounds(bounds);

                    // Content keeps its full size and is shifted by the size still missing for
                    // south, east and centre anchors, so the visible part is the edge nearest the
                    // anchor; insets are then added.
                    int x = 0, y = 0;
                    if ((_anchorPoint == SOUTH) || (_anchorPoint == SOUTHEAST) || (_anchorPoint == SOUTHWEST)) {
                        x = popupWidthToSet - targetSize.width;
                        y = popupHeightToSet - targetSize.height;
                    } else if (_anchorPoint == EAST) {
                        x = popupWidthToSet - targetSize.width;
                    } else if (_anchorPoint == CENTER) {
                        x = Math.round((popupWidthToSet - targetSize.width) / 2f);
                        y = Math.round((popupHeightToSet - targetSize.height) / 2f);
                    }
                    x += insets.left;
                    y += insets.top;
                    _content.setBounds(x, y, targetSize.width - horizontalPadding, targetSize.height - verticalPadding);
                    _layeredPane.revalidate();
                    
                    try {
                        Thread.sleep(SHOW_ANIMATION_THREAD_YIELD_TIME);
                    } catch (InterruptedException ie) {
                    }
	            }
	            // The follow-up runs on the event queue after the whole slide; doShow passes null
	            // here and gives its callback to the fader instead.
	            if(_runnable != null) {
	            	final Runnable runnable = _runnable;
	            	EventQueue.invokeLater(new Runnable() {
						@Override
                        public void run() {
							runnable.run();
						}
					});
	            }
			}
	    }

	    public float getOpacity() {
	        return _opacity;
	    }

	    /**
	     * Repaints so paint picks up the new value; the faders call it only from the event thread.
	     */
	    private void setOpacity(final float opacity) {
	        this._opacity = opacity;
	        repaint();
	    }

	    /**
	     * Multiplies the pane opacity with any alpha already on the Graphics, so nested fades
	     * combine. Antialiasing and the composite are restored after painting.
	     */
	    @Override
        public void paint(final Graphics g) {
	        float alpha;
			final Graphics2D g2d = (Graphics2D) g;
			final Object renderingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			final Composite composite = g2d.getComposite();
			alpha = 1.0f;
			if (composite instanceof AlphaComposite) {
				alpha = ((AlphaComposite)composite).getAlpha();
			}
	        try {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _opacity * alpha));
	            super.paint(g);
	        } finally {
	            g2d.setComposite(composite);
	            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
	        }
	    }

        /**
         * Returns the root pane's layered pane, or null for a null component or one not inside a
         * root pane, in which case callers skip showing.
         */
        private static JLayeredPane findLayeredPane(final Component component) {
            if (component == null) {
                return null;
            }
            final JRootPane rootPane = SwingUtilities.getRootPane(component);
            if (rootPane != null) {
            	final JLayeredPane layeredPane = rootPane.getLayeredPane();
                return layeredPane;
            }
            return null;
        }		
	}

	// Manual demo: shows a frame with a label and attaches a popup with no timeout and a 250-pixel
	// width to it.
	public static void main(final String[] args) {
		final JFrame jFrame = new JFrame();
		final Container jLabel = new JLabel("test12334");
		jFrame.setContentPane(jLabel);
		jFrame.setVisible(true);
		final InternalPopupPane popupPane = popup(jLabel, "Found 99 Bugs", UIManager.getIcon("OptionPane.errorIcon"), "Click here to clear", new AbstractAction() {
			private static final long serialVersionUID = 8229491947296066982L;

			@Override
            public void actionPerformed(final ActionEvent e) {
			
			}
		}, 0, 250);
		// Re-shows the already attached pane at (300,100) relative to the label; its setLocation
		// call starts another slide and fade at the new spot.
		popupPane.show(jLabel, 300, 100);
	}

}
