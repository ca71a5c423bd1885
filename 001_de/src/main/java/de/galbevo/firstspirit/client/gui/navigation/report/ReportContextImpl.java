/*
 * Gives a report plugin the object it works on and a way to redraw it. repaint first drops the
 * renderer's cached images for the object, when a renderer is set, and then asks the list showing
 * the object to redraw that entry.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportList;
import de.galbevo.firstspirit.client.plugin.report.ReportContext;

import javax.swing.JList;

class ReportContextImpl<T> extends BaseContextImpl implements ReportContext<T> {
    private final ResultListRenderer<T> _renderer;
    private final JList _list;
    private final T _object;

    ReportContextImpl(SpecialistsBroker broker, ResultListRenderer<T> renderer, JList list, T object) {
        super(broker);
        this._renderer = renderer;
        this._list = list;
        this._object = object;
    }

    @Override
    public T getObject() {
        return this._object;
    }

    public void repaint() {
        if (this._renderer != null) {
            this._renderer.clearCache(this._object);
        }
        // Only these two list types can redraw a single entry. Any other JList gets no redraw.
        if (this._list instanceof ResultList) {
            ((ResultList) this._list).repaint(this._object);
        } else if (this._list instanceof HomepageReportList) {
            ((HomepageReportList) this._list).repaint(this._object);
        }
    }
}
