package com.torrelin.ymess;

/**
 * Runs after every sign-in result, successful or not.
 */
public final class LoginHook {
    private LoginHook() {
    }

    public static void loginFinished() {
        Notifier.pulseBacklight();
    }
}
