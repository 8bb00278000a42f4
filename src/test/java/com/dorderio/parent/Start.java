package com.dorderio.parent;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs {@link StartScreen} under Robolectric and exits.
 * -Dstart.user=NAME -Dstart.password=PASSWORD [-Dstart.org=CODE] also logs in.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
