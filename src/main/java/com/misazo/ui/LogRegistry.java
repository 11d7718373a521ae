package com.misazo.ui;

/**
 * Forwards progress messages to the active listener.
 */
class LogRegistry
{
    private static LogRegistry INSTANCE = new LogRegistry();

    /** There can only be one active view receiving progress messages. */
    private ViewTab listener;

    public static LogRegistry getInstance()
    {
        return INSTANCE;
    }

    private LogRegistry()
    {

    }

    /**
     * Log progress message.
     */
    public void reportProgress(String message)
    {
        // Messages are dropped while no listener is set.
        if (listener != null) listener.setLogText(message);
    }

    /**
     * Set the active view that shows log progress messages.
     */
    public void setListener(ViewTab view)
    {
        // Replaces any previous listener. Passing null turns off progress reporting.
        this.listener = view;
    }
}
