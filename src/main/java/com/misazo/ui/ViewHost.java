package com.misazo.ui;

import java.util.List;

/**
 * Hosts the views and also receives dropped files as a FileDropListener.
 */
interface ViewHost extends FileDropTarget.FileDropListener
{
    /**
     * Runs the action of the given name on the target.
     */
    public void runAction(String action, String type, String name);

    /**
     * Tells whether the action of the given name can be run on the target.
     */
    public boolean canRunAction(String action, String type, String name);
    
    /**
     * Get the actions for the given kind.
     */
    public List<ElementSearchOption> findActions(int kind,View calling);

    /**
     * Runs the calculation for the given view.
     */
    public void calculateView(View view);

    public void setBusy(boolean isBusy);
}
