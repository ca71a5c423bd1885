/*
 * Wraps a schema entity type as a graph vertex with one port, a 9-point font, default colours and
 * a tooltip showing the entity name. Every View of a cell draws through one shared Renderer, which
 * fills a reusable panel with a title label and one label per column and returns that panel for
 * painting. getBounds runs the same configuration to measure the cell, so the measured size
 * matches what is drawn. Column rows are filtered by the schema settings and sorted with
 * EntityCellAttributeComparator. They can also be collapsed, so that language-suffixed columns
 * with matching type text appear once, as base name plus "_*". The properties sheet for the cell
 * comes from EntityCellPropertyModel.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.graph.VertexViewFactory;
import de.galbevo.firstspirit.ui.common.swing.ThinBevelBorder;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaSettings;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.ActionContext;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaGraphConstants;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.CellPropertiesModelFactory;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * Wrapper for an {@link EntityType} instance, responsible for rendering and layouting and interaction.
 */
public class EntityCell extends DefaultGraphCell implements VertexViewFactory, CellPropertiesModelFactory
{
  private static final long serialVersionUID = 1L;

  /**
   * Colours for an unselected cell; the constructor stores them in the cell attributes, and the
   * renderer reads them back from there, so a cell's stored colours take precedence over these
   * constants.
   */
  private static final Color DEFAULT_BACKGROUND = new Color( 149, 188, 227 );
  private static final Color DEFAULT_FOREGROUND = Color.black;
  private static final Color SELECTED_BACKGROUND = FsColors.Background.THUMBNAIL_SELECTION;
  private static final Color SELECTED_FOREGROUND = Color.white;

  public static final String ELEMENT = "TABLE";
  public static final String NAME_ATTRIBUTE = "name";
  public static final String X_ATTRIBUTE = "x";
  public static final String Y_ATTRIBUTE = "y";
  public static final String WIDTH_ATTRIBUTE = "width";
  public static final String HEIGHT_ATTRIBUTE = "height";

  private final ActionContext _context;
  private DefaultPort port;
  private final SchemaSettings _schemaSettings;

  public EntityCell( ActionContext context, EntityType entityType, SchemaSettings schemaSettings )
  {
    super( entityType );
    _context = context;
    _schemaSettings = schemaSettings;

    // The single port is added as a child and given this cell as its parent, so getPort hands
    // edges a connection point that belongs to this vertex.
    port = new DefaultPort();
    add( port );
    port.setParent( this );

    // The font is derived from whatever font the attribute map currently holds, resized to 9
    // points; the renderer later derives the bold title font and the plain column font from this
    // value.
    GraphConstants.setFont( getAttributes(), GraphConstants.getFont( getAttributes() ).deriveFont( 9.0F ) );
    GraphConstants.setForeground( getAttributes(), DEFAULT_FOREGROUND );
    GraphConstants.setBackground( getAttributes(), DEFAULT_BACKGROUND );
    GraphConstants.setHorizontalAlignment( getAttributes(), SwingConstants.LEFT );
    GraphConstants.setVerticalAlignment( getAttributes(), SwingConstants.TOP );
    SchemaGraphConstants.setToolTip( getAttributes(), entityType.getName() );
  }

  public ActionContext getContext()
  {
    return _context;
  }

  @Override
  public EntityType getUserObject()
  {
    return (EntityType) super.getUserObject();
  }

  public SchemaSettings getSchemaSettings()
  {
    return _schemaSettings;
  }

  public Port getPort()
  {
    return this.port;
  }

  /**
   * The size comes from the shared renderer's panel after it has been configured for this cell, so
   * calling this overwrites the panel's current content; the location is taken from the stored
   * bounds, or (30, 30) when none are set.
   */
  public Rectangle getBounds()
  {
    return Renderer.getInstance().computeBounds( this );
  }

  @Override
  public EntityCellPropertyModel createPropertyModel( final SpecialistsBroker broker )
  {
    return new EntityCellPropertyModel( broker );
  }

  @Override
  public VertexView createVertexView()
  {
    return new View( this );
  }

  /**
   * View class for this cell
   */
  public static class View extends VertexView
  {
    private static final long serialVersionUID = 1L;

    /**
     * Construct an EntityCell.View instance which refers to the given cell
     *
     * @param entityCell the underlying cell
     */
    public View( EntityCell entityCell )
    {
      super( entityCell );
    }

    /**
     * Return the renderer instance of this view
     *
     * @return the renderer instance
     */
    public CellViewRenderer getRenderer()
    {
      return Renderer.getInstance();
    }
  }

  /**
   * Renderer class
   */
  public static class Renderer extends VertexRenderer
  {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the one renderer that every View returns; getInstance creates it on first use.
     */
    public static final AtomicReference<Renderer> INSTANCE = new AtomicReference<>();

