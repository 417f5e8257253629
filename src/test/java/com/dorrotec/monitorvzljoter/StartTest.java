package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorrotec.modbus.MBGroup;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startLoadsTheProjectAndShowsTheTabs() {
        assertNotNull(MainActivity.getProjectArray());
        for (int group : new int[] {0, 1, 2, 4, 9, 10, 12, 14, 15})
            assertNotNull("group " + group, Helper.getGroup(MainActivity.getProjectArray(), group));
        MBGroup settings = Helper.getGroup(MainActivity.getProjectArray(), 9);
        assertEquals(3, settings.getGroupElemCount());

        assertTrue(host.screen(), host.screen().startsWith("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ КОНФИГУРАЦИЯ\n"));
        // the start values of project.xml
        assertEquals("00.00.00.00", host.text("device_name"));
        assertEquals("Работа", host.text("device_mode"));
        host.tab(2);
        assertEquals("9600", host.text("speed"));
        assertEquals("1", host.text("kp1_wr"));
    }
}
