package com.dorrotec.monitorvzljoter;

import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.FlowMeter;

/**
 * Starts the app against the meter stand-in, with a short NFC delay, and ends it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Reassigned by restartWith, so tests read values through this field rather than keeping their
     * own reference.
     */
    protected FlowMeter meter;
    protected AppHost host;
    /** What the phone printed, such as the files other apps were handed. */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startApp() throws IOException {
        start(FlowMeter.load(FlowMeter.DEFAULT_BANK));
    }

    @After
    public void endApp() {
        // Ends the app after each test so the next one starts fresh, including any meter changed
        // by restartWith.
        host.close();
    }

    private void start(FlowMeter near) throws IOException {
        meter = near;
        // Set before the host starts. Preferences a test sets before restartWith take effect the
        // same way.
        setPreference("delay", "1");
        host = new AppHost(meter, new PrintStream(printed, true, "UTF-8")).start();
    }

    /** Ends the app and starts it again near another meter. */
    protected void restartWith(FlowMeter near) throws IOException {
        host.close();
        start(near);
    }

    protected static BufferedReader bank(String from, String to) throws IOException {
        // String.replace changes every occurrence. bank("", "") returns the default bank
        // unchanged.
        String text = new String(Files.readAllBytes(FlowMeter.DEFAULT_BANK), StandardCharsets.UTF_8);
        return new BufferedReader(new StringReader(text.replace(from, to)));
    }

    /** A meter whose tag leaves the field when the app begins its request number "requests" + 1. */
    protected static FlowMeter leavingAfter(final int requests) throws IOException {
        return new FlowMeter(bank("", "")) {
            int begun;

            @Override
            public synchronized byte[] transceive(byte[] command) throws IOException {
                // Counts requests that start with these bytes. Once the count passes "requests",
                // the tag leaves before that request is passed on. For example, leavingAfter(9)
                // cuts off the tenth.
                if (command[1] == 0x21 && command[2] == 0x50 && ++begun > requests) setInField(false);
                return super.transceive(command);
            }
        };
    }

    protected static void setPreference(String key, String value) {
        // commit() rather than apply() so the value is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    /** Reads with the tag in the field: taps the button and waits for the services. */
    protected void run(String button) {
        host.tap(button);
        host.waitIdle();
    }

    protected String printedText() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }
}