    private static final Point DEFAULT_LOCATION = new Point( 30, 30 );

    /**
     * Get the shared instance
     *
     * @return the shared instance
     */
    public static Renderer getInstance()
    {
      if ( null == INSTANCE.get() )
      {
        INSTANCE.set( new Renderer() );
      }
      return INSTANCE.get();
    }

    /**
     * A single panel, title and column panel are reused for every cell, so each configureComponent
     * call must reset all state that the previous cell left behind.
     */
    private final JPanel _panel;

    private final JLabel _title = new JLabel();

    private final JPanel _columnsPanel;

    private Renderer()
    {
      super();

      _title.setOpaque( true );
      _title.setHorizontalAlignment( SwingConstants.CENTER );
      _title.setBorder( BorderFactory.createEmptyBorder( 2, 3, 2, 3 ) );

      _columnsPanel = new JPanel();
      _columnsPanel.setLayout( new BoxLayout( _columnsPanel, BoxLayout.Y_AXIS ) );

      _panel = new JPanel( new BorderLayout() );
      _panel.setOpaque( true );
      _panel.setBackground( Color.white );

      _panel.add( _title, BorderLayout.NORTH );
      _panel.add( _columnsPanel, BorderLayout.CENTER );
    }

    @Override
    public Component getRendererComponent( final JGraph graph, final CellView view, final boolean selected, final boolean focus, final boolean preview )
    {
      // The shared panel is reconfigured for this particular cell before it is returned, because
      // the same panel serves every cell in the graph.
      configureComponent( (EntityCell) view.getCell(), selected );
      return _panel;
    }


    /**
     * Compute bounds of given cell, necessary for its layout.
     *
     * @param cell given cell
     * @return bounds of given cell
     */
    public Rectangle computeBounds( final EntityCell cell )
    {
      // The panel is measured in the unselected state; selection changes only colours, so the size
      // is the same either way.
      configureComponent( cell, false );
      final Dimension preferredSize = _panel.getPreferredSize();
      // Enforces a minimum width, e.g. a preferred size of 62x40 becomes 80x40, while the height
      // is kept as it is.
      if ( preferredSize.width < 80 )
        preferredSize.width = 80; // minimum size
      final Rectangle rectangle = new Rectangle( DEFAULT_LOCATION, preferredSize );
      // Stored bounds supply only the location, truncated to int; the size always comes from the
      // panel.
      Rectangle2D bounds = GraphConstants.getBounds( cell.getAttributes() );
      if ( bounds != null )
      {
        rectangle.setLocation( (int) bounds.getX(), (int) bounds.getY() );
      }
      return rectangle;
    }


    /**
     * Configures the JPanel, according to the Cell
     */
    private void configureComponent( EntityCell cell, boolean selected )
    {
      Font f = GraphConstants.getFont( cell.getAttributes() );
      _title.setFont( f.deriveFont( Font.BOLD ) );

      EntityType entityType = cell.getUserObject();
      _title.setText( entityType.getName() );
      // Copied so that the filtering and sorting below do not touch the entity's own attribute
      // list.
      ArrayList<Attribute<?>> attributes = new ArrayList<>( entityType.getAttributes() );

      if ( cell.getSchemaSettings().showsUsableAttributesOnly() )
      {
        Iterator<Attribute<?>> iterator = attributes.iterator();
        while ( iterator.hasNext() )
        {
          Attribute<?> attribute = iterator.next();
          if ( ! attribute.isVisible() )
          {
            iterator.remove();
          }
        }
      }
      // After sorting, plain attributes come before composed ones, key attributes come first
      // within each group, and the rest are ordered by name ignoring case.
      Collections.sort( attributes, new EntityCellAttributeComparator() );

      // Removes the labels left over from the previous cell before new ones are added.
      _columnsPanel.removeAll();

      ActionContext context = cell.getContext();
      // The order of the languages matters: the first language decides which row of a collapsed
      // group stays visible.
      List<Language> projectLanguages = context.requireSpecialist( LanguageAgent.TYPE ).getLanguages();
      JLabel label;
      for ( Attribute<?> attribute : attributes )
      {
        String originalDisplayText = attribute.getDisplayText();
        String displayText = originalDisplayText;
        boolean isCollapsed = false;
        if ( cell.getSchemaSettings().collapseLanguageDependentColumnNames() )
        {
          displayText = getDisplayText( attribute, attributes, projectLanguages );

          // A row counts as collapsed only when getDisplayText actually changed its text.
          isCollapsed = ! originalDisplayText.equals( displayText );
          // Example with languages en and de, where title_en and title_de have the same type text:
          // both collapse to title_*, but only title_en matches the first language, so title_* is
          // listed once and title_de is skipped. This expects at least one project language.
          if ( isCollapsed && ! attribute.getName().endsWith( "_" + projectLanguages.get( 0 ).getAbbreviation() ) )
          {
            // display only once
            continue;
          }
        }
        label = new JLabel( displayText );
        label.setFont( f );
        if ( isCollapsed )
        {
          // Collapsed rows are shown in italics, and required columns are shown in red, whether or
          // not they are collapsed.
          label.setFont( label.getFont().deriveFont( Font.ITALIC ) );
        }
        if ( attribute.isRequired() )
        {
          label.setForeground( Color.RED );
        }
        _columnsPanel.add( label );
      }
      // Invalidating the column panel and laying out the outer panel makes getPreferredSize
      // reflect the new labels, which computeBounds relies on.
      _columnsPanel.invalidate();

      if ( selected )
      {
        _title.setForeground( SELECTED_FOREGROUND );
        _title.setBackground( SELECTED_BACKGROUND );
        _panel.setBorder( new ThinBevelBorder( SELECTED_BACKGROUND.brighter(), SELECTED_BACKGROUND ) );
      }
      else
      {
        // When the cell is not selected, the title and border colours come from the cell's
        // attributes, with the border shading derived from the background.
        Color foreground = GraphConstants.getForeground( cell.getAttributes() );
        Color background = GraphConstants.getBackground( cell.getAttributes() );

        _title.setForeground( foreground );
        _title.setBackground( background );
        _panel.setBorder( new ThinBevelBorder( background, background.darker() ) );
      }
      _panel.doLayout();


    }

