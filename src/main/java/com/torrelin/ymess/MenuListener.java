package com.torrelin.ymess;

/**
 * Menu Listener is an interface to link {@link Menu} with whatever class is
 * currently running.
 */
public interface MenuListener {
    /**
     * Repaint the menu or the menu parent.
     * 
     * @param fullRedraw
     *            If true, request a full redraw, otherwise only repaint.
     */
    void onRedraw(boolean fullRedraw);

    /**
     * Called when the menu requested to be closed.
     * 
     * @return  True if the menu accepts it, otherwise false.
     */
    boolean onClose();

    /**
     * MenuItem is handled at this point.
     * 
     * @param item
     *            The MenuItem object that requested it.
     */
    void onAction(MenuItem item);
}
