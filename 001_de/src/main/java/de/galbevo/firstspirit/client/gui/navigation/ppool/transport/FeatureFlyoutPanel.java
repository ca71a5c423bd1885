/*
 * Builds the content of a flyout for one element: a snippet header, the revision id and date, a
 * child or dataset count, counts of missing references, and controls that open the reference
 * graph. One constructor takes a content element together with entity GIDs, and the other takes
 * any element. Both store their arguments and then call init. init adds a FeatureReferencesPanel
 * only when the references model reports missing references. That panel passes the essential and
 * optional reference collections back through a callback, which writes their sizes into two labels
 * that createInfoPanel creates. Both graph controls send the same open event and then run the
 * close callback.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.common.gui.CustomDashedBorder;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.storage.Revision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Panel for flyout window that contains information about a selected feature entry.
 */
public class FeatureFlyoutPanel extends JPanel {

  /**
   * Shared background for the details rows and the graph link row.
   */
  private static final Color INFO_BACKGROUND = new Color(0xf4f4f6);

  private final SpecialistsBroker _broker;

  /**
   * Only the content constructor sets this. When it is not null, the count row shows the number of
   * GIDs with the dataset label instead of the element's children.
   */
  private Collection<UUID> _entityGids;

  /**
   * Only the content constructor sets this; otherwise it stays false. It is passed only to the
   * content variant of the references panel.
   */
  private boolean _includeEntityContainerRefs;

  private final Runnable _closeCallBack;

  /**
   * Queried once in init to decide the layout, then handed to the references panel.
   */
  private final FeatureCreationModel _referencesModel;

  private final IDProvider _element;

  /**
   * Created in createInfoPanel and rewritten by updateRefCountLabels, together with the optional
   * count label.
   */
  private JLabel _essentialCountLbl;

  private JLabel _optionalRefCountLbl;

  //only set by the Content2 constructor
  private Content2 _content2;

  /**
   * Creates a new instance.
   *
   * @param broker                     the specialists broker
   * @param referencesModel            the references model
   * @param content2                   the element for which the information has to be shown
   * @param entityGids                 entity GIDs
   * @param includeEntityContainerRefs flag whether the references of this panel should include the references of the entity container
   * @param closeCallBack              the callback to close the flyout window
   */
  public FeatureFlyoutPanel(SpecialistsBroker broker,
                            FeatureCreationModel referencesModel,
                            Content2 content2,
                            Collection<UUID> entityGids,
                            boolean includeEntityContainerRefs,
                            Runnable closeCallBack) {
    _broker = broker;
    _element = content2;
    // A non-null _content2 makes initReferencePanel use the content constructor of the references
    // panel.
    _content2 = content2;
    _entityGids = entityGids;
    _includeEntityContainerRefs = includeEntityContainerRefs;
    _closeCallBack = closeCallBack;
    _referencesModel = referencesModel;
    init();
  }


  /**
   * Creates a new instance.
   *
   * @param broker          the specialists broker
   * @param referencesModel the references model
   * @param element         the element for which the information has to be shown
   * @param closeCallBack   the callback to close the flyout window
   */
  public FeatureFlyoutPanel(SpecialistsBroker broker, FeatureCreationModel referencesModel, IDProvider element, Runnable closeCallBack) {
    // _content2 and _entityGids stay null here, so child counting and the generic references panel
    // are used.
    _broker = broker;
    _element = element;
    _closeCallBack = closeCallBack;
    _referencesModel = referencesModel;
    init();
  }

