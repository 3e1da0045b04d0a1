package com.torrelin.ymess;

/**
 * Told by a TextPanel when its content changed, so the host can repaint it if it is shown.
 */
public interface TextPanelListener {
    void refreshIfCurrent();
}
