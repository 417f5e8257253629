/*
 * Walks the project tree that MainActivity holds and writes one "caption;value" line for each
 * register, container and version into a CSV file named from the meter's serial number and the
 * export time. The public getState overloads turn each object's numeric read state into a word.
 * appendLine compares that word with SUCCESS to choose between the value and the error text.
 * Captions of unread parameters go into the static mErrors list, which exportToCsv replaces on
 * every call, so getErrors gives only the latest export's failures.
 */
package com.dorrotec.monitorvzljoter;

import android.content.Context;
import android.os.Environment;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.MBVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Read states of the parameters and the export of the configuration to a CSV file.
 */
public class Export {

    /**
     * The word returned for state 3, and also the value appendGroup and appendLine compare against
     * to tell a read parameter from one that failed.
     */
    private static final String SUCCESS = "Success";

    /**
     * Null until the first exportToCsv call. Each export replaces it with a new list, so callers
     * of getErrors see only the captions from the most recent export.
     */
    private static ArrayList<String> mErrors;

    /**
     * "Success" for state 3, "Error" for 2 and "Reading" while the read is going on (0 and 1).
     */
    public static String getState(MBRegister register) {
        return getStateWord(register.getRegState());
    }

    public static String getState(MBContainer container) {
        return getStateWord(container.getState());
    }

    public static String getState(MBVersion version) {
        return getStateWord(version.getState());
    }

    private static String getStateWord(int state) {
        // Any state other than 2 or 3 falls to "Reading", not only 0 and 1.
        switch (state) {
            case 3:
                return SUCCESS;
            case 2:
                return "Error";
            default:
                return "Reading";
        }
    }

    /**
     * Captions of the parameters that the last export found unread.
     */
    public static ArrayList<String> getErrors() {
        return mErrors;
    }

    /**
     * Writes every parameter of the project, in its order, as "caption;value" lines into a new file
     * of the export folder, named from the serial number and the time of the export.
     */
    public static void exportToCsv(Context ctx) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory() + Constants.CSVPATH);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Не удалось создать папку " + folder);

        // The value of register 23 in group 4 starts the file name, e.g. "215734_" followed by the
        // formatted time. The time pattern stops at seconds, so two exports within the same second
        // get the same name.
        String serial = Helper.getRegisterByID(23, 4).getRegValue();
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(folder, serial + "_" + time + ".csv");

        // The list is reset before the walk so that captions from an earlier export are not
        // carried over.
        mErrors = new ArrayList<>();
        StringBuilder csv = new StringBuilder();
        // The whole text is built in memory first, so the file is created only after the tree has
        // been walked.
        appendGroup(csv, "", MainActivity.getProjectArray(), ctx.getString(R.string.app_Error));

        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            writer.write(csv.toString());
        } finally {
            // Closing in finally releases the stream even when write throws, and the IOException
            // still reaches the caller.
            writer.close();
        }
    }

    private static void appendGroup(StringBuilder csv, String groupName, ArrayList<HashMap<String, Object>> items, String error) {
        // A group without content adds no lines.
        if (items == null) return;
        // The first non-null key in the order register, container, version, group decides the row,
        // and a map with none of them is skipped.
        for (HashMap<String, Object> item : items) {
            Object register = item.get("register");
            Object container = item.get("container");
            Object version = item.get("version");
            Object group = item.get("group");
            if (register != null) {
                MBRegister r = (MBRegister) register;
                appendLine(csv, r.getRegName(), getState(r), r.getRegValue(), error);
            } else if (container != null) {
                MBContainer c = (MBContainer) container;
                boolean read = getState(c).equals(SUCCESS);
                // The value is formatted only after a successful read, e.g. Double.toString gives
                // "1520.375". A failed container passes null, which appendLine replaces with the
                // error text.
                appendLine(csv, c.getCaption(), getState(c), read ? Double.toString(c.getValue()) : null, error);
            } else if (version != null) {
                MBVersion v = (MBVersion) version;
                appendLine(csv, groupName, getState(v), v.getDeviceName(), error);
            } else if (group != null) {
                MBGroup g = (MBGroup) group;
                // Nested groups are walked depth first, so their lines appear at the group's place
                // in the project order.
                appendGroup(csv, g.getGroupName(), g.getGroupContent(), error);
            }
        }
    }

    private static void appendLine(StringBuilder csv, String caption, String state, String value, String error) {
        // Only SUCCESS passes, so a parameter still reading is counted as failed just like one in
        // error.
        if (!state.equals(SUCCESS)) {
            mErrors.add(caption);
            value = error;
        }
        // A failed diameter register, for example, gives "Диаметр, мм;" followed by the error
        // string, and its caption goes into mErrors.
        csv.append(caption).append(';').append(value).append('\n');
    }
}
