package com.ralnelia.input.koreanlite;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

/**
 * The start: runs the app inside Robolectric, its host here. Creates the keyboard (TSGlobalIME) for an editor, taps the
 * keys named on the command line on the real keyboard view and prints the editor's text; then starts the launcher
 * activity (the setup wizard) and prints the texts its first screen shows.
 * Usage: mvn -q test-compile exec:exec -Dkeys="hello"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.keys", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try {
            VendorServer.start();
        } catch (java.io.IOException e) {
            System.out.println("vendor server stand-in not started: " + e);
        }
        try {
            ImeHost host = new ImeHost();
            String keys = System.getProperty("start.keys", "").trim();
            if (!keys.isEmpty()) {
                host.type(keys.split("\\s+"));
            }
            System.out.println("keyboard: " + host.layout().layoutName);
            System.out.println("editor: " + host.text());

            TSKeyboardInstallerMain wizard = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup().get();
            System.out.println("wizard:");
            for (String text : ImeHost.texts(wizard.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            VendorServer.stop();
        }
    }
}
