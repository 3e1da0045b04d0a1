package com.torrelin.ymess;

/**
 * The screen that shows a LoginForm: repaints it and signs in with its values.
 */
public interface LoginFormHost {
    void requestRepaint();

    void signIn();
}
