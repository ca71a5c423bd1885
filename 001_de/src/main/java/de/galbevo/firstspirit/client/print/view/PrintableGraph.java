/*
 * A JGraph that prints itself across as many sheets as its preferred size needs. print cuts the
 * graph into a grid of page-sized tiles and maps each printed page index to a tile through
 * pageMapping. It draws that tile, and optionally a frame holding a label and a row/column
 * counter. For the length of each call it switches the ports, grid, selection and scale to the
 * print settings and then restores them. A new page format or print scale clears pageMapping so
 * the next print rebuilds it. scrollPagePointToVisible calls print with a null Graphics only to
 * learn the tile offsets.
 */
package de.galbevo.firstspirit.client.print.view;

import de.galbevo.common.util.NullSafe;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JViewport;

import org.jgraph.JGraph;
import org.jgraph.graph.AbstractCellView;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.CellViewFactory;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

/**
 * <b>PrintableGraph</b>
 * <p/>
 * This subClass of JGraph implements the java.awt.print.Printable interface
 * and extends JGraph with a simple printing functionality that supports:
 * - automated paging
 * - setting of graph options while printing
 * - lo-fi preview through setScale()
 * - jump to a graph-page on paper
 */
public class PrintableGraph extends JGraph implements Printable {

    //----------------------------------
    // Defines
    //----------------------------------

    // Option operators for setPrintProperty() and getPrintProperty()
    public final static int PRINT_GRID = 0;
    /**
     * These keys select the option read or written by setPrintProperty and getPrintProperty. Each
     * key matches one field below and accepts only that field's value type.
     */
    public final static int PRINT_PORTS = 1;
    public final static int PRINT_SELECTION = 2;
    public final static int PRINT_INFOBOX = 3;
    public final static int PRINT_COUNTER = 4;
    public final static int INFOBOX_LABEL = 5;
    public final static int COUNTER_PREFIX = 6;
    public final static int PRINTJOB_NAME = 7;
    public final static int PAGEFORMAT = 8;
    public final static int PRINT_SCALE = 9;

    //----------------------------------
    // Members
    //----------------------------------

    private PrinterJob prnJob = null;
    /**
     * This is the format the tiling is computed against. It is null until init runs or a format is
     * supplied.
     */
    private PageFormat pageFormat = null;

    /**
     * The print_* flags and values are applied by setPrintMode only while a page is being printed.
     */
    private boolean print_grid = false;
    private boolean print_ports = false;
    private boolean print_selection = false;
    private boolean print_counter = true;
    private boolean print_infobox = true;
    private String counter_prefix = "site";
    /**
     * The default label is the time of construction, formatted with the default date format.
     */
    private String infobox_label = DateFormat.getInstance().format(new Date());
    private String printjob_name = "printing graph";
    private double print_scale = 1.0;

    /**
     * These hold the on-screen state saved by setPrintMode(true) and put back by
     * setPrintMode(false).
     */
    private boolean cached_portsVisible = true;
    private boolean cached_gridVisible = true;
    private Object[] cached_selection = null;
    private double cached_scale = 1.0;

    /**
     * The index is the printed page number and the value is the tile number row*nCol+col. Null
     * means the next print rebuilds the mapping as the identity over all tiles.
     */
    private int [] pageMapping = null;
    /**
     * x and y are the top-left corner of the current tile in graph coordinates, and cx and cy are
     * the centering shift. print sets them and scrollPagePointToVisible reads them.
     */
    private int x,y,cx,cy;

    //----------------------------------
    // Constructors
    //----------------------------------

    public PrintableGraph() { }

    /**
     * Each constructor that takes a model hides the grid. The no-argument constructor does not.
     */
    public PrintableGraph(GraphModel model) {
        super(model);
        setGridVisible(false);
    }

    public PrintableGraph(GraphModel model, GraphLayoutCache cache) {
        super(model, cache);
        setGridVisible(false);
    }

