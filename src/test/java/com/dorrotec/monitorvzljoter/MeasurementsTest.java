package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import standin.FlowMeter;

public class MeasurementsTest extends AppTest {

    @Test
    public void readAllFillsTheMeasurements() {
        host.tag();
        host.tab(1);
        run("button_read_all");

        assertEquals("123.456", host.text("q_l"));
        assertEquals("7.407", host.text("q_m3"));
        assertEquals("1520.375", host.text("v_p"));
        assertEquals("12.125", host.text("v_m"));
        assertEquals("1508.250", host.text("Vs"));
        assertEquals("2002", host.text("q_max_m3"));
        assertEquals("412.5", host.text("info_f1"));
        assertEquals("398.25", host.text("info_f2"));
        // status 5: bits 0 and 2 set
        assertEquals("(state_red)", host.text("sem0"));
        assertEquals("(state_red)", host.text("sem2"));
        assertFalse(host.isShown("sem1"));
        assertFalse(host.isShown("error_stat"));
    }

    @Test
    public void bit12LeavesTheRowOfBit11() throws IOException {
        restartWith(new FlowMeter(bank("300017 u16 5", "300017 u16 4096")));
        host.tag();
        host.tab(1);
        run("button_read_all");
        assertFalse(host.isShown("sem11"));
    }

    @Test
    public void aFailedStatusReadShowsTheErrorOverTheLastStatus() throws IOException {
        setPreference("retries", "0");
        restartWith(leavingAfter(6)); // a read of the measurements takes six requests
        host.tag();
        host.tab(1);
        run("button_read_all");
        assertFalse(host.isShown("error_stat"));
        run("button_read_all");
        assertEquals("Ошибка чтения", host.text("error_stat"));
    }

    @Test
    public void tappingAVolumeReadsItsContainer() {
        host.tag();
        host.tab(1);
        run("v_p");
        assertEquals("1520.375", host.text("v_p"));
        assertEquals("0.000", host.text("v_m"));
        run("v_m");
        assertEquals("12.125", host.text("v_m"));
        assertEquals("0.000", host.text("q_l"));
    }

    @Test
    public void aTagLostDuringTheReadShowsTheErrorAndReleasesTheMenu() throws IOException {
        setPreference("retries", "0");
        restartWith(leavingAfter(2)); // V+ is the third request of the read
        host.tag();
        host.tab(1);
        run("button_read_all");

        assertEquals("2002", host.text("q_max_m3"));
        assertEquals("123.456", host.text("q_l"));
        assertEquals("Ошибка", host.text("v_p"));
        assertEquals("Ошибка", host.text("v_m"));
        assertEquals("Ошибка", host.text("Vs"));
        assertEquals("Ошибка", host.text("info_f1"));
        assertEquals("Ошибка чтения", host.text("error_stat"));
        assertFalse(host.screen(), host.screen().contains("read_all(working)"));
        assertTrue(host.screen().contains("connection_state(state_gray)"));
    }
}
