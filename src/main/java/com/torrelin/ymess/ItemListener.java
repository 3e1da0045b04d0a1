package com.torrelin.ymess;

/**
 * Receives the activity of an ItemListView: the chosen item, and requests to repaint it.
 */
public interface ItemListener {
    void onItemSelected(Object item);

    void requestRedraw();
}