    public PrintableGraph(GraphModel model, CellViewFactory factory) {
        super(model, new GraphLayoutCache(model, factory));
        setGridVisible(false);
    }

    public PrintableGraph(GraphModel model, BasicMarqueeHandler mh) {
        super(model, mh);
        setGridVisible(false);
    }

    public PrintableGraph(GraphModel model, GraphLayoutCache cache, BasicMarqueeHandler mh) {
        super(model, cache, mh);
        setGridVisible(false);
    }

    //----------------------------------
    // Methods
    //----------------------------------
    public void showPrintDialog() {
        // The printer job and default page format are created on first use.
        if(prnJob == null) init();
        prnJob.printDialog();
    }

    public void showPageDialog() {
        if(prnJob == null) init();
        // A format that differs from the current one invalidates the tiling.
        PageFormat pf = prnJob.pageDialog(pageFormat);
        if (!NullSafe.equal(pf,pageFormat)) {
            pageFormat = pf;
            pageMapping = null; // force a reset of pager
        }
    }

    public void printGraph() throws PrinterException {
        if(prnJob == null) init();
        prnJob.setJobName(printjob_name);
        // The job calls back into print(Graphics, PageFormat, int) for each page.
        prnJob.setPrintable(this,pageFormat);
        prnJob.print();
    }

    public void removePage(int idx) {
        // pageMapping must already exist, as built by a print call, and idx must be within it. The
        // entries after idx move down by one; for example, [0,1,2,3] with idx 1 becomes [0,2,3].
        int [] dummy = new int [pageMapping.length-1];
        System.arraycopy(pageMapping,0,dummy,0,dummy.length);
        for(int i=idx;i<pageMapping.length-1;i++) dummy[i] = pageMapping[i+1];
        pageMapping = dummy;
    }

    public void restoreAllPages() {
        // Clearing the mapping makes the next print rebuild the full identity mapping.
        pageMapping = null;
    }

    public void scrollPagePointToVisible(int pageIndex, Point p) {
        if(prnJob == null) init();
        try {
            // A null Graphics makes print compute x, y, cx and cy for this page and return without
            // drawing anything.
            print(null,pageFormat,pageIndex);
            // Converts the point from paper coordinates into graph coordinates at the print scale,
            // then into the current view scale. For example, p.x=100 with x=500, imageable X=72
            // and cx=0 gives 528. With a print scale of 2 that becomes 264, and at view scale 1 it
            // stays 264.
            p.translate(x-(int)pageFormat.getImageableX()-cx, y-(int)pageFormat.getImageableY()-cy);
            p.x /= print_scale;
            p.y /= print_scale;
            p.x *= scale;
            p.y *= scale;
            if (getParent() instanceof JViewport) {
                Dimension size = ((JViewport)getParent()).getExtentSize();
                // Inside a viewport the point is centered by scrolling a whole visible-sized
                // rectangle around it.
                scrollRectToVisible(new Rectangle(p.x-size.width/2,p.y-size.height/2, size.width, size.height));
            }
            else {
                scrollPointToVisible(p);
            }


        } catch (PrinterException e) { e.printStackTrace(); }
    }


