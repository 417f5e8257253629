package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import standin.AppHost;

public class MenuTest extends AppTest {

    private String tabs() {
        return host.screen().split("\n")[0];
    }

    @Test
    public void aboutShowsTheVersionAndElevenTapsTurnOnTheFactoryPages() throws IOException {
        host.menu("about");
        assertEquals("1.0", host.text("lblVersion"));
        assertFalse(host.isShown("disable_tech_mode"));
        for (int i = 0; i < 10; i++) host.tap("ic_dorrotec");
        assertEquals("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ КОНФИГУРАЦИЯ", tabs());
        host.tap("ic_dorrotec");
        assertEquals("Заводской режим включен.", host.toast());
        assertTrue(host.isShown("disable_tech_mode"));
        host.button("neutral");
        assertEquals("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ ЗАПИСЬ КР ДИАПАЗОНЫ РАСХОДА КАЛИБРОВОЧНЫЕ КОЭФФИЦИЕНТЫ КОНФИГУРАЦИЯ", tabs());
        host.tab(3);
        assertTrue(host.isShown("kp1_wr"));

        // the mode is kept across a restart
        host.close();
        host = new AppHost(meter, System.out).start();
        assertEquals("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ ЗАПИСЬ КР ДИАПАЗОНЫ РАСХОДА КАЛИБРОВОЧНЫЕ КОЭФФИЦИЕНТЫ КОНФИГУРАЦИЯ", tabs());
        host.menu("about");
        host.tap("disable_tech_mode");
        host.button("neutral");
        assertEquals("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ КОНФИГУРАЦИЯ", tabs());
    }

    @Test
    public void preferencesAreReadWhenTheAppResumes() {
        host.menu("pref");
        host.pref("delay", "40");
        host.pref("retries", "2");
        host.back();
        assertEquals(40, MainActivity.getDelay());
        assertEquals(2, MainActivity.getRetries());

        host.menu("pref");
        host.pref("delay", "x");
        host.back();
        assertEquals(500, MainActivity.getDelay());
        assertEquals(5, MainActivity.getRetries());
    }

    @Test
    public void exitStopsTheConnectionServiceAndClosesTheApp() throws InterruptedException {
        assertTrue(host.hasService(Nfcv_connection.class));
        host.menu("exit");
        assertFalse(host.hasService(Nfcv_connection.class));
        assertTrue(host.activity().isFinishing());
        // its polling thread ends with it
        for (int i = 0; i < 300 && Nfcv_connection.getServiceState(); i++) Thread.sleep(10);
        assertFalse(Nfcv_connection.getServiceState());
    }
}
