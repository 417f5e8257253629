/*
 * Drives the app's single tabbed screen: it builds the fragment pages, receives NFC-V tags while
 * in the foreground, and turns status broadcasts from background services into page refreshes and
 * menu changes. The page list is recomputed by getFragmentTypesList from the stored tech-mode flag
 * and the current device kind. The pager adapter, the tab titles and the reflective refresh calls
 * all index that list by ViewPager position, so initFragmentsAndTabs must rebuild them whenever
 * either input changes. Static fields hold state shared with other classes: the connected tag, the
 * delay and retry settings, the parsed project, the connection status and the menu lock. Receivers
 * exist only between onResume and onPause, so broadcasts sent while the activity is paused are not
 * handled here.
 */
package com.dorrotec.monitorvzljoter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.dorrotec.fragments.AboutDeviceScreenFragment;
import com.dorrotec.fragments.ConnectionScreenFragment;
import com.dorrotec.fragments.KpScreenFragment;
import com.dorrotec.fragments.MeasuresScreenFragment;
import com.dorrotec.fragments.ReportsScreenFragment;
import com.dorrotec.fragments.TimeScreenFragment;
import com.dorrotec.fragments.WriteDiapasonsScreenFragment;
import com.dorrotec.fragments.WriteKoefficientsScreenFragment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MainActivity extends AppCompatActivity {
    /**
     * Application context stored in onCreate and kept statically; toasts, string lookups, the CSV
     * export and every fragment's newInstance call receive it.
     */
    static Context ctx;

    /**
     * Action that brServiceResult listens for; its broadcasts carry the event in "param_status"
     * and the task code in "param_task".
     */
    public static String BROADCAST_ACTION = "com.dorrotec.monitorvzljoter.TaskService";           // Background Task Service Filter
    public final static String MIMETYPE_TEXT_PLAIN = "text/plain";
    public static final int PAGE_COUNT = 4;
    /**
     * Set in onNewIntent for every discovered tag and handed to other classes through getNfcvTag;
     * it is null when the last tag had no NfcV technology.
     */
    public static NfcV NfcVTag;
    /**
     * Action for brServiceConnect, whose "param_status" extra becomes the value of status.
     */
    public static String BROADCAST_STATE = "com.dorrotec.monitorvzljoter.Nfcv_connection";         // Connection Service Filter
    /**
     * Page titles in the same order as getFragmentTypesList, filled by prepareTitleArray;
     * getPageTitle reads it only in tech mode, from position 3 on.
     */
    static ArrayList<String> mTitle_array;
    /**
     * Menu lock: true from a locking task's start broadcast until its finish or error broadcast;
     * while it is set, onPrepareOptionsMenu shows a progress view on the read_all item.
     */
    static boolean taskIsRun;
    /**
     * When true the menu offers the file actions (discard and send) and hides the connection icon
     * and progress item. Other classes set it through setMenuState, and it is cleared after files
     * are deleted.
     */
    static boolean fileMenu;
    public static final int TECH_PAGE_COUNT = PAGE_COUNT + 3;
    /**
     * Same defaults that onResume falls back to; both are replaced from preferences on each resume
     * and read elsewhere through getDelay and getRetries.
     */
    private static int mDelay = 500;
    private static int mRetries = 5;
    /**
     * Result of loadProject; it stays null if the first load fails.
     */
    private static ArrayList<HashMap<String, Object>> project_array;
    /**
     * Key of the tech-mode flag in the default shared preferences.
     */
    private static final String TECH_MODE = "TECH_MODE";
    /**
     * Null on a device without NFC, which is why onResume checks it before enabling dispatch.
     */
    NfcAdapter adapter;
    PendingIntent pendingIntent;
    IntentFilter[] tagFilters;
    AlertDialog.Builder dialogBuilder;
    MyFragmentPagerAdapter mFragmentsAdapter;
    ViewPager mViewPager;
    SharedPreferences sp;
    /**
     * Connection status from brServiceConnect. A value of 1 shows the green icon and makes
     * onNewIntent ignore new tags, while 0 and 2 show the gray one.
     */
    static int status;
    /**
     * Raw tag from the last tag-discovered intent, kept statically next to its NfcV handle.
     */
    public static Tag tag;
    private TabLayout mTabLayout;
    private Toolbar mToolbar;
    /**
     * Starts as Base and changes only through setLiteMKind; it decides whether the time page is in
     * the page list and which fixed titles getPageTitle uses.
     */
    private LiteMKind liteMKind = LiteMKind.Base;

    /**
     * Order matters here: ctx is set before loadProject and the page setup, which both pass it on.
     * The NFC intent and filters are prepared before the first onResume enables dispatch with
     * them. The connection service is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The list is static but recreated for each activity instance, so it always holds the
        // titles from the latest prepareTitleArray call.
        mTitle_array = new ArrayList<>();

        mTabLayout = findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        ctx = getApplicationContext();

        // Пакет
        getPackageName();

        // onCreate continues to the calls below without waiting for the user's answer to a
        // permission prompt. checkServiceDirectories runs only from onGranted, so when the
        // permission is denied the log and export folders are not created here.
        Permissions.check(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, getResources().getString(R.string.perm_popup_text), new Permissions.Options()
                        .setRationaleDialogTitle(getResources().getString(R.string.perm_popup_name))
                        .setSettingsDialogTitle(getResources().getString(R.string.perm_popup_text)),
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // An unmounted card only produces a warning toast; the directory check
                        // below still runs.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Toast.makeText(MainActivity.this.getApplicationContext(), ctx.getString(R.string.err_SDcard_error), Toast.LENGTH_LONG).show();
                        }

                        checkServiceDirectories();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // user denied atleast one of the permission
                    }
                });

        // Pages are built after the project is loaded and before NFC dispatch is prepared, and the
        // connection service starts last.
        loadProject();
        initFragmentsAndTabs();
        setTagDiscoveredListener();

        // Запускаем Сервис
        startService(new Intent(this, Nfcv_connection.class));
    }

    /**
     * Every branch acts and then reaches super, whose result is returned. Discard and send do
     * anything only when the reports list exists, has rows, and at least one row is checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // проверяем какой пункт меню был вызван и берем соответствующие действия
        switch (item.getItemId()) {
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.discard: // Удалить файлы
                if (ReportsScreenFragment.item_list != null) {
                    boolean is_item = ReportsScreenFragment.item_list.size() > 0;
                    boolean is_chk = ReportsScreenFragment.isChecked();
                    // Если есть строки в списке и хотя бы одна выбрана чекбоксом, выводим диалог
                    if (is_chk & is_item) {
                        showDeleteDialog(1);
                    }
                }
                break;
            // Exit unlocks the menu, stops the connection service and finishes; onBackPressed does
            // the same steps before the default back handling.
            case R.id.exit:
                updateMenu(false);
                // Останавливаем Сервис
                Intent intent = new Intent(this, Nfcv_connection.class);
                stopService(intent);
                finish();
                break;
            // New delay and retry values take effect when onResume parses them again after this
            // activity returns.
            case R.id.pref:
                Intent intent_settings = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(intent_settings);
                break;
            case R.id.send: // Отправить файлы
                if (ReportsScreenFragment.item_list != null) {
                    boolean is_item = ReportsScreenFragment.item_list.size() > 0;
                    boolean is_chk = ReportsScreenFragment.isChecked();
                    // Если есть строки в списке и хотя бы одна выбрана чекбоксом, отправляем файлы
                    if (is_chk & is_item) {
                        sendFile();
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Runs after each invalidateOptionsMenu, which comes from updateMenu or brServiceConnect. A
     * status outside 0, 1 and 2 leaves the icon unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (status) {
            case 0: {
                menu.findItem(R.id.connection_state).setIcon(R.drawable.state_gray);
                break;
            }

            case 1: {
                menu.findItem(R.id.connection_state).setIcon(R.drawable.state_green);
                break;
            }

            case 2: {
                menu.findItem(R.id.connection_state).setIcon(R.drawable.state_gray);
                break;
            }
        }

        // The progress view is visible only while a task runs with the file menu off; for example,
        // taskIsRun true with fileMenu true hides it. When idle, read_all gets its refresh icon
        // back and is hidden.
        if (taskIsRun) {
            menu.findItem(R.id.read_all).setActionView(R.layout.action_progress);
            menu.findItem(R.id.read_all).setVisible(!fileMenu);
        } else {
            menu.findItem(R.id.read_all).setIcon(R.drawable.refresh_dark);
            menu.findItem(R.id.read_all).setVisible(false);
        }

        // fileMenu swaps two groups: connection icon when false, discard and send when true.
        menu.findItem(R.id.connection_state).setVisible(!fileMenu);

        menu.findItem(R.id.discard).setVisible(fileMenu);
        menu.findItem(R.id.send).setVisible(fileMenu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receivers are removed here and added again in onResume, so registration follows the time the
     * activity is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Foreground dispatch sends tags found while this activity is in front to onNewIntent.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Зарегистрировать бродкасты для принятия широковещательных сообщений о старте/стопе Сервиса
        // выполнении действий Сервисом, обработках результатов и тайм-ауте и процессе чтения/записи
        registerReceiver();

        if (adapter != null) {
            adapter.enableForegroundDispatch(this, pendingIntent, tagFilters, null);
        }

        int delay = 500;
        int retries = 5;

        // Both values are parsed in one try. If "delay" fails, the retries line is skipped as
        // well, so both stay 500 and 5. If only "retries" fails, the parsed delay is kept; for
        // example, "800" and "x" give 800 and 5.
        try {
            delay = Integer.parseInt(sp.getString("delay", "500"));
            retries = Integer.parseInt(sp.getString("retries", "5"));
        } catch (NumberFormatException e) {
            // Если не удалось преобразовать - остается значение по умолчанию
        }

        setDelay(delay);
        setRetries(retries);
    }

    @Override
    public void onBackPressed() {
        updateMenu(false);

        // Останавливаем Сервис
        Intent intent = new Intent(this, Nfcv_connection.class);
        stopService(intent);

        super.onBackPressed();
    }

    // Событие при сближении чипа с антенной телефона
    @Override
    protected void onNewIntent(Intent intent) {
        // Arrives through the single-top PendingIntent from setTagDiscoveredListener. Only the
        // tag-discovered action stores and toggles a tag; an NDEF-discovered intent only shows a
        // toast.
        String action = intent.getAction();

        // При статусе соединения 1 новые теги не обрабатываются
        if (status == 1) return;

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Toast.makeText(this, "ACTION_NDEF_DISCOVERED", Toast.LENGTH_LONG).show();
        }

        // The tag and its NfcV handle are stored statically before the null check, so a tag
        // without NfcV leaves NfcVTag null for later getNfcvTag callers.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // Закидываем значение в переменную
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Получаем объект NFCV тега
            NfcVTag = NfcV.get(tag);

            // NfcV.get returns null for a tag without NfcV tech; such a tag is not handled.
            if (NfcVTag == null) return;

            // Each discovery toggles the link: an unconnected tag is connected, and an already
            // connected one is closed.
            try {
                // Если соединение разорвано - соединяем
                if (!NfcVTag.isConnected()) {
                    NfcVTag.connect();
                } else {
                    NfcVTag.close();
                }
            } catch (IOException e) {
                // A failed connect or close is only logged; no toast or broadcast follows from
                // this method.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reflects the "retries" preference as of the last onResume.
     */
    public static int getRetries() {
        return mRetries;
    }

    private void setRetries(int retries) {
        mRetries = retries;
    }

    /**
     * Reflects the "delay" preference as of the last onResume, or a later setDelay call.
     */
    public static int getDelay() {
        return mDelay;
    }

    public static void setDelay(int delay) {
        mDelay = delay;
    }

    public static NfcV getNfcvTag() {
        return NfcVTag;
    }

    /**
     * Only stores the flag; the menu shows the change at the next invalidateOptionsMenu, for
     * example one from updateMenu.
     */
    public static void setMenuState(boolean state) {
        fileMenu = state;
    }

    public static boolean getTaskState() {
        return taskIsRun;
    }

    /**
     * Returns the shared list itself; it is null until loadProject succeeds.
     */
    public static ArrayList<HashMap<String, Object>> getProjectArray() {
        return project_array;
    }

    // Начальная инициализация экранов и вкладок
    private void initFragmentsAndTabs() {
        // Titles are rebuilt first because getPageTitle reads mTitle_array as soon as the tabs are
        // bound. A new adapter is created each time so that getCount and getItem are asked again
        // for the current page list. This runs from onCreate, setIsTechMode and setLiteMKind.
        prepareTitleArray();
        mFragmentsAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFragmentsAdapter);
        setSupportActionBar(mToolbar);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager takes tab titles from the adapter's getPageTitle, which reads
        // mTitle_array for the tech mode pages.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Reads each page class's public static TITLE field by reflection, in page order. A missing
     * field or any reflection error gives "?", so titles stay aligned with positions.
     */
    private void prepareTitleArray() {
        mTitle_array.clear();
        for (Class fragmentClass : getFragmentTypesList()) {
            String title;
            try {
                title = (String) fragmentClass.getField("TITLE").get(null);
            } catch (Exception e) {
                e.printStackTrace();
                title = "?";
            }
            mTitle_array.add(title);
        }
    }

    /**
     * Reads the stored flag on every call, defaulting to false. apply updates the in-memory
     * preferences at once, so a rebuild right after setIsTechMode already sees the new value.
     */
    private boolean getIsTechMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TECH_MODE, false);
    }

    /**
     * Does nothing when the flag already has the requested value, so repeated logo taps do not
     * rebuild the tabs. Otherwise it saves the flag, shows a toast only when switching on, and
     * rebuilds the pages so the tech pages appear or disappear.
     */
    private void setIsTechMode(boolean isTechMode) {
        if (getIsTechMode() == isTechMode)
            return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(TECH_MODE, isTechMode);
        editor.apply();
        if (isTechMode) {
            Toast.makeText(this, "Заводской режим включен.", Toast.LENGTH_LONG).show();
        }
        initFragmentsAndTabs();
    }

    /**
     * Builds the about dialog with a custom title, the app's version name, and the hidden
     * tech-mode switch on the logo.
     */
    public void showAboutDialog() {
        // Создаем диалоговое окно
        dialogBuilder = new AlertDialog.Builder(this);

        // Создаем кастомную иконку
        LinearLayout titleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, null);

        dialogBuilder.setCustomTitle(titleLayout);

        // Ставим название окна с кастомной иконкой
        TextView title = titleLayout.findViewById(R.id.title);
        title.setText(ctx.getString(R.string.menu_about));

        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // versionName comes from the package manager entry for this package.
        String version = pInfo.versionName; // получаем версию программы

        // Создаем кастомное окно без иконки
        LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.about, null);

        // Прикрепляем к окну наше представление
        dialogBuilder.setView(ll);

        // Устанавливаем версию в окно
        TextView lblVersion = ll.findViewById(R.id.lblVersion);
        lblVersion.setText(version);

        // После серии нажатий на логотип включается заводской режим
        final int[] techModeCounter = {0};
        ll.findViewById(R.id.ic_dorrotec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first ten taps only count, taking the counter from 0 to 10. The eleventh tap
                // and every later one call setIsTechMode(true), which returns early once tech mode
                // is already on.
                if (techModeCounter[0] < 10) {
                    techModeCounter[0]++;
                    return;
                }
                setIsTechMode(true);
                updateDisableTechModeButton(ll);
            }
        });

        // Switches tech mode off, which rebuilds the pages, then hides this button again.
        ll.findViewById(R.id.disable_tech_mode).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setIsTechMode(false);
                updateDisableTechModeButton(ll);
            }
        });

        // Sets the first visibility of the disable button from the stored flag.
        updateDisableTechModeButton(ll);

        // Устанавливаем кнопку: НЕЙТРАЛЬНАЯ
        dialogBuilder.setNeutralButton(ctx.getString(R.string.app_menu_Close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Отображаем окно
        dialogBuilder.show();
    }

    /**
     * GONE removes the button from the layout, not just from view, while tech mode is off.
     */
    private void updateDisableTechModeButton(LinearLayout ll) {
        boolean isTechMode = getIsTechMode();
        ll.findViewById(R.id.disable_tech_mode).setVisibility(isTechMode ? View.VISIBLE : View.GONE);
    }

    // Регистрируем бродкасты
    private void registerReceiver() {
        // Для фонового сервиса
        IntentFilter iff = new IntentFilter(BROADCAST_ACTION);
        // This no-argument helper overloads Context.registerReceiver; the two-argument calls
        // inside it go to the platform method, one receiver per action.
        registerReceiver(brServiceResult, iff);

        // Для сервиса соединения
        iff = new IntentFilter(BROADCAST_STATE);
        registerReceiver(brServiceConnect, iff);

        // Для подтверждения удаления файла
        iff = new IntentFilter("com.dorrotec.monitorvzljoter.Discard_record_service");
        // Broadcasts on this action put their data in "status" and "task", not the "param_" keys
        // the other two receivers read.
        registerReceiver(brDiscardServiceListener, iff);
    }

    // Отключаем бродкасты
    private void unregisterReceiver() {
        // Receivers are removed in the order they were registered. An IllegalArgumentException
        // whose message contains "Receiver not registered" is ignored; any other one is thrown
        // again.
        try {
            unregisterReceiver(brServiceResult);
            unregisterReceiver(brServiceConnect);
            unregisterReceiver(brDiscardServiceListener);
        } catch (IllegalArgumentException e) {
            String error_msg = e.getMessage();

            if (error_msg.contains("Receiver not registered")) {
                // Ресивер не был зарегистрирован - игнорируем
            } else {
                throw e;
            }
        }
    }

    // Устанавливаем слушатель телефона
    private void setTagDiscoveredListener() {
        // FLAG_ACTIVITY_SINGLE_TOP makes a tag found while this activity is on top reach
        // onNewIntent on this instance instead of a new one. The filter matches only the
        // tag-discovered action with the default category.
        adapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter iff = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        iff.addCategory(Intent.CATEGORY_DEFAULT);
        tagFilters = new IntentFilter[]{iff};
    }

    // Обработчик сообщений - BroadcastReceiver
    private final BroadcastReceiver brServiceResult = new BroadcastReceiver() {
        // Missing extras read as 0. Event codes other than start, finish and error are ignored,
        // and the task code is passed on unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Берем значения статуса работы процедуры (событие) и кода задания (задание) из Интента
            int event = intent.getIntExtra("param_status", 0);
            int task = intent.getIntExtra("param_task", 0);

            // 0 - старт задания, 1 - завершение, 2 - ошибка
            switch (event) {
                case Constants.STATUS_START: {
                    eventStart(task);
                    break;
                }

                case Constants.STATUS_FINISH: {
                    eventFinish(task);
                    break;
                }

                case Constants.STATUS_ERROR: {
                    eventError(task);
                    break;
                }
            }
        }
    };

    /**
     * Stores any status value statically and redraws the menu, so the icon choice happens in
     * onPrepareOptionsMenu.
     */
    private final BroadcastReceiver brServiceConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Берем значения статуса работы процедуры (событие) из Интента
            status = intent.getIntExtra("param_status", 0);

            // Обновляем меню (иконку состояния соединения)
            invalidateOptionsMenu();
        }
    };

    private final BroadcastReceiver brDiscardServiceListener = new BroadcastReceiver() {
        // Only the two discard task codes react; other tasks on this action are ignored. On error
        // the menu is only unlocked, and the file menu stays as it was.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Берем значения статуса работы процедуры (событие) и кода задания (задание) из Интента
            int event = intent.getIntExtra("status", 0);
            int task = intent.getIntExtra("task", 0);

            // 0 - старт задания, 1 - завершение, 2 - ошибка; 27 и 28 - задания удаления файлов
            switch (event) {
                case Constants.STATUS_START: {
                    switch (task) {
                        case Constants.DISCARD_RECORD:
                        case Constants.DISCARD_RECORDS: {
                            updateMenu(true);
                            break;
                        }
                    }
                    break;
                }

                case Constants.STATUS_FINISH: {
                    switch (task) {
                        case Constants.DISCARD_RECORD:
                        case Constants.DISCARD_RECORDS: {
                            ReportsScreenFragment.setItemList();
                            // fileMenu is cleared before updateMenu, so its single redraw hides
                            // discard and send and shows the connection icon again.
                            fileMenu = false;
                            updateMenu(false);
                            break;
                        }
                    }
                    break;
                }

                case Constants.STATUS_ERROR: {
                    switch (task) {
                        case Constants.DISCARD_RECORD:
                        case Constants.DISCARD_RECORDS: {
                            updateMenu(false);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Sends a finished task's result to the page that shows it. Every task that locks the menu in
     * eventStart unlocks it here and in eventError. Reads of single fields on the About and
     * Measures pages never touch the lock and refresh only their own field.
     */
    private void eventFinish(int task) {
        // В зависимости от задания берем его результаты в нужные переменные и отображаем на экране
        switch (task) {
            case Constants.WRITE_FLOAT:
            case Constants.WRITE_UNSIGNED32:
            case Constants.WRITE_SIGNED32:
            case Constants.WRITE_UNSIGNED16:
            case Constants.WRITE_SIGNED16:
            case Constants.WRITE_UNSIGNED8:
            case Constants.WRITE_SIGNED8:
            case Constants.READ_FLOAT:
            case Constants.READ_UNSIGNED32:
            case Constants.READ_SIGNED32:
            case Constants.READ_UNSIGNED16:
            case Constants.READ_SIGNED16:
            case Constants.READ_UNSIGNED8:
            case Constants.READ_SIGNED8:
            case Constants.GET_DEV_NAME:
            case Constants.READ_CONTAINER:
            {
                refreshCurrentFragment();
                updateMenu(false);
                break;
            }

            // The order here is: refresh the visible page, export, show the summary toast, reload
            // the reports list, then unlock the menu.
            case Constants.READ_ALL: {
                refreshCurrentFragment();
                try {
                    // Task 22 exports to CSV after refreshing. An IOException is shown in a toast,
                    // and the file list is still reloaded and the menu unblocked.
                    Export.exportToCsv(ctx);

                    // With errors ["A","B"], the toast shows the saved message, the prefix, then
                    // "A\nB\n". A null or empty error list adds nothing.
                    String errors = "";

                    ArrayList<String> mErrors = Export.getErrors();

                    if (mErrors != null) {
                        if (mErrors.size() != 0) {
                            errors = " Ошибки при чтении параметров: ";

                            for (int i = 0; i < mErrors.size(); i++) {
                                errors = errors + mErrors.get(i) + "\n";
                            }
                        }
                    }

                    Toast.makeText(ctx, "Конфигурация сохранена." + errors, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                ReportsScreenFragment.setItemList();
                updateMenu(false);
                break;
            }

            case Constants.WRITE_TEST_REQUEST:
            case Constants.READ_CONNECTION_PARAM:
            case Constants.WRITE_CONNECTION_PARAM: {
                ConnectionScreenFragment.refresh();
                updateMenu(false);
                break;
            }

            case Constants.READ_MEASURES: {
                MeasuresScreenFragment.refresh();
                updateMenu(false);
                break;
            }

            case Constants.READ_ABOUT: {
                AboutDeviceScreenFragment.refresh();
                break;
            }

            // After the version is shown, the device kind from Helper is applied. If it differs
            // from the current one, setLiteMKind rebuilds the pages and tabs before
            // refresh_device_kind runs.
            case Constants.READ_VERSION: {
                AboutDeviceScreenFragment.refresh_version();
                setLiteMKind(Helper.getLiteMKind(73, 0));
                AboutDeviceScreenFragment.refresh_device_kind();
                break;
            }

            case Constants.READ_KOEFFICIENT: {
                AboutDeviceScreenFragment.refresh_koefficients();
                break;
            }

            case Constants.READ_DIAPASONS: {
                AboutDeviceScreenFragment.refresh_diapasons();
                break;
            }

            case Constants.READ_OTS: {
                AboutDeviceScreenFragment.refresh_ots();
                break;
            }

            case Constants.READ_SERIAL: {
                AboutDeviceScreenFragment.refresh_serial();
                break;
            }

            case Constants.READ_DIAMETR: {
                AboutDeviceScreenFragment.refresh_diametr();
                break;
            }

            case Constants.READ_MODE: {
                AboutDeviceScreenFragment.refresh_mode();
                break;
            }

            case Constants.READ_KP: {
                refreshCurrentFragment();
                updateMenu(false);
                break;
            }

            case Constants.READ_CHECK_SUMM: {
                AboutDeviceScreenFragment.refresh_check_summ();
                break;
            }

            case Constants.READ_NUMBER_OF_RECORDS: {
                AboutDeviceScreenFragment.refresh_number_of_pages();
                break;
            }

            case Constants.READ_VS: {
                MeasuresScreenFragment.refresh_vs();
                break;
            }

            case Constants.READ_Q: {
                MeasuresScreenFragment.refresh_q();
                break;
            }

            case Constants.READ_VP: {
                MeasuresScreenFragment.refresh_vp();
                break;
            }

            case Constants.READ_VM: {
                MeasuresScreenFragment.refresh_vm();
                break;
            }

            case Constants.READ_F: {
                MeasuresScreenFragment.refresh_f();
                break;
            }

            case Constants.READ_STATE: {
                MeasuresScreenFragment.refresh_ns();
                break;
            }

            case Constants.WRITE_KP: {
                KpScreenFragment.refresh();
                updateMenu(false);
                break;
            }

            // Task 60 locks the menu at start; here it is unlocked and whichever page is visible
            // is refreshed.
            case 60: {
                updateMenu(false);
                refreshCurrentFragment();
                break;
            }

            // Block reads refresh whatever page is visible. They leave the lock alone because
            // eventStart does not set it for them.
            case Constants.READ_CONNECTION_BLOCK: {
                refreshCurrentFragment();
                break;
            }

            case Constants.READ_KP_BLOCK: {
                refreshCurrentFragment();
                break;
            }

            // The tech range tasks unlock before the page refresh, just as they locked at start.
            case Constants.READ_DIAPASONS_TECH:
            case Constants.WRITE_DIAPASONS_TECH: {
                updateMenu(false);
                WriteDiapasonsScreenFragment.refresh();
                break;
            }

            case Constants.READ_KOEFFICIENTS_TECH:
            case Constants.WRITE_KOEFFICIENTS_TECH: {
                updateMenu(false);
                WriteKoefficientsScreenFragment.refresh();
                break;
            }
        }
    }

    /**
     * Returns a new list on every call, and position i of it is page i of the pager. It has 4
     * pages, or 5 for WithClocks, outside tech mode, and 7 or 8 in tech mode; for example, tech
     * mode with WithClocks puts Reports at position 7.
     */
    private List<Class> getFragmentTypesList() {
        List<Class> fragments = new ArrayList<>();
        if (getIsTechMode()) {
            fragments.add(AboutDeviceScreenFragment.class);
            fragments.add(MeasuresScreenFragment.class);
            fragments.add(ConnectionScreenFragment.class);
            fragments.add(KpScreenFragment.class);
            // The time page exists only for the WithClocks device kind that setLiteMKind took from
            // Helper, so the pages change only together with a new adapter. It
            // shifts every later page by one position.
            if (liteMKind == LiteMKind.WithClocks)
                fragments.add(TimeScreenFragment.class);
            fragments.add(WriteDiapasonsScreenFragment.class);
            fragments.add(WriteKoefficientsScreenFragment.class);
            fragments.add(ReportsScreenFragment.class);
        } else {
            fragments.add(AboutDeviceScreenFragment.class);
            fragments.add(MeasuresScreenFragment.class);
            fragments.add(ConnectionScreenFragment.class);
            if (liteMKind == LiteMKind.WithClocks)
                fragments.add(TimeScreenFragment.class);
            fragments.add(ReportsScreenFragment.class);
        }
        return fragments;
    }

    /**
     * Looks up the class at the current pager position and calls its public static no-argument
     * refresh with a null receiver; a missing method or a failure inside it is only logged. For
     * example, outside tech mode with WithClocks, position 3 calls TimeScreenFragment.refresh. The
     * index matches the adapter's pages because both come from the same flag and kind.
     */
    private void refreshCurrentFragment() {
        Class fragmentType = getFragmentTypesList().get(mViewPager.getCurrentItem());
        try {
            Method m = fragmentType.getMethod("refresh");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors eventStart, passing status 2 where the start passed 0, and unlocks every task that
     * locked the menu. A failed READ_ALL reloads the reports list but does not export.
     */
    private void eventError(int task) {
        // В зависимости от задания отображаем ошибку на нужном экране
        switch (task) {
            case Constants.WRITE_FLOAT:
            case Constants.WRITE_UNSIGNED32:
            case Constants.WRITE_SIGNED32:
            case Constants.WRITE_UNSIGNED16:
            case Constants.WRITE_SIGNED16:
            case Constants.WRITE_UNSIGNED8:
            case Constants.WRITE_SIGNED8:
            case Constants.READ_FLOAT:
            case Constants.READ_UNSIGNED32:
            case Constants.READ_SIGNED32:
            case Constants.READ_UNSIGNED16:
            case Constants.READ_SIGNED16:
            case Constants.READ_UNSIGNED8:
            case Constants.READ_SIGNED8:
            case Constants.GET_DEV_NAME:
            case Constants.READ_CONTAINER:
                updateMenu(false);
                break;

            case Constants.READ_ALL: {
                ReportsScreenFragment.setItemList();
                updateMenu(false);
                break;
            }

            case Constants.WRITE_TEST_REQUEST:
            case Constants.READ_CONNECTION_PARAM:
            case Constants.WRITE_CONNECTION_PARAM:
                ConnectionScreenFragment.refresh(); // Если ошибка при чтении, то отображаем на экране
                updateMenu(false);
                break;

            case Constants.READ_MEASURES: {
                MeasuresScreenFragment.refresh();
                updateMenu(false);
                break;
            }

            case Constants.READ_ABOUT: {
                AboutDeviceScreenFragment.refresh();
                break;
            }

            case Constants.READ_VERSION: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_version_status(2);
                break;
            }

            case Constants.READ_KOEFFICIENT: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_koefficients_status(2);
                break;
            }

            case Constants.READ_DIAPASONS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_diapasons_status(2);
                break;
            }

            case Constants.READ_OTS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_ots_status(2);
                break;
            }

            case Constants.READ_SERIAL: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_serial_status(2);
                break;
            }

            case Constants.READ_DIAMETR: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_diametr_status(2);
                break;
            }

            case Constants.READ_MODE: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_mode_status(2);
                break;
            }

            case Constants.READ_KP: {
                refreshCurrentFragment();
                updateMenu(false);
                break;
            }

            case Constants.READ_CHECK_SUMM: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_check_summ_status(2);
                break;
            }

            case Constants.READ_NUMBER_OF_RECORDS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_number_of_pages_status(2);
                break;
            }

            case Constants.READ_VS: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vs_status(2);
                break;
            }

            case Constants.READ_Q: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_q_status(2);
                break;
            }

            case Constants.READ_VP: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vp_status(2);
                break;
            }

            case Constants.READ_VM: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vm_status(2);
                break;
            }

            case Constants.READ_F: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_f_status(2);
                break;
            }

            case Constants.READ_STATE: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_ns_status(2);
                break;
            }

            case Constants.WRITE_KP: {
                KpScreenFragment.refresh();
                updateMenu(false);
                break;
            }

            case 60: {
                updateMenu(false);
                refreshCurrentFragment();
                break;
            }

            case Constants.READ_CONNECTION_BLOCK: {
                refreshCurrentFragment();
                break;
            }

            case Constants.READ_KP_BLOCK: {
                // Only a visible page that has a static refresh_kp_status(int) shows the error; on
                // other pages the lookup fails and is logged.
                callCurrentFragmentIntMethodIfExists("refresh_kp_status", 2);
                break;
            }

            case Constants.READ_DIAPASONS_TECH:
            case Constants.WRITE_DIAPASONS_TECH: {
                updateMenu(false);
                WriteDiapasonsScreenFragment.refresh_diapasons_status(2);
                break;
            }

            case Constants.READ_KOEFFICIENTS_TECH:
            case Constants.WRITE_KOEFFICIENTS_TECH: {
                updateMenu(false);
                WriteKoefficientsScreenFragment.refresh_koefficients_status(2);
                break;
            }
        }
    }

    /**
     * Finds a public static method with this name and one int parameter on the visible page's
     * class. When the class has none, getMethod throws and the exception is logged, so the call
     * has no effect.
     */
    private void callCurrentFragmentIntMethodIfExists(String methodName, int param) {
        Class fragmentType = getFragmentTypesList().get(mViewPager.getCurrentItem());
        try {
            Method m = fragmentType.getMethod(methodName, int.class);
            m.invoke(null, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the menu for the listed operations. It marks single-field reads on the About and
     * Measures pages as in progress by passing status 0. READ_MEASURES also refreshes its page
     * before locking.
     */
    private void eventStart(int task) {
        // В зависимости от задания выполняемого сервисом задаем внешний вид для некоторых кнопок и т.п.
        switch (task) {
            // Если задание в работе, то блокируем меню
            case Constants.WRITE_FLOAT:
            case Constants.WRITE_UNSIGNED32:
            case Constants.WRITE_SIGNED32:
            case Constants.WRITE_UNSIGNED16:
            case Constants.WRITE_SIGNED16:
            case Constants.WRITE_UNSIGNED8:
            case Constants.WRITE_SIGNED8:
            case Constants.READ_FLOAT:
            case Constants.READ_UNSIGNED32:
            case Constants.READ_SIGNED32:
            case Constants.READ_UNSIGNED16:
            case Constants.READ_SIGNED16:
            case Constants.READ_UNSIGNED8:
            case Constants.READ_SIGNED8:
            case Constants.GET_DEV_NAME:
            case Constants.READ_ALL:
            case Constants.READ_CONTAINER:
            case Constants.WRITE_TEST_REQUEST:
            case Constants.READ_CONNECTION_PARAM:
            case Constants.WRITE_CONNECTION_PARAM:
            case Constants.READ_KP:
            case Constants.WRITE_KP:
                updateMenu(true);
                break;

            case Constants.READ_MEASURES: {
                MeasuresScreenFragment.refresh();
                updateMenu(true);
                break;
            }

            case Constants.READ_ABOUT: {
                AboutDeviceScreenFragment.refresh();
                break;
            }

            case Constants.READ_VERSION: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_version_status(0);
                break;
            }

            case Constants.READ_KOEFFICIENT: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_koefficients_status(0);
                break;
            }

            case Constants.READ_DIAPASONS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_diapasons_status(0);
                break;
            }

            case Constants.READ_OTS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_ots_status(0);
                break;
            }

            case Constants.READ_SERIAL: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_serial_status(0);
                break;
            }

            case Constants.READ_DIAMETR: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_diametr_status(0);
                break;
            }

            case Constants.READ_MODE: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_mode_status(0);
                break;
            }

            case Constants.READ_CHECK_SUMM: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_check_summ_status(0);
                break;
            }

            case Constants.READ_NUMBER_OF_RECORDS: {
                // Отображаем на "О приборе"
                AboutDeviceScreenFragment.refresh_number_of_pages_status(0);
                break;
            }

            case Constants.READ_VS: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vs_status(0);
                break;
            }

            case Constants.READ_Q: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_q_status(0);
                break;
            }

            case Constants.READ_VP: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vp_status(0);
                break;
            }

            case Constants.READ_VM: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_vm_status(0);
                break;
            }

            case Constants.READ_F: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_f_status(0);
                break;
            }

            case Constants.READ_STATE: {
                // Отображаем на "Измерения"
                MeasuresScreenFragment.refresh_ns_status(0);
                break;
            }

            case 60: {
                updateMenu(true);
                refreshCurrentFragment();
                break;
            }

            case Constants.READ_CONNECTION_BLOCK: {
                // Status 0 reaches the visible page only if its class has a static
                // refresh_status(int).
                callCurrentFragmentIntMethodIfExists("refresh_status", 0);
                break;
            }

            case Constants.READ_KP_BLOCK: {
                callCurrentFragmentIntMethodIfExists("refresh_kp_status", 0);
                break;
            }

            case Constants.READ_DIAPASONS_TECH:
            case Constants.WRITE_DIAPASONS_TECH: {
                updateMenu(true);
                WriteDiapasonsScreenFragment.refresh_diapasons_status(0);
                break;
            }

            case Constants.READ_KOEFFICIENTS_TECH:
            case Constants.WRITE_KOEFFICIENTS_TECH: {
                updateMenu(true);
                WriteKoefficientsScreenFragment.refresh_koefficients_status(0);
                break;
            }
        }
    }

    /**
     * Each parse or read failure shows its message in a toast and leaves project_array as it was.
     */
    private void loadProject() {
        try {
            project_array = Files.readFileFromAssets("project.xml", ctx);
        } catch (ParserConfigurationException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (SAXException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shares every checked report file in one ACTION_SEND_MULTIPLE intent through the system
     * chooser. FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
     * provider's configured paths.
     */
    private void sendFile() {
        // Создаем интент отправки
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(MIMETYPE_TEXT_PLAIN);
        ArrayList<Uri> uris = new ArrayList<>();

        // Собираем выбранные файлы из списка
        for (int i = 0; i < ReportsScreenFragment.item_list.size(); i++) {
            // item_list and check_list are read at the same index, so check_list must have at
            // least as many entries as item_list.
            String file_path = (String) ReportsScreenFragment.item_list.get(i).get("project path");
            if (ReportsScreenFragment.check_list.get(i))
                uris.add(FileProvider.getUriForFile(this, "com.dorrotec.monitorvzljoter.provider", new File(file_path)));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        String title =  ctx.getString(R.string.menu_share);

        // Вызываем System Picker
        Intent chooserIntent = Intent.createChooser(intent, title);

        // Пробуем отправить
        startActivity(chooserIntent);
    }

    // Блокировка/разблокировка меню
    void updateMenu(boolean state) {
        // Every change to the menu lock goes through here; onPrepareOptionsMenu then draws the new
        // state.
        taskIsRun = state;
        invalidateOptionsMenu();
    }

    // Показываем диалог об удалении файлов
    private void showDeleteDialog(int id) {
        // Создаем наш диалог
        dialogBuilder = new AlertDialog.Builder(this);

        // id chooses the text: 0 gives the single-row prompt, 1 the counted file prompt, and any
        // other value a fixed literal. Only id 1 starts a service when confirmed.
        String title = getString(R.string.app_confirm_remove_dialog_name);
        String message;
        String sub_title;
        int selected = 0;

        ArrayList<HashMap<String, Object>> item_list = ReportsScreenFragment.item_list;

        // Проверяем, сколько строк выбрано
        for (int i = 0; i < ReportsScreenFragment.check_list.size(); i++) {
            // Counts checked rows; the menu handlers call this only after isChecked reports at
            // least one.
            boolean is_checked = ReportsScreenFragment.check_list.get(i);

            // Если нажат чекбокс
            if (is_checked) {
                selected++;
            }
        }

        // Проверяем какой вызвали диалог
        switch (id) {
            case 0: // Удаление строки в списке
                title = getString(R.string.app_confirm_remove_dialog_name);
                message = getString(R.string.app_dialog_remove_item);
                break;
            case 1: // Удалить файлы
                // Проверяем сколько выбрано файлов и под это все настраиваем
                switch (selected) {
                    // Picks the suffix string by count. 1 gives app_part_one_file. 2 to 4, and 22
                    // to 24 through 92 to 94, give app_part_files_s. 21, 31 and so on up to 91
                    // give app_part_file_s. Everything else, such as 5, 11, 20 or 102, gives
                    // app_part_recordS.
                    case 1:
                        sub_title = getString(R.string.app_part_one_file);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 22:
                    case 23:
                    case 24:
                    case 32:
                    case 33:
                    case 34:
                    case 42:
                    case 43:
                    case 44:
                    case 52:
                    case 53:
                    case 54:
                    case 62:
                    case 63:
                    case 64:
                    case 72:
                    case 73:
                    case 74:
                    case 82:
                    case 83:
                    case 84:
                    case 92:
                    case 93:
                    case 94:
                        sub_title = getString(R.string.app_part_files_s);
                        break;

                    case 21:
                    case 31:
                    case 41:
                    case 51:
                    case 61:
                    case 71:
                    case 81:
                    case 91:
                        sub_title = getString(R.string.app_part_file_s);
                        break;

                    default:
                        sub_title = getString(R.string.app_part_recordS);
                        break;
                }

                // Возвращаем заголовок и сообщение
                title = getString(R.string.app_confirm_remove_dialog_name);
                // With 3 selected, the message is the Delete string, " 3 ", the file string and
                // then app_part_files_s, with no space before the suffix.
                message = getString(R.string.app_part_Delete) + " " + selected + " " + getString(R.string.app_part_file) + sub_title;
                break;
            default:
                message = "Удалить запись?";
                break;
        }

        // Создаем кастомную иконку
        LinearLayout titleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, null);

        // Устанавливаем кастомную иконку
        dialogBuilder.setCustomTitle(titleLayout);

        // Ставим название окна с кастомной иконкой
        TextView txtTitle = titleLayout.findViewById(R.id.title);
        txtTitle.setText(title);

        // Ставим описание диалога
        dialogBuilder.setMessage(message);

        // Устанавливаем кнопки: НЕЙТРАЛЬНАЯ
        dialogBuilder.setNeutralButton(ctx.getString(R.string.app_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        // Устанавливаем кнопки: ПОЗИТИВНАЯ
        final int fid = id;
        // Confirming id 1 starts Discard_record_service with task DISCARD_RECORDS and "id" set to
        // whichButton, which is DialogInterface.BUTTON_POSITIVE for this button.
        // brDiscardServiceListener reacts to broadcasts carrying that task code.
        dialogBuilder.setPositiveButton(ctx.getString(R.string.app_part_Delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Действие в зависимости от диалога
                switch (fid) {
                    case 1: // Удалить файлы
                        Intent intent = new Intent(ctx, Discard_record_service.class);
                        intent.putExtra("id", whichButton);
                        intent.putExtra("task", Constants.DISCARD_RECORDS);
                        startService(intent);
                        break;
                }
            }
        });

        // Отображаем диалог удаления
        dialogBuilder.show();
    }

    /**
     * Creates each level parent first, because File.mkdir makes only the last path component and
     * fails when its parent does not exist; return values are not checked.
     */
    private void checkServiceDirectories() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path_android = path + "/Android";
        checkDirectory(path_android);

        String path_data = path_android + "/data";
        checkDirectory(path_data);

        String path_package = path_data + "/com.dorrotec.monitorvzljoter";
        checkDirectory(path_package);

        String path_logs = path_package + "/logs";
        checkDirectory(path_logs);

        String path_exports = path_package + "/export";
        checkDirectory(path_exports);
    }

    /**
     * mkdir runs only for a missing path and creates just that one directory.
     */
    private void checkDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Rebuilds the pages only when the kind actually changes, so repeated version reads keep the
     * current adapter and tabs.
     */
    public void setLiteMKind(LiteMKind liteMKind_) {
        if (liteMKind == liteMKind_)
            return;
        liteMKind = liteMKind_;
        initFragmentsAndTabs();
    }

    // Адаптер для вкладок
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Inner class, so each call reads the activity's current page list, tech flag and device
         * kind.
         */
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Calls the page class's public static newInstance(int, Context) with the position and the
         * application context; any reflection failure is logged and null is returned.
         */
        @Override
        public Fragment getItem(int position) {
            Class c = getFragmentTypesList().get(position);
            Class[] argsList = {int.class, Context.class};
            Fragment fragment;
            try {
                Method m = c.getMethod("newInstance", argsList);
                fragment = (Fragment) m.invoke(null, position, ctx);
            } catch (Exception e) {
                e.printStackTrace();
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Recomputed on every call, so the count follows the current flag and kind: 4, 5, 7 or
            // 8.
            return getFragmentTypesList().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale. Outside tech mode with a non-Base
            // kind, position 3 gives app_System_time; in tech mode, position 3 gives
            // KpScreenFragment's TITLE. Positions without a case give "...".
            Locale l = Locale.getDefault();

            // Titles are fixed by position. Base devices have 4 pages and other kinds 5, with the
            // time page at 3. In tech mode the pages from 3 on take their class's TITLE.
            if (getIsTechMode() && position > 2)
                return mTitle_array.get(position).toUpperCase(l);
            if (liteMKind == LiteMKind.Base) {
                switch (position) {
                    case 0:
                        return getString(R.string.app_About_unit).toUpperCase(l);

                    case 1:
                        return getString(R.string.app_Measurements).toUpperCase(l);

                    case 2:
                        return getString(R.string.app_Settings).toUpperCase(l);

                    case 3:
                        return getString(R.string.app_Config).toUpperCase(l);

                }
            } else {
                switch (position) {
                    case 0:
                        return getString(R.string.app_About_unit).toUpperCase(l);

                    case 1:
                        return getString(R.string.app_Measurements).toUpperCase(l);

                    case 2:
                        return getString(R.string.app_Settings).toUpperCase(l);

                    case 3:
                        return getString(R.string.app_System_time).toUpperCase(l);

                    case 4:
                        return getString(R.string.app_Config).toUpperCase(l);

                }
            }
            return "...";
        }
    }
}
