package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;

import com.dorrotec.modbus.MBVersion;

import org.junit.Test;

/**
 * The rule that tells a meter with a clock from the version name it reports.
 */
public class DeviceKindTest extends AppTest {

    private LiteMKind kindOf(String name) {
        // Changes the version in the project in place. The app is restarted for each test, so the
        // change does not carry over.
        MBVersion version = Helper.getVersionByID(73, 0);
        version.setDeviceName(name);
        return Helper.getLiteMKind(73, 0);
    }

    @Test
    public void theClockComesWithVersion0011() {
        assertEquals(LiteMKind.Base, kindOf("VZLJOT 00.10.99.99"));
        assertEquals(LiteMKind.WithClocks, kindOf("VZLJOT 00.11.00.00"));
        assertEquals(LiteMKind.WithClocks, kindOf("VZLJOT 01.02.00.00"));
        // a test build ranks below the release of the same number
        assertEquals(LiteMKind.Base, kindOf("VZLJOT 00.11.00.00T"));
        // A name without a word before the number is Base even above 00.11.
        assertEquals(LiteMKind.Base, kindOf("00.12.00.00"));
        // An unknown id and a group without version 73 both give Base.
        assertEquals(LiteMKind.Base, Helper.getLiteMKind(99, 0));
        assertEquals(LiteMKind.Base, Helper.getLiteMKind(73, 4));
    }
}
