package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends AppTest {

    @Before
    public void openSettings() {
        host.tag();
        host.tab(2);
    }

    @Test
    public void readShowsTheConnectionSettings() {
        run("buttonRead");
        assertEquals("1", host.text("kp1_wr"));
        assertEquals("9600", host.text("speed"));
        assertEquals("50", host.text("timeout"));
        assertEquals("10", host.text("kp2_wr"));
    }

    @Test
    public void editedValuesAreWrittenToTheMeter() {
        run("buttonRead");
        host.hold("kp1_wr");
        host.type("7");
        host.button("positive");
        host.hold("speed");
        host.choose(5);
        host.hold("kp2_wr");
        host.type("25");
        host.button("positive");
        assertEquals("38400", host.text("speed"));
        run("ButtonWrite");

        assertEquals(7, meter.read(400201, "u8"));
        assertEquals(5, meter.read(400202, "u8"));
        assertEquals(50, meter.read(400203, "u8"));
        assertEquals(25, meter.read(400204, "u16"));
        run("buttonRead");
        assertEquals("7", host.text("kp1_wr"));
        assertEquals("38400", host.text("speed"));
    }

    @Test
    public void resetRunsTheDiagnosticExchange() {
        byte marker = Nfcv_connection.getModbusRequestExtend();
        run("ButtonReset");
        // the marker moves on only when the meter answered the request
        assertEquals(marker + 1, Nfcv_connection.getModbusRequestExtend());
        assertFalse(host.screen().contains("read_all(working)"));
        assertEquals("1", host.text("kp1_wr"));
    }

    @Test
    public void aValueThatIsNoNumberEndsTheWriteInTheError() {
        run("buttonRead");
        host.hold("timeout");
        host.type("12x");
        host.button("positive");
        run("ButtonWrite");

        assertEquals("ошибка", host.text("kp1_wr"));
        assertEquals("ошибка", host.text("timeout"));
        assertEquals("ошибка", host.text("kp2_wr"));
        assertEquals(50, meter.read(400203, "u8"));
        assertFalse(host.screen().contains("read_all(working)"));
    }
}