    /**
     * An unknown key, or a value of the wrong type, is silently ignored.
     */
    public void setPrintProperty(int prop, Object value) {
        if ((prop == PRINT_GRID) && (value instanceof Boolean)) {
            print_grid = ((Boolean) value).booleanValue();
        }
        else if ((prop == PRINT_PORTS) && (value instanceof Boolean)) {
            print_ports = ((Boolean) value).booleanValue();
        }
        else if ((prop == PRINT_SELECTION) && (value instanceof Boolean)) {
            print_selection = ((Boolean) value).booleanValue();
        }
        else if ((prop == PRINT_INFOBOX) && (value instanceof Boolean)) {
            print_infobox = ((Boolean) value).booleanValue();
        }
        else if ((prop == PRINT_COUNTER) && (value instanceof Boolean)) {
            print_counter = ((Boolean) value).booleanValue();
        }
        else if ((prop == INFOBOX_LABEL) && (value instanceof String)) {
            infobox_label = (String) value;
        }
        else if ((prop == COUNTER_PREFIX) && (value instanceof String)) {
            counter_prefix = (String) value;
        }
        else if ((prop == PRINTJOB_NAME) && (value instanceof String)) {
            printjob_name = (String) value;
        }
        else if ((prop == PAGEFORMAT) && (value instanceof PageFormat)){
            if(prnJob == null) init();
            pageFormat = (PageFormat) value;
            // Changing the page format or the print scale changes the tile sizes, so the mapping
            // is dropped.
            pageMapping = null; // force a reset of pager
        }
        else if ((prop == PRINT_SCALE) && (value instanceof Double)) {
            print_scale = ((Double) value).doubleValue();
            pageMapping = null; // force a reset of pager
        }
    }


    /**
     * Boolean and double settings come back boxed. Any unknown key returns null.
     */
    public Object getPrintProperty(int prop) {
        if ((prop == PRINT_GRID)) {
            return print_grid;
        }
        else if ((prop == PRINT_PORTS)) {
            return print_ports;
        }
        else if ((prop == PRINT_SELECTION)) {
            return print_selection;
        }
        else if ((prop == PRINT_INFOBOX)) {
            return print_infobox;
        }
        else if ((prop == PRINT_COUNTER)) {
            return print_counter;
        }
        else if ((prop == INFOBOX_LABEL)) {
            return infobox_label;
        }
        else if ((prop == COUNTER_PREFIX)) {
            return counter_prefix;
        }
        else if ((prop == PRINTJOB_NAME)) {
            return printjob_name;
        }
        else if ((prop == PAGEFORMAT)){
            // The job is created first so that a default page format is returned rather than null.
            if(prnJob == null) init();
            return pageFormat;
        }
        else if ((prop == PRINT_SCALE)) {
            return print_scale;
        }
        return null;
    }

    /**
     * Each call with true must be matched by a call with false; every return in print after
     * switching does this. A second call with true before restoring would overwrite the saved
     * state.
     */
    private void setPrintMode(boolean print) {
        if(print) {
            cached_portsVisible = isPortsVisible();
            cached_gridVisible = isGridVisible();
            cached_selection = getSelectionCells();
            cached_scale = getScale();
            setPortsVisible(print_ports);
            setGridVisible(print_grid);
            setScale(print_scale);
            // If the selection is not to be printed it is cleared here, and the saved cells are
            // restored afterwards.
            if(!print_selection) getSelectionModel().clearSelection();
         }
        else {
            setPortsVisible(cached_portsVisible);
            setGridVisible(cached_gridVisible);
            setSelectionCells(cached_selection);
            setScale(cached_scale);
        }
    }

    private void init() {
		prnJob = PrinterJob.getPrinterJob();
		pageFormat = prnJob.defaultPage();
	}


	//---Class Specific-------------------
	@Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // A format that differs from the one the mapping was built for resets the mapping.
        if (!NullSafe.equal(this.pageFormat,pageFormat)) {
            this.pageFormat = pageFormat;
            pageMapping = null;
        }
        // Before the mapping exists, the index is checked below once the mapping is built.
        if (pageMapping != null && pageIndex >= pageMapping.length) return Printable.NO_SUCH_PAGE;

        setPrintMode(true);

