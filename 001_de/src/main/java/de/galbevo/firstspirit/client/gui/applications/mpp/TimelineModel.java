/*
 * Declares a timeline over objects of type T: a past and a future axis around a present point,
 * plus a selection that can be set by timestamp or by point and is reported to listeners. Axes
 * hold points grouped into tuples by position and can look points up by timestamp or position.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import java.util.Date;
import java.util.List;

interface TimelineModel<T> {
    /*-------------------- scene retrieval --------------------*/

    TimelineAxis<T> getPast();
    TimelinePoint<T> getPresent();
    TimelineAxis<T> getFuture();

    TimelinePoint<T> getSelection();

    /*-------------------- Selections --------------------*/

    void select(Date timestamp);
    void select(TimelinePoint<T> timelinePoint);

    void addSelectionListener(SelectionListener<T> listener);

    /**
     * Supplies the timestamp of an object of type T.
     */
    interface ObjectKnowledge<T> {
        Date getTimestamp(T t);
    }

    interface SelectionListener<T> {
        void onSelect(TimelinePoint<T> timelinePoint);
    }

    /**
     * An axis has a settable width and a range, and yields its tuples and points by position or
     * timestamp.
     */
    interface TimelineAxis<T> {
        int getWidth();
        void setWidth(int width);

        long getRange();

        List<TimelineTuple<T>> getTuples();

        TimelineTuple<T> findTuple(int position, boolean precise);

        TimelinePoint<T> getPoint(Date timestamp);
        TimelinePoint<T> getPoint(int position, boolean precise);

        boolean belongsTo(TimelinePoint<T> point);
    }

    interface TimelineTuple<T> {
        int getPosition();
        List<TimelinePoint<T>> getPoints();
    }

    /* Der Punkt an der Zeitlinie. */
    interface TimelinePoint<T> {
        /**
         * Each point knows its position, timestamp, object and tuple, and links to its neighbours
         * through prev and next.
         */
        int getPosition();
        Date getTimestamp();

        T getObject();

        TimelineTuple<T> getTuple();

        TimelinePoint<T> prev();
        TimelinePoint<T> next();
    }
}
