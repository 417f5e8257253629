/*
 * Adds three record actions, open, delete and send, to a given context menu and returns it, using
 * item ids 20, 22 and 23 so a selection callback can tell the items apart.
 */
package com.dorrotec.monitorvzljoter;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

public class CustomContextMenu {
    public static final int SHOW_RECORD = 20;
    public static final int DISCARD = 22;
    public static final int SEND = 23;

    public static ContextMenu recordListContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // ids and captions are paired by index, so both arrays need the same length and order.
        int[] ids = {SHOW_RECORD, DISCARD, SEND};
        String[] captions = {"Открыть", "Удалить", "Отправить"};
        for (int i = 0; i < ids.length; i++) {
            contextMenu.add(Menu.NONE,ids[i],Menu.NONE,captions[i]);
        }
        return contextMenu;
    }
}
