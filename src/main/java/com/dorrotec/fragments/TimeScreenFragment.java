/*
 * Shows and edits two registers of group 15: register 80 as a date-time and register 81 as a
 * daylight-saving mode. refresh renders both from the values Helper holds for them. Taps and the
 * Read and Write buttons hand tasks to TaskService, while long taps edit the held values: a date
 * editor activity whose result comes back through a local broadcast, or a single-choice dialog for
 * the mode. The context, both views and the creation flag are static, so refresh works without an
 * instance but does nothing until onCreateView has run.
 */
package com.dorrotec.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.modbus.MBRegister;
import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.DateEditorActivity;
import com.dorrotec.monitorvzljoter.Helper;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.monitorvzljoter.R;
import com.dorrotec.monitorvzljoter.TaskService;
import com.dorrotec.monitorvzljoter.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class TimeScreenFragment extends Fragment {

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static Context ctx;
    /**
     * Every register lookup, dialog and service task on this screen uses this group.
     */
    static int group_id = 15;
    static ArrayList<HashMap<String, Object>> project_array;
    static public String TITLE = "Системное время";
    /**
     * Set by onCreateView once both views exist, and checked first by refresh so it never touches
     * null views.
     */
    private static boolean isCreated;
    int pageNumber;
    int backColor;
    AlertDialog.Builder dialog;
    private static final int REQUEST_CHANGE_DEVICE_TIME = 0;
    /**
     * Local broadcast action that the receiver registered in onCreate filters on; the same string
     * goes to the editor as an extra.
     */
    private static final String ACTION_CHANGE_DEVICE_TIME = "ACTION_CHANGE_DEVICE_TIME";

    /**
     * Static so the static refresh can reach the views of the most recently created view
     * hierarchy.
     */
    private static TextView time;
    private static TextView winter_summer;
    private BroadcastReceiver dateReceiver;


    /**
     * The page number goes into the arguments bundle, which onCreate reads back.
     */
    public static TimeScreenFragment newInstance(int page, Context ctx) {
        TimeScreenFragment pageFragment = new TimeScreenFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        // The context is static and shared by every instance, so the latest newInstance or
        // onCreate call decides which context refresh and the toasts use.
        TimeScreenFragment.ctx = ctx;
        return pageFragment;
    }


    /**
     * Reads both registers from Helper and writes their text into the views, showing "..." for a
     * register whose getIsSuccess is false.
     */
    public static void refresh() {
        if (!isCreated) return;

        MBRegister reg = Helper.getRegisterByID(80, group_id);
        if (reg.getIsSuccess()) {
            // If the stored value is not a parsable int, the default 0 stays and is formatted as
            // the time.
            int value = 0;
            try {
                value = Integer.parseInt(reg.getRegValue());
            } catch (Exception e) {
            }
            time.setText(Utility.IntToDateTimeFormat(value, 0));
        } else time.setText("...");


        reg = Helper.getRegisterByID(81, group_id);
        if (reg.getIsSuccess()) {
            int value = 0;
            try {
                value = Integer.parseInt(reg.getRegValue());
            } catch (Exception e) {
            }

            String dst_string="";

            // Modes 0, 1 and 2 map to their own strings; any other number, including an unparsable
            // value left at 0, shows the same text as mode 0.
            switch (value) {
                case 0:
                    dst_string = ctx.getString(R.string.app_dst_no);
                    break;
                case 1:
                    dst_string = ctx.getString(R.string.app_dst_standart);
                    break;
                case 2:
                    dst_string = ctx.getString(R.string.app_dst_user);
                    break;
                default:
                    dst_string = ctx.getString(R.string.app_dst_no);
                    break;
            }

             winter_summer.setText(dst_string);
        } else winter_summer.setText("...");


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        Random rnd = new Random();
        // A random color with alpha 40 of 255, picked anew for each onCreate.
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256),
                rnd.nextInt(256));

        // Регистрируем BroadcastReceiver для принятия результатов от редактора даты/времени DateEditor
        IntentFilter dateFilter = new IntentFilter(ACTION_CHANGE_DEVICE_TIME);
        // The receiver is kept so that onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
                dateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // Converts the date picked in the editor to register 80's int form, stores
                        // it through Helper and redraws the screen; nothing is sent to the device
                        // here.
                        MBRegister reg = Helper.getRegisterByID(80, group_id);
                        // A broadcast without the date extra yields 0, that is, the epoch.
                        long date = intent.getLongExtra(DateEditorActivity.PARAM_DATE, 0);
                        Date dt = new Date(date);
                        int value = Utility.DateTimeToInt(dt);
                        reg.SetRegValue(String.valueOf(value));
                        Helper.setRegisterByID(reg, 80);

                        TimeScreenFragment.refresh();
                    }
                },
                dateFilter);

    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver object that onCreate registered, before the base class
        // tears the fragment down.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(dateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Создаём контейнер для текущей страницы и инициализируем поля
        View view = inflater.inflate(R.layout.time_fragment, null);


        time = (TextView) view.findViewById(R.id.time);
        // The tag holds the register id this view shows.
        time.setTag(80);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap asks TaskService to read register 80 as a 32-bit unsigned value into
                // the held registers.
                RunTask(Constants.READ_UNSIGNED32, 80, group_id);
            }
        });
        time.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                MBRegister reg = Helper.getRegisterByID(80, group_id);
                // As in refresh, a non-numeric register value opens the editor at the date of 0.
                int value = 0;
                try {
                    value = Integer.parseInt(reg.getRegValue());
                } catch (Exception e) {
                }
                // The register's int is turned into a Date so its milliseconds can be handed to
                // the editor.
                Date d = Utility.IntToDateTime(value);

                Intent intent_date = new Intent(getActivity(), DateEditorActivity.class);
                //Передаем в диалог дату для того чтобы её показать
                intent_date.putExtra(DateEditorActivity.PARAM_DATE, d.getTime());
                //Передаем имя действия для Broadcast'a, чтобы в BroadcastReceiver понять что это запустил DateEditor
                intent_date.putExtra("PARAM_LOCAL_BROADAST_ACTION", ACTION_CHANGE_DEVICE_TIME);
                // The chosen date is expected back through the local broadcast, since the receiver
                // in onCreate listens for the action passed in the extra.
                startActivityForResult(intent_date, REQUEST_CHANGE_DEVICE_TIME);


                return true;
            }
        });

        winter_summer = (TextView) view.findViewById(R.id.winter_summer);
        // Register 81 is read as an 8-bit unsigned value, unlike the 32-bit time.
        winter_summer.setTag(81);
        winter_summer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RunTask(Constants.READ_UNSIGNED8, 81, group_id);
            }
        });
        winter_summer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long tap opens the mode picker for register 81 instead of free text entry.
                showWinterSummerDialog(81, group_id);
                return true;
            }
        });

        ((Button) (view.findViewById(R.id.buttonRead))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Does nothing while a task runs, and shows a toast if the connection state is not
                // 1, so no read is queued without a link.
                if (MainActivity.getTaskState()) return;
                if (Nfcv_connection.getState() != 1) {
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both registers are queued: 80 as unsigned 32-bit and 81 as unsigned 8-bit,
                // matching their single-tap reads.
                Intent msg1 = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.READ_UNSIGNED32)
                        .putExtra("component_id", 80)
                        .putExtra("group_id", group_id);

                Intent msg2 = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.READ_UNSIGNED8)
                        .putExtra("component_id", 81)
                        .putExtra("group_id", group_id);

                // Started in order, time first, then the mode.
                getActivity().startService(msg1);
                getActivity().startService(msg2);


            }});


        ((Button) (view.findViewById(R.id.ButtonWrite))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same guards as Read, so a write never starts while a task is running or without
                // a connection.
                if (MainActivity.getTaskState()) return;
                if (Nfcv_connection.getState() != 1) {
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
                    return;
                }



                // Sends the held values of both registers, including edits made by the long-tap
                // editors, as write tasks.
                Intent msg1 = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.WRITE_UNSIGNED32)
                        .putExtra("component_id", 80)
                        .putExtra("group_id", group_id);

                Intent msg2 = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.WRITE_UNSIGNED8)
                        .putExtra("component_id", 81)
                        .putExtra("group_id", group_id);

                getActivity().startService(msg1);
                getActivity().startService(msg2);

            }});


        // Set before refresh so that this first call fills the new views from the values already
        // held.
        isCreated = true;

        refresh();

        return view;
    }


    /**
     * Unlike the buttons, this skips the task-state and connection checks and starts the service
     * at once.
     */
    public void RunTask(int task, int id, int group_id) {

        Intent msg1 = new Intent(ctx, TaskService.class)
                .putExtra("param_task", task)
                .putExtra("component_id", id)
                .putExtra("group_id", group_id);
        getActivity().startService(msg1);
    }


    //создаем стандартное диалоговое окно
    private void showInputDialog(final int register_id, final int group_id) {

        FragmentActivity activity = getActivity();
        MBRegister reg = Helper.getRegisterByID(register_id, group_id);
        String reg_name = reg.getRegName();
        String regValue = reg.getRegValue();


        dialog = new AlertDialog.Builder(activity);

        LinearLayout customTitle_view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        dialog.setCustomTitle(customTitle_view);
        TextView customTitle = (TextView) customTitle_view.findViewById(R.id.title);
        customTitle.setText("Ввод значения");

        SpannableString message=  new SpannableString(reg_name);
        message.setSpan(new RelativeSizeSpan(1f), 0,  message.length(), 0);
        message.setSpan(new ForegroundColorSpan(Color.GRAY), 0, message.length(), 0);

        dialog.setMessage(message);

        final EditText input = new EditText(activity);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(regValue);
        dialog.setView(input);


        dialog.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        dialog.setPositiveButton("Записать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MBRegister reg = Helper.getRegisterByID(register_id, group_id);
                reg.SetRegValue(input.getText().toString());
                Helper.setRegisterByID(reg, group_id);

                TimeScreenFragment.refresh();

            }
        });

        dialog.show();

    }


    //создаем диалоговое окно выбора режима перевода времени
    private void showWinterSummerDialog(final int register_id, final int group_id) {

        FragmentActivity activity = getActivity();
        // The current mode is parsed as the checked item; an unparsable value falls back to 0, the
        // first choice.
        MBRegister reg = Helper.getRegisterByID(register_id, group_id);
        int regValue = 0;
        try {
            regValue = Integer.parseInt(reg.getRegValue());
        } catch (Exception e) { };


        dialog = new AlertDialog.Builder(activity);


        LinearLayout customTitle_view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        dialog.setCustomTitle(customTitle_view);
        TextView customTitle = (TextView) customTitle_view.findViewById(R.id.title);
        customTitle.setText("Режим перевода времени");



        // The order of these labels must match the numbers refresh maps, because the list index is
        // stored as the mode.
        String[] items = new String[]{"Нет", "Стандартный", "Пользовательский"};



        // Tapping an item applies it at once with no confirm button: the index is written as text,
        // e.g. "Пользовательский" stores "2", then refresh runs and the dialog closes.
        dialog.setSingleChoiceItems(items, regValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                MBRegister reg = Helper.getRegisterByID(register_id, group_id);
                reg.SetRegValue(String.valueOf(item));
                Helper.setRegisterByID(reg, group_id);

                TimeScreenFragment.refresh();

                dialog.dismiss();
            }
        });




        // Cancel only closes the dialog; the held value stays as it was.
        dialog.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });




        dialog.show();


    }


}
