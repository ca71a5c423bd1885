/*
 * Shows a properties model inside a scroll pane, swapping in a freshly built card whenever the
 * model changes, or a centered text label when the model is null. setModel stores the model and
 * defers the rebuild to the Swing event thread. The rebuild does nothing until getComponent has
 * created the scroll pane; getComponent then builds at once. The editable flag is kept here so
 * each new card inherits it, while save and setEditable reach only the card currently built.
 */
package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Provides a {@link JComponent} as view to display a {@link PropertiesModel}.
 */
public class PropertiesCardView {
    private final SpecialistsBroker _broker;
    private final String _emptyViewText;
    private PropertiesModel _propertiesModel;
    private JComponent _component;
    private WheelingScrollPane _scrollPane;
    /**
     * Replaced on every rebuild with a non-null model; left as is when the model becomes null.
     */
    private PropertyCardModel _cardModel;
    private boolean _editable;

    public PropertiesCardView(final SpecialistsBroker broker, final String emptyViewText) {
        this._broker = broker;
        this._emptyViewText = emptyViewText;
    }

    public void setModel(final PropertiesModel model) {
        _propertiesModel = model;
        // update the view
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Writes back the edited values to their respective nodes.
     */
    public void save() {
        // Nothing is written back before a card has been built.
        if (_cardModel != null) {
            _cardModel.save();
        }
    }

    public void setEditable(final boolean editable) {
        _editable = editable;
        if (_cardModel != null) {
            _cardModel.setEditable(editable);
        }
    }


    private void updateView() {
        // Before getComponent runs there is no scroll pane, so the model is only remembered and
        // shown later.
        if (_scrollPane == null) {
            return;
        }
        if (_propertiesModel == null) {
            _scrollPane.setViewportView(new JLabel(_emptyViewText, SwingConstants.CENTER));
        } else {
            _cardModel = new PropertyCardModel(_broker, _propertiesModel);
            _cardModel.setEditable(_editable);
            _scrollPane.setViewportView(_cardModel.getComponent());
        }
    }


    public JComponent getComponent() {
        if (_component == null) {
            _component = createComponent();
            updateView();
        }
        return _component;
    }

    private JComponent createComponent() {
        _scrollPane = new WheelingScrollPane();
        JPanel component = new JPanel(new BorderLayout(0, 0));
        component.add(_scrollPane, BorderLayout.CENTER);
        return component;
    }


}