        // reserve space for the infobox frame
        int wPage = (int)pageFormat.getImageableWidth()-2;
        int hPage = (int)pageFormat.getImageableHeight()-17;
        // The size is read after setPrintMode has applied the print scale.
        int w = getPreferredSize().width;
        int h = getPreferredSize().height;
        // A graph with zero width or height produces no pages.
        if(!(w == 0 || h == 0)) {

            // how many frames do we need to print?
            int nCol = Math.max(((int)Math.ceil((double)w/wPage)),1);
            int nRow = Math.max(((int)Math.ceil((double)h/hPage)),1);

            // default paper mapping
            if (pageMapping == null) {
                pageMapping = new int[nCol*nRow];
                for (int i=0;i<pageMapping.length;i++) pageMapping[i]=i;
            }
            // This check also covers the case where the mapping was only just built.
            if (pageIndex >= pageMapping.length) {
                setPrintMode(false);
                return Printable.NO_SUCH_PAGE;
            }

            // this is the real frame we want to print
            int iCol = pageMapping[pageIndex]%nCol;
            int iRow = pageMapping[pageIndex]/nCol;


            // now clip paper-frame with graph's frame and print it!
            // NOTE: we want to cache shifiting values x,y,cx,cy for later usage
            x = iCol*wPage;
            y = iRow*hPage;

            // Tiles in the last column or row can be smaller; for example, w=1200 and x=1000 give
            // wImage=200.
            int wImage = Math.min(wPage,w-x);
            int hImage = Math.min(hPage,h-y);

            cx=0; cy=0;
            // A graph that fits on one page is centered: cx and cy move the bounding box of the
            // cells to the middle of the page.
            if(nCol==1 && nRow==1) {
                Rectangle mb = AbstractCellView.getBounds(graphLayoutCache.getRoots()).getBounds();
                double s = getScale();
                cx = (int)-(mb.x*s-(wPage-mb.width*s)/2);
                cy = (int)-(mb.y*s-(hPage-mb.height*s)/2);
            }

            // Reached from scrollPagePointToVisible, where only the offsets are needed.
            if(g == null) {
                // length only required -> bye
                setPrintMode(false);
                return Printable.PAGE_EXISTS;
            }


            // prepare some repeatedly used variables
            g.translate((int)pageFormat.getImageableX(),(int)pageFormat.getImageableY());
            Rectangle clip = g.getClipBounds();


            // print graph
            g.translate(cx,cy);
            // Puts the top-left of the tile 2 pixels inside the frame, then clips to the tile so
            // that neighbouring tiles are not drawn.
            g.translate(-x+2,-y+2);
            Rectangle clip_graph =  new Rectangle(x,y,wImage,hImage);
            g.setClip(clip != null ? g.getClipBounds().intersection(clip_graph) : clip_graph);
            // This is the Component print(Graphics), which renders the graph, not the Printable
            // overload.
            print(g);


            // print infobox
            if(print_infobox) {
                // Undoes the graph shifts so that the frame is drawn relative to the printable
                // area.
                g.translate(-cx,-cy);
                g.translate(x-2,y-2);
                Rectangle clip_infobox = new Rectangle(1,1, (int) pageFormat.getImageableWidth()+1, (int) pageFormat.getImageableHeight()+1);
                g.setClip(clip != null ? clip.intersection(clip_infobox) : clip_infobox);
                // The frame surrounds the tile area, and the label and counter sit below it.
                g.drawRect(1,1,wPage+2,hPage+2);
                if(infobox_label != null) g.drawString(infobox_label,1,hPage+15);
                if(print_counter) {
                    // The counter shows the 1-based row and column; for example, row 1 and column
                    // 2 counted from zero print as "site 2/3".
                    if(counter_prefix != null) g.drawString(counter_prefix.concat(" ")+(iRow+1)+"/"+(iCol+1),wPage-50,hPage+15);
                        else g.drawString((iRow+1)+"/"+(iCol+1),wPage-50,hPage+15);
                }
            }

            // restore members
            setPrintMode(false);

            return Printable.PAGE_EXISTS;
        }

        // A graph with zero size restores the screen state and reports that there is no page.
        setPrintMode(false);
        return Printable.NO_SUCH_PAGE;
    }
}
