package com.misazo.ui;

import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;

/**
 * An adjustment listener that moves a second scroll pane to the vertical
 * view position of a first scroll pane, keeping the second pane's
 * horizontal position.
 */
class ScrollSyncListener implements AdjustmentListener {
    
    /** Scroll pane whose vertical position is followed. */ 
    JScrollPane firstPane;

    /** Scroll pane that is set to the vertical scroll position of firstPane. */
    JScrollPane secondPane;
    
    /** Buffer for the new view position of secondPane. */
    Point syncPoint = new Point();

    
    /**
     * Create a new scroll pane synchronization listener.
     * 
     * @param firstPane the first scroll pane; must not be null.
     * @param secondPane the second scroll pane; must not be null.
     */
    ScrollSyncListener(JScrollPane firstPane, JScrollPane secondPane) {
        this.firstPane = firstPane;
        this.secondPane = secondPane;
    }

    /**
     * @see java.awt.event.AdjustmentListener#adjustmentValueChanged(java.awt.event.AdjustmentEvent)
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Only Y is taken from firstPane, so secondPane keeps its own horizontal scroll position;
        // a single Point is reused on every event.
        syncPoint.setLocation(
                secondPane.getViewport().getViewPosition().getX(),
                firstPane.getViewport().getViewPosition().getY());
        // Setting the view position may fire adjustment events on secondPane; if it syncs back,
        // the positions already match.
        secondPane.getViewport().setViewPosition(syncPoint);
    }

}
