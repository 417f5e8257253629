/*
 * Turns on factory mode through the About dialog, then checks the Kp, flow range and coefficient
 * pages. Each test reads the values, edits a field through its dialog and writes them back. The
 * results are checked with meter.read at the registers and types the page uses, and edits that are
 * empty or just a separator must be rejected, leaving the old text.
 */
package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class FactoryPagesTest extends AppTest {

    @Before
    public void turnOnFactoryMode() {
        host.menu("about");
        // Eleven taps on the logo in the About dialog unlock factory mode before the neutral
        // button closes it.
        for (int i = 0; i < 11; i++) host.tap("ic_dorrotec");
        host.button("neutral");
        // The tag is put in the field after the dialog, so every test's reads and writes reach the
        // meter.
        host.tag();
    }

    @Test
    public void kpIsReadEditedAndWritten() {
        host.tab(3);
        run("buttonRead");
        assertEquals("12.5000", host.text("kp1_wr"));
        assertEquals("25.0000", host.text("kp2_wr"));
        // A long press opens the edit dialog and the positive button accepts the typed text.
        host.hold("kp2_wr");
        host.type("30");
        host.button("positive");
        run("ButtonWrite");
        // The untouched Kp is written back with the value it was read with.
        assertEquals(12.5f, meter.read(400105, "float"));
        assertEquals(30f, meter.read(400107, "float"));
    }

    @Test
    public void aClearedKpIsNotTaken() {
        host.tab(3);
        run("buttonRead");
        host.hold("kp2_wr");
        // An empty entry is ignored and the field keeps its read value.
        host.type("");
        host.button("positive");
        assertEquals("25.0000", host.text("kp2_wr"));
    }

    @Test
    public void aFractionalKpIsWritten() {
        host.tab(3);
        run("buttonRead");
        host.hold("kp2_wr");
        // A comma is taken as the decimal separator: "30,25" is stored as 30.25 and shown with
        // four decimals as "30.2500".
        host.type("30,25");
        host.button("positive");
        assertEquals("30.2500", host.text("kp2_wr"));
        run("ButtonWrite");
        assertEquals(30.25f, meter.read(400107, "float"));
    }

    @Test
    public void flowRangesAreReadEditedInPercentAndWritten() {
        host.tab(4);
        run("buttonRead");
        assertEquals("0.00", host.text("s0"));
        assertEquals("10.00", host.text("s100"));
        assertEquals("100.00", host.text("b100"));
        host.hold("m0");
        host.type("12,5");
        host.button("positive");
        assertEquals("12.50", host.text("m0"));
        host.hold("b0");
        host.type("60");
        host.button("positive");
        run("ButtonWrite");
        // Percent values are stored times 100 as u16, e.g. 12.50 becomes 1250 and 60 becomes 6000.
        assertEquals(1000, meter.read(400302, "u16"));
        assertEquals(1250, meter.read(400303, "u16"));
        assertEquals(5000, meter.read(400304, "u16"));
        assertEquals(6000, meter.read(400305, "u16"));
    }

    @Test
    public void aClearedFlowRangeIsNotTaken() {
        host.tab(4);
        run("buttonRead");
        host.hold("m0");
        host.type("");
        host.button("positive");
        assertEquals("10.00", host.text("m0"));
    }

    @Test
    public void aCoefficientOfJustASeparatorIsNotTaken() {
        host.tab(5);
        run("buttonRead");
        host.hold("k2m");
        // A lone separator is not a number, so the field keeps "0.9968000".
        host.type(",");
        host.button("positive");
        assertEquals("0.9968000", host.text("k2m"));
    }

    @Test
    public void coefficientsAreReadEditedAndWritten() {
        host.tab(5);
        run("buttonRead");
        assertEquals("1.0125000", host.text("k0p"));
        assertEquals("0.0049000", host.text("p2m"));
        host.hold("k2m");
        host.type("1.25");
        host.button("positive");
        run("ButtonWrite");
        // Only k2m was edited, and the other coefficients are written back unchanged.
        assertEquals(1.25f, meter.read(400021, "float"));
        assertEquals(1.0125f, meter.read(400001, "float"));
        assertEquals(0.0049f, meter.read(400023, "float"));
    }
}
