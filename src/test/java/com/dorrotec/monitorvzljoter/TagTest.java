package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagTest extends AppTest {

    @Test
    public void theTagConnectsAndLeaves() {
        assertEquals("state_gray", host.menuIcon("connection_state"));
        host.tag();
        assertEquals(1, host.connectionState());
        assertEquals("state_green", host.menuIcon("connection_state"));
        host.away();
        assertEquals(2, host.connectionState());
        assertEquals("state_gray", host.menuIcon("connection_state"));
    }

    @Test
    public void aTagWithoutNfcVIsPassedOver() {
        host.tag(1); // NFC-A, as a bank card
        assertEquals(0, host.connectionState());
        host.tag();
        assertEquals(1, host.connectionState());
    }
}