  /**
   * Initializes this panel.
   */
  private void init() {
    setLayout(new BorderLayout());
    // A non-null answer from the references model, asked with the flag true, adds the references
    // panel and removes the outer margin.
    boolean showReferencesPanel = _referencesModel.hasMissingReferences(_element, true) != null;
    if (!showReferencesPanel) {
      // small margin when no references panel is shown
      setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }
    final JPanel outerPanel = new JPanel(new BorderLayout());
    add(outerPanel, BorderLayout.CENTER);

    // references panel
    FeatureReferencesPanel featureReferencesPanel = null;
    if (showReferencesPanel) {
      // Built before the info panel, because createInfoPanel puts this panel's recursive check box
      // into the count row.
      featureReferencesPanel = initReferencePanel();
    }

    // information panel
    final JPanel innerInfoPanel = createInfoPanel(featureReferencesPanel);

    final JPanel infoPanel;
    // information panel wrapping
    if (showReferencesPanel) {
      infoPanel = new JPanel(new BorderLayout());
      infoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
      infoPanel.add(innerInfoPanel, BorderLayout.CENTER);
    } else {
      infoPanel = innerInfoPanel;
    }

    // put info panel and references panel
    outerPanel.add(infoPanel, showReferencesPanel ? BorderLayout.NORTH : BorderLayout.CENTER);
    if (showReferencesPanel) {
      outerPanel.add(featureReferencesPanel, BorderLayout.CENTER);
    }

    // final size
    Dimension size = new Dimension(270, getPreferredSize().height);
    setPreferredSize(size);
  }

  private FeatureReferencesPanel initReferencePanel() {
    // The callback reduces both reference collections to their sizes for the two count labels.
    final BinaryProcedure<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> refCountCallBack = new BinaryProcedure<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>>() {
      @Override
      public void invoke(Collection<FeatureModel.FeatureReference<?>> essentialRefs, Collection<FeatureModel.FeatureReference<?>> optionalRefs) {
        updateRefCountLabels(essentialRefs.size(), optionalRefs.size());
      }
    };
    FeatureReferencesPanel featureReferencesPanel;
    if (_content2 != null) {
      featureReferencesPanel = new FeatureReferencesPanel(_broker, _referencesModel, _content2, _entityGids, _includeEntityContainerRefs, refCountCallBack);
    } else {
      featureReferencesPanel = new FeatureReferencesPanel(_broker, _referencesModel, _element, refCountCallBack);
    }
    return featureReferencesPanel;
  }

  private void updateRefCountLabels(int essentialRefs, int optionalRefs) {
    _essentialCountLbl.setText(String.valueOf(essentialRefs));
    _optionalRefCountLbl.setText(String.valueOf(optionalRefs));
  }

