package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class SystemTimeTest extends AppTest {

    @Test
    public void timeAndDaylightSavingAreReadEditedAndWritten() {
        host.tag();
        run("btnReadAll"); // the version adds the time tab
        host.tab(3);
        run("buttonRead");
        assertEquals(Utility.IntToDateTimeFormat(1796117400, 0), host.text("time"));
        assertEquals("Стандартный", host.text("winter_summer"));

        host.hold("time");
        assertEquals("2026-12-01", host.text("datePicker").substring(0, 10));
        host.pick("2027-03-04 05:06");
        host.tap("choose_button");
        assertEquals("05:06:00 04-03-2027", host.text("time"));
        host.hold("winter_summer");
        host.choose(2);
        assertEquals("Пользовательский", host.text("winter_summer"));
        run("ButtonWrite");

        Calendar picked = Calendar.getInstance();
        picked.set(2027, Calendar.MARCH, 4, 5, 6, 0);
        assertEquals((long) Utility.DateTimeToInt(picked.getTime()), meter.read(400501, "u32"));
        assertEquals(2, meter.read(400503, "u8"));
        run("buttonRead");
        assertEquals("05:06:00 04-03-2027", host.text("time"));
        assertEquals("Пользовательский", host.text("winter_summer"));
    }

    @Test
    public void thePickedTimeOutlivesARotation() {
        host.tag();
        run("btnReadAll");
        host.tab(3);
        run("buttonRead");
        host.hold("time");
        host.pick("2027-03-04 05:06");
        host.rotate();
        host.tap("choose_button");
        assertEquals("05:06:00 04-03-2027", host.text("time"));
    }
}
