/*
 * Checks the About device page against a FlowMeter loaded from the default bank or from an edited
 * copy of it. Each test puts the tag in the field, taps a button and waits for the services to
 * finish before asserting on shown texts, toasts and the screen dump. The cases cover a full read,
 * the tab set chosen by the reported version, a single-field read, reading without a tag, a tag
 * lost partway, a register the meter lacks, values with a 0xFF byte, a refused read and write
 * answers that never arrive.
 */
package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import standin.FlowMeter;

/**
 * AppTest starts a fresh app and meter before each test and closes them after, so no state is
 * shared between tests.
 */
public class AboutDeviceTest extends AppTest {

    @Test
    public void readAllFillsTheDeviceAndAddsTheTimeTab() {
        // Without this call the app finds no connection, as withoutTheTagNothingIsSent shows.
        host.tag();
        run("btnReadAll");

        // The expected texts are the default bank's values as each field formats them, e.g.
        // coefficients with seven decimals and Kp with four decimals plus a unit.
        assertEquals("VZLJOT 00.11.02.00", host.text("device_name"));
        assertEquals("0x1a2b", host.text("device_fcs"));
        assertEquals("0xbead", host.text("device_dcs"));
        assertEquals("215734", host.text("device_number"));
        assertEquals("50", host.text("device_diametr"));
        assertEquals("Работа", host.text("device_mode"));
        assertEquals("10.00", host.text("s100"));
        assertEquals("50.00", host.text("m100"));
        assertEquals("100.00", host.text("b100"));
        assertEquals("1.0125000", host.text("k0p"));
        assertEquals("0.0049000", host.text("p2m"));
        assertEquals("Выход 1, импульсный", host.text("out1"));
        assertEquals("12.5000 имп/л", host.text("device_kp1"));
        assertEquals("Выход 2, логический", host.text("out2"));
        assertEquals("Пустая труба", host.text("device_kp2"));
        assertEquals("0.5", host.text("ots_low"));
        assertEquals("0.8", host.text("ots_higt"));
        assertEquals("14", host.text("device_service"));
        // a meter of 00.11 or above keeps a clock and an event log
        assertEquals("Записей в журнале событий", host.text("device_service_label"));
        // The options field is hidden for a meter with a clock; the below-0011 case shows it with
        // "3".
        assertFalse(host.isShown("device_options"));
        // After a 00.11 version is read, the tab bar gains the system time tab before
        // Configuration, and the menu shows a green connection state.
        assertTrue(host.screen(), host.screen().startsWith(
                "tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ СИСТЕМНОЕ ВРЕМЯ КОНФИГУРАЦИЯ\nmenu: connection_state(state_green) about"));
    }

    @Test
    public void aMeterBelow0011KeepsTheBaseTabsAndLogs() throws IOException {
        restartWith(new FlowMeter(bank("00.11.02.00", "00.10.05.00")));
        host.tag();
        run("btnReadAll");

        assertEquals("VZLJOT 00.10.05.00", host.text("device_name"));
        assertEquals("Записей в сервисном журнале", host.text("device_service_label"));
        assertEquals("3", host.text("device_options"));
        // Without the clock, the time tab is missing and Configuration follows Settings directly.
        assertTrue(host.screen(), host.screen().startsWith("tabs: [О ПРИБОРЕ] ИЗМЕРЕНИЯ НАСТРОЙКИ КОНФИГУРАЦИЯ\n"));
    }

    @Test
    public void tappingAFieldReadsJustThatField() {
        host.tag();
        run("device_diametr");
        assertEquals("50", host.text("device_diametr"));
        // Fields that were not tapped keep their initial texts, which proves only the diameter was
        // requested.
        assertEquals("0", host.text("device_number"));
        assertEquals("00.00.00.00", host.text("device_name"));
    }

    @Test
    public void withoutTheTagNothingIsSent() {
        run("btnReadAll");
        // With no tag, the app shows the no-connection toast and never starts TaskService.
        assertEquals("Соединение отсутствует", host.toast());
        assertFalse(host.hasService(TaskService.class));
        assertEquals("0", host.text("device_number"));
    }

    @Test
    public void aTagLostAtTheCutOffsShowsTheErrorAndReleasesTheMenu() throws IOException {
        // With zero retries, the first failed request is final, so the cut-offs fail at once.
        setPreference("retries", "0");
        // leavingAfter counts the requests the app begins and takes the tag away when the count
        // passes 9.
        restartWith(leavingAfter(9)); // the cut-offs are the tenth request of the read
        host.tag();
        run("btnReadAll");

        assertEquals("Ошибка", host.text("ots_low"));
        assertEquals("Ошибка", host.text("ots_higt"));
        assertEquals("Ошибка", host.text("device_service"));
        // Values read before the tag left keep what they showed, and only the later fields show
        // the error.
        assertEquals("12.5000 имп/л", host.text("device_kp1"));
        assertEquals("215734", host.text("device_number"));
        // The read-all menu item must leave its working state even though the read ended in
        // failure.
        assertFalse(host.screen(), host.screen().contains("read_all(working)"));
    }

    @Test
    public void aRegisterTheMeterLacksShowsTheError() throws IOException {
        // Removing the 400101 line leaves the meter without that register, so only the number
        // field fails while the diameter still reads.
        restartWith(new FlowMeter(bank("400101 u32 215734", "")));
        host.tag();
        run("btnReadAll");

        assertEquals("Ошибка", host.text("device_number"));
        assertEquals("50", host.text("device_diametr"));
    }

    @Test
    public void aValueWithAByte0xFFIsRead() throws IOException {
        // 6699 is 0x1a2b and 65450 is 0xffaa, so the checksum register now holds a high byte of
        // 0xff.
        restartWith(new FlowMeter(bank("400109 u16 6699", "400109 u16 65450")));
        host.tag();
        run("btnReadAll");
        assertEquals("0xffaa", host.text("device_fcs"));
        assertEquals("0xbead", host.text("device_dcs"));
    }

    @Test
    public void aReadTheTagRefusesOnceIsReadAgainAndNotTakenForTheValue() throws IOException {
        restartWith(new FlowMeter(bank("", "")) {
            // Instance state of this anonymous meter, so only the very first matching read is
            // refused.
            boolean refused;

            @Override
            public synchronized byte[] transceive(byte[] command) throws IOException {
                // the first read of block 0 answers the error flag and no data
                if (command[1] == 0x20 && command[2] == 0 && !refused) {
                    refused = true;
                    return new byte[] {1, 0x0F};
                }
                return super.transceive(command);
            }
        });
        host.tag();
        run("device_diametr");
        // The refusal reply must lead to another read rather than be decoded, so the true diameter
        // still appears.
        assertEquals("50", host.text("device_diametr"));
    }

    @Test
    public void writesWhoseAnswerNeverArrivesEndInTheError() throws IOException {
        // One retry, so each request is tried twice and fails both times before the field shows
        // the error.
        setPreference("retries", "1");
        restartWith(new FlowMeter(bank("", "")) {
            @Override
            public synchronized byte[] transceive(byte[] command) throws IOException {
                // Calling super first lets the meter apply the request before the phone gets the
                // exception instead of the answer.
                byte[] answer = super.transceive(command);
                // the meter takes the request's last block and answers it, the phone hears nothing back
                if (command[1] == 0x21 && command[2] == 0x51) throw new IOException("Transceive failed");
                return answer;
            }
        });
        host.tag();
        run("btnReadAll");
        assertEquals("Ошибка", host.text("device_number"));
        assertEquals("Ошибка", host.text("device_diametr"));
    }
}