  private JPanel createInfoPanel(FeatureReferencesPanel referencesPanel) {
    LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final JPanel outerPanel = new JPanel(new BorderLayout());
    final JPanel infoPanel = new JPanel(new BorderLayout());
    infoPanel.setOpaque(true);
    final IDProviderSnippetPanel snippetPanel = new IDProviderSnippetPanel(_broker, true);
    snippetPanel.set(_element);
    snippetPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));
    snippetPanel.setBackground(Color.WHITE);
    snippetPanel.setOpaque(true);
    infoPanel.add(snippetPanel, BorderLayout.NORTH);
    final JPanel details = new JPanel();
    details.setLayout(new BoxLayout(details, BoxLayout.PAGE_AXIS));
    details.setOpaque(true);
    details.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
    details.setBackground(INFO_BACKGROUND);

    // The revision supplies both the id row and the date row.
    final Revision revision = _element.getRevision();

    final JPanel revPanel = new JPanel(new BorderLayout());
    revPanel.add(new JLabel(localizationAgent.getMessage("global_Revision")), BorderLayout.WEST);
    revPanel.add(new JLabel(String.valueOf(revision.getId())), BorderLayout.EAST);
    // One border instance is shared by the revision, date and count rows, each drawn with only a
    // dashed bottom edge.
    final Border dashedBorder = new CustomDashedBorder(new int[]{2, 2}, 0, 0, 1, 0);
    revPanel.setBorder(dashedBorder);
    details.add(revPanel);

    final JPanel datePanel = new JPanel(new BorderLayout());
    datePanel.add(new JLabel(localizationAgent.getMessage("global_Date")), BorderLayout.WEST);
    Date date = new Date(revision.getCommitOrCreationTime());
    // DateFormat.getInstance formats both date and time in the default locale's short style.
    datePanel.add(new JLabel(DateFormat.getInstance().format(date)), BorderLayout.EAST);
    datePanel.setBorder(dashedBorder);
    details.add(datePanel);

    final int count;
    final String subLabel;
    // With three GIDs the row shows 3 with the dataset label; otherwise it counts all IDProvider
    // children that getChildren returns with the flag true.
    if (_entityGids != null) {
      count = _entityGids.size();
      subLabel = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureFlyoutPanel.DatasetLabel");
    } else {
      count = _element.getChildren(IDProvider.class, true).toList().size();
      subLabel = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureFlyoutPanel.Children");
    }
    final JPanel childrenPanel = new JPanel(new BorderLayout());

    // With a references panel, its recursive check box takes the left side instead of the text
    // label; the count stays on the right.
    if (referencesPanel != null) {
      childrenPanel.add(referencesPanel.getRecursiveJCb());
    } else {
      childrenPanel.add(new JLabel(subLabel), BorderLayout.WEST);
    }
    childrenPanel.add(new JLabel(String.valueOf(count)), BorderLayout.EAST);
    childrenPanel.setBorder(dashedBorder);
    details.add(childrenPanel);

    final JPanel referencesCountPanel = new JPanel(new BorderLayout());
    final JPanel refCountPanel = new JPanel();
    refCountPanel.setLayout(new BoxLayout(refCountPanel, BoxLayout.LINE_AXIS));
    // Essential counts are red and optional counts use the default color; both start at 0 until
    // the references panel reports.
    _essentialCountLbl = new JLabel("0");
    _essentialCountLbl.setForeground(Color.RED);
    refCountPanel.add(_essentialCountLbl);
    refCountPanel.add(new JLabel(" | "));
    _optionalRefCountLbl = new JLabel("0");
    refCountPanel.add(_optionalRefCountLbl);
    referencesCountPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.feature.MissingReferencesLabel")), BorderLayout.WEST);
    referencesCountPanel.add(refCountPanel, BorderLayout.EAST);
    updateRefCountLabels(0, 0);
    details.add(referencesCountPanel);

    infoPanel.add(details, BorderLayout.CENTER);
    infoPanel.add(getRefLabelPanel(), BorderLayout.SOUTH);
    outerPanel.add(infoPanel, BorderLayout.CENTER);
    return outerPanel;
  }

  /**
   * The underlined text and the icon button do the same thing, so both a text link and an icon
   * open the graph.
   */
  private JPanel getRefLabelPanel() {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
    panel.setBackground(INFO_BACKGROUND);
    panel.setOpaque(true);
    // The glue pushes the link and the button to the right edge.
    panel.add(Box.createHorizontalGlue());

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    // label button
    final UnderlinedLabel openRefGraphLabel =
        new UnderlinedLabel(localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureEntriesComponent.ShowRefGraph"));
    openRefGraphLabel.addClickListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.openRefGraph(_element));
        // Runs after the event is sent, so the flyout closes only once the graph has been
        // requested.
        _closeCallBack.run();
      }
    });
    Font font = openRefGraphLabel.getFont();
    // The link is drawn one point smaller than the label's default font.
    openRefGraphLabel.setFont(font.deriveFont(font.getSize() - 1.0f));
    panel.add(openRefGraphLabel);

    panel.add(Box.createHorizontalStrut(10));

    final ToolButton btn = new ToolButton.Builder()
        .action(new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.openRefGraph(_element));
            _closeCallBack.run();
          }
        })
        .icon(IconLibrary.open_feature_graph)
        .hover(IconLibrary.open_feature_graph_active)
        .tooltip(localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureEntriesComponent.ShowRefGraph"))
        .build();
    panel.add(btn);
    // 15 pixels of right padding keep the button away from the flyout's edge.
    panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 15));
    return panel;
  }

}
