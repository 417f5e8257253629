/*
 * Exercises the Configuration tab: exporting all parameters to a CSV file in the Constants.CSVPATH
 * folder, listing unread parameters, and opening, sending and deleting saved files by row tap,
 * context menu and check boxes. The @Before method reads the device so the version adds the time
 * tab and Configuration sits at index 4. File actions are checked through the intents the host
 * records in handedOut and through what it printed.
 */
package com.dorrotec.monitorvzljoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import standin.FlowMeter;

public class ConfigurationTest extends AppTest {

    /**
     * The same folder Export.exportToCsv writes into, so tests can inspect the exported files
     * directly.
     */
    private File folder;

    @Before
    public void openConfiguration() {
        folder = new File(Environment.getExternalStorageDirectory() + Constants.CSVPATH);
        host.tag();
        run("btnReadAll"); // the version adds the time tab, so Configuration is tab 4
        host.tab(4);
    }

    /**
     * The list is sorted by name so index 0 is always the alphabetically first file. The folder
     * must exist, since listFiles returns null otherwise.
     */
    private File[] files() {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        return files;
    }

    /** Two saved files, as two earlier exports would have left them. */
    private void saveTwoFiles() throws IOException {
        // No export has created the folder yet in these tests.
        folder.mkdirs();
        for (String name : new String[] {"1_a.csv", "2_b.csv"}) {
            try (FileWriter writer = new FileWriter(new File(folder, name))) {
                // Each file holds its own name as the value, so printed output shows which file
                // was opened.
                writer.write("Серийный номер;" + name + "\n");
            }
        }
        // Leaving the tab and coming back makes the list pick up the two new files.
        host.tab(0);
        host.tab(4);
    }

    @Test
    public void readAllExportsTheConfigurationIntoANewFile() throws IOException {
        run("button_read_all");

        assertEquals("Конфигурация сохранена.", host.toast());
        File[] files = files();
        assertEquals(1, files.length);
        // The name starts with the serial number 215734 that Export reads from the meter.
        assertTrue(files[0].getName(), files[0].getName().matches("215734_.*\\.csv"));
        // The first row of the list shows the new file's name.
        assertEquals(files[0].getName(), host.text("lblRecordDate"));
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Серийный номер;215734\n"));
        assertTrue(csv, csv.contains("Диаметр, мм;50\n"));
        // A container value appears as Double.toString formats it.
        assertTrue(csv, csv.contains("V+, м3;1520.375\n"));
        // A version row takes its group's name as the caption.
        assertTrue(csv, csv.contains("Версия прибора;VZLJOT 00.11.02.00\n"));
        assertTrue(csv, csv.contains("Скорость связи;3\n"));
    }

    @Test
    public void aParameterThatFailedIsListedAndMarked() throws IOException {
        // Dropping the diameter line from the bank makes only that parameter fail.
        restartWith(new FlowMeter(bank("400103 u16 50", "")));
        openConfiguration();
        run("button_read_all");
        // The toast adds each failed caption, followed by a newline, after the saved message.
        assertEquals("Конфигурация сохранена. Ошибки при чтении параметров: Диаметр, мм\n", host.toast());
        String csv = new String(Files.readAllBytes(files()[0].toPath()), StandardCharsets.UTF_8);
        // The failed row keeps its caption but holds the error text, while other rows still carry
        // their values.
        assertTrue(csv, csv.contains("Диаметр, мм;Ошибка\n"));
        assertTrue(csv, csv.contains("Серийный номер;215734\n"));
    }

    @Test
    public void aRowOpensWithTheProvidersUri() throws IOException {
        saveTwoFiles();
        // Row 1 is the second of the two saved files.
        String name = host.text("lblRecordDate", 1);
        host.row(1);
        Intent view = host.handedOut.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Files are handed out through the app's content provider under the "export/" path, not as
        // file paths.
        assertEquals(Uri.parse("content://com.dorrotec.monitorvzljoter.provider/export/" + name), view.getData());
        // The host prints each line of a handed-out file prefixed by "| ".
        assertTrue(printedText(), printedText().contains("| Серийный номер;" + name));
    }

    @Test
    public void theContextMenuOpensDeletesAndSends() throws IOException {
        saveTwoFiles();
        String first = host.text("lblRecordDate", 0);
        String second = host.text("lblRecordDate", 1);
        host.holdRow(0);
        // Item 0 of the context menu opens the file, item 2 sends it and item 1 deletes it.
        host.choose(0);
        assertEquals(Intent.ACTION_VIEW, host.handedOut.get(0).getAction());
        assertTrue(printedText(), printedText().contains("| Серийный номер;" + first));

        host.holdRow(0);
        host.choose(2);
        // The send intent is wrapped in a chooser, so the ACTION_SEND intent is its EXTRA_INTENT.
        Intent share = host.handedOut.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(first));

        host.holdRow(0);
        // Deleting comes last so the open and send steps still find the first file in row 0.
        host.choose(1);
        assertTrue(host.screen(), host.screen().contains("message: Удалить запись?"));
        host.button("positive");
        host.waitIdle();
        // Only the second file is left, and the list now shows it first.
        assertEquals("[" + second + "]", Arrays.toString(folder.list()));
        assertEquals(second, host.text("lblRecordDate"));
    }

    @Test
    public void theContextMenuOpensWithTheProvidersUri() throws IOException {
        saveTwoFiles();
        String name = host.text("lblRecordDate", 0);
        host.holdRow(0);
        host.choose(0);
        Intent view = host.handedOut.get(0);
        assertEquals(Uri.parse("content://com.dorrotec.monitorvzljoter.provider/export/" + name), view.getData());
        // The viewer must be granted read access to the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theContextMenuSendsWithTheProvidersUri() throws IOException {
        saveTwoFiles();
        String name = host.text("lblRecordDate", 0);
        host.holdRow(0);
        host.choose(2);
        Intent share = host.handedOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.dorrotec.monitorvzljoter.provider/export/" + name),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void checkedFilesAreSentAndDeleted() throws IOException {
        saveTwoFiles();
        // The discard and send actions appear only once at least one file is checked.
        assertFalse(host.screen().contains(" discard"));
        host.tap("check", 0);
        host.tap("check", 1);
        assertTrue(host.screen(), host.screen().contains("menu: discard send"));

        host.menu("send");
        Intent share = host.handedOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Both checked files go out in a single ACTION_SEND_MULTIPLE as content URIs.
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());

        host.menu("discard");
        // The confirmation message counts the checked files.
        assertTrue(host.screen(), host.screen().contains("message: Удалить 2 файла?"));
        host.button("positive");
        host.waitIdle();
        assertEquals(0, folder.list().length);
        // With nothing checked, the menu returns to showing the connection state.
        assertTrue(host.screen(), host.screen().contains("menu: connection_state(state_green)"));
    }

    @Test
    public void uncheckingAllFilesTakesTheFileActionsAway() throws IOException {
        saveTwoFiles();
        host.tap("check", 0);
        // A second tap on the same box unchecks it, and the files are left in place.
        host.tap("check", 0);
        assertFalse(host.screen(), host.screen().contains(" discard"));
        assertEquals(2, folder.list().length);
    }
}