    /**
     * Swaps the first occurrence of "name: " in the display text for the collapsed name, e.g.
     * "title_en: String" becomes "title_*: String". Attributes that do not collapse keep their
     * display text unchanged.
     */
    private static String getDisplayText( Attribute<?> attribute, ArrayList<Attribute<?>> attributes, List<Language> projectLanguages )
    {
      String originalName = attribute.getName();
      String collapsedName = collapseAttributeName( projectLanguages, attributes, attribute );

      if ( ! collapsedName.equals( originalName ) )
      {
        return attribute.getDisplayText().replaceFirst( originalName + ": ", collapsedName + ": " );
      }

      return attribute.getDisplayText();
    }


    /**
     * Collapses a name only if every project language has a column with the same base name, and
     * all of those columns have identical display text after the name.
     */
    private static String collapseAttributeName( List<Language> projectLanguages, List<Attribute<?>> attributes, Attribute<?> attribute )
    {
      String originalAttributeName = attribute.getName();

      List<String> languageAbbreviations = projectLanguages.stream().map( Language::getAbbreviation ).collect( Collectors.toList() );
      // With languages en and de, the regex is (.*)(_)(en|de); matches() requires the whole name
      // to fit, so only names ending in _en or _de can collapse.
      String languageDependentRegex = "(.*)(_)(" + String.join( "|", languageAbbreviations ) + ")";
      Pattern languageDependentPattern = Pattern.compile( languageDependentRegex );
      if ( ! originalAttributeName.matches( languageDependentRegex ) )
      {
        return originalAttributeName;
      }
      // (.*)_en
      Matcher matcher = languageDependentPattern.matcher( originalAttributeName );
      // find succeeds because matches() has already passed, so group 1 holds the base name, e.g.
      // "title" for "title_en".
      matcher.find();
      String collapsedAttributeName = matcher.group( 1 );

      List<String> foundAttributes = new ArrayList<>();
      for ( Attribute<?> attr : attributes )
      {
        for ( Language language : projectLanguages )
        {
          String attrName = attr.getName();
          String languageSuffix = "_" + language.getAbbreviation();
          if ( attrName.endsWith( languageSuffix ) )
          {
            String collapsedAttrName = attrName.substring( 0, attrName.length() - languageSuffix.length() );
            if ( collapsedAttributeName.equals( collapsedAttrName ) )
            {
              // Keeps the part of each display text after the full column name, e.g. ": String"
              // from "title_de: String"; this remainder is what gets compared across languages.
              foundAttributes.add( attr.getDisplayText().substring( ( collapsedAttributeName + languageSuffix ).length() ) );
            }
          }
        }
      }

      // If title_de is missing when en and de are configured, only one remainder is found for two
      // languages, so the name stays as it is.
      if ( foundAttributes.size() != projectLanguages.size() )
      {
        return originalAttributeName;
      }

      // The remainders must all be equal, e.g. ": String" and ": Integer" prevent collapsing.
      String toCheckType = foundAttributes.get( 0 );
      for ( String foundAttribute : foundAttributes )
      {
        if ( ! toCheckType.equals( foundAttribute ) )
        {
          return originalAttributeName;
        }
      }

      return collapsedAttributeName + "_*";
    }
  }
}
