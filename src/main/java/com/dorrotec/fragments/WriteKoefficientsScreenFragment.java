/*
 * Shows twelve calibration coefficients as tappable text fields and lets the user read them from,
 * or send them to, the device through TaskService. A tap on a field starts a READ_FLOAT task for
 * that one register, a long tap opens a dialog that stores an edited value locally through Helper,
 * and the Read and Write buttons start bulk tasks once the connection check passes. The field
 * views and the context live in static fields, so the static refresh and
 * refresh_koefficients_status can redraw the screen without a fragment instance. onCreateView must
 * run first: it binds those views and sets isCreated, which refresh checks before touching them.
 */
package com.dorrotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.Export;
import com.dorrotec.monitorvzljoter.Helper;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.monitorvzljoter.R;
import com.dorrotec.monitorvzljoter.TaskService;
import com.dorrotec.monitorvzljoter.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Фрагмент чтения и записи калибровочных коэффициентов
 */

public class WriteKoefficientsScreenFragment extends Fragment {
    public static String TITLE = "Калибровочные коэффициенты";
    /**
     * Bundle key under which newInstance stores the page number and onCreate reads it back.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    // идентификаторы регистров из списка
    static int[] mIdArrayKoefficients = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
    // номер фрагмента
    int pageNumber;
    // цвет фона
    int backColor;

    /**
     * Set through newInstance, and in onCreate for a fragment the system recreates without that
     * call.
     */
    static Context ctx;// контекст, переданный в newInstance

    // новый экземпляр фрагмента для вкладки
    public static WriteKoefficientsScreenFragment newInstance(int page, Context c) {
        // The page number goes into the arguments Bundle rather than a field, so it is still there
        // when onCreate reads it after the fragment is created.
        WriteKoefficientsScreenFragment pageFragment = new WriteKoefficientsScreenFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        // The context is stored in a static field shared by all instances, so the last call
        // decides which context Toasts and Intents use. It is kept after the fragment goes away.
        ctx = c;

        return pageFragment;
    }

    /**
     * Выводит во все поля коэффициентов состояние операции.
     * @param status 2 - ошибка, иначе "..."
     */
    public static void refresh_koefficients_status(int status) {
        // Any status other than 2, including 0, leaves the placeholder "..." in every field.
        String s = "...";
        if (status == 0) {}
        else
        if (status == 2)
            s = "ошибка";

        // Only the twelve value fields are written, not the captions. There is no isCreated check
        // here, so the static views must already have been bound by onCreateView before a caller
        // uses this method.
        k0p.setText(s);
        p0p.setText(s);
        k0m.setText(s);
        p0m.setText(s);
        k1p.setText(s);
        p1p.setText(s);
        k1m.setText(s);
        p1m.setText(s);
        k2p.setText(s);
        p2p.setText(s);
        k2m.setText(s);
        p2m.setText(s);
    }

    /**
     * Reads only the first twelve ids of mIdArrayKoefficients, all from group 1, through Helper
     * and shows each one in its field; the ids at positions 12 to 19 are not drawn here.
     */
    public static void refresh() {
        // если экран не создан ничего не делаем
        if (!isCreated)
            return;

        // Index i maps to the fields in the order k0p, p0p, k0m, p0m, k1p, p1p, k1m, p1m, k2p,
        // p2p, k2m, p2m. This order must match the ids the click handlers in onCreateView use,
        // e.g. index 9 (register 10) goes to p2p.
        for (int i=0;i<12;i++) {
            // The pattern always gives seven decimals, e.g. 1.5f becomes "1.5000000". The
            // separator comes from the default locale, so it may be a comma.
            DecimalFormat df = new DecimalFormat("0.0000000");
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 1);
            // The value is parsed before its state is checked, so the stored string must be a
            // valid float even when the state is not "Success". Otherwise parseFloat throws and
            // the fields after this one stay undrawn.
            float fval = Float.parseFloat(reg.getRegValue());
            // Each branch follows the same pattern: enable the field, show either the formatted
            // value or the error word depending on the state, then force the text colour.
            if (i == 0) {
                k0p.setEnabled(true);
                // Only the exact state string "Success" counts as a good read; every other state
                // shows "ошибка".
                if (Export.getState(reg).equals("Success"))
                    k0p.setText(df.format(fval));
                else
                    k0p.setText("ошибка");
                // The colour is opaque white (alpha ff). It is set on every refresh, whichever
                // text was chosen.
                k0p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 1) {
                p0p.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p0p.setText(df.format(fval));
                else
                    p0p.setText("ошибка");
                p0p.setTextColor(Color.parseColor("#ffffffff"));
            }

            if (i == 2) {
                k0m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    k0m.setText(df.format(fval));
                else
                    k0m.setText("ошибка");
                k0m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 3) {
                p0m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p0m.setText(df.format(fval));
                else
                    p0m.setText("ошибка");
                p0m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 4) {
                k1p.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    k1p.setText(df.format(fval));
                else
                    k1p.setText("ошибка");
                k1p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 5) {
                p1p.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p1p.setText(df.format(fval));
                else
                    p1p.setText("ошибка");
                p1p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 6) {
                k1m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    k1m.setText(df.format(fval));
                else
                    k1m.setText("ошибка");
                k1m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 7) {
                p1m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p1m.setText(df.format(fval));
                else
                    p1m.setText("ошибка");
                p1m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 8) {
                k2p.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    k2p.setText(df.format(fval));
                else
                    k2p.setText("ошибка");
                k2p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 9) {
                p2p.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p2p.setText(df.format(fval));
                else
                    p2p.setText("ошибка");
                p2p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 10) {
                k2m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    k2m.setText(df.format(fval));
                else
                    k2m.setText("ошибка");
                k2m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 11) {
                p2m.setEnabled(true);
                if (Export.getState(reg).equals("Success"))
                    p2m.setText(df.format(fval));
                else
                    p2m.setText("ошибка");
                p2m.setTextColor(Color.parseColor("#ffffffff"));
            }

        }
    }

    static TextView k0p_caption, k0m_caption, k1p_caption, k1m_caption, k2p_caption, k2m_caption, p0p_caption, p0m_caption, p1p_caption, p1m_caption, p2p_caption, p2m_caption;
    /**
     * These are static, so every instance shares them and they hold the views from the most recent
     * onCreateView. This is what lets the static refresh methods reach them.
     */
    static TextView k0p, k0m, k1p, k1m, k2p, k2m, p0p, p0m, p1p, p1m, p2p, p2m;

    static String sKminus1, sKminus2, sKminus3, sKplus1, sKplus2, sKplus3, sPminus1, sPminus2, sPminus3, sPplus1, sPplus2, sPplus3;

    // переменные для таблицы регистров
    static ArrayList<HashMap<String, Object>> project_array;
    byte[] bMessage, id;
    ListView lvRec;

    /**
     * Статический метод, для получения ArrayList из ассоциативного массива.
     * После подготовки самого массива.
     * @return список с типом данных, id и id группы каждого элемента группы
     */
    static ArrayList<HashMap<String, Object>> getAdapterArray(int group_id) {
        // As a side effect, the project array fetched from MainActivity is also kept in the static
        // project_array.
        project_array  = MainActivity.getProjectArray();
        MBGroup mbGroup = Helper.getGroup(project_array, group_id);
        // создаем массив для данных адаптера, в нем хранятся ассоциативные массивы
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        // при неизвестном типе остается id предыдущего элемента
        int data_id = 0;
        // получаем содержимое из объекта
        ArrayList<HashMap<String, Object>> content = mbGroup.getGroupContent();
        // Each content entry yields exactly one output entry, in the same order, so the result has
        // as many entries as the group content.
        for (int i=0;i<content.size();i++) {
            HashMap<String, Object> hmTmp = content.get(i);
            // Each entry must carry an Integer under "fieldtype". A missing key unboxes null and
            // throws.
            int fieldtype = (Integer)hmTmp.get("fieldtype");
            switch (fieldtype) {
                case Constants.GROUPFIELD:
                    // id группы
                    MBGroup mbGrouptmp = (MBGroup) hmTmp.get("group");
                    data_id = mbGrouptmp.getGroupID();
                    break;
                case Constants.REGISTERFIELD:
                    // id регистра
                    MBRegister mbRegisterTmp = (MBRegister) hmTmp.get("register");
                    data_id = mbRegisterTmp.getRegID();
                    break;
                case Constants.CONTAINERFIELD:
                    // id контейнера
                    MBContainer mbContainerTmp = (MBContainer) hmTmp.get("container");
                    data_id = mbContainerTmp.getID();
                    break;
                // For example, content [register 5, unknown type] yields ids 5 and 5. An unknown
                // first entry yields 0.
                default:
                    break;
            }

            // запишем тип данных и id
            HashMap<String, Object> m;
            // добавляем запись в массив для адаптера
            m = new HashMap<String, Object>();
            // group_id is the method argument and is the same for every entry; a nested group's
            // own id goes into "id", not here.
            m.put("data_type", fieldtype);
            m.put("id", data_id);
            m.put("group_id", group_id);
            data.add(m);
        }

        return data;
    }

    /**
     * Set only in onCreateView; nothing in this class sets it back to false.
     */
    private static boolean isCreated;
    /**
     * Rebuilt on every long tap in showInputDialog.
     */
    AlertDialog.Builder alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        // getArguments() is null for a fragment created without newInstance's setArguments, and
        // this line would then throw.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // Alpha 40 of 255 gives roughly 16 percent opacity, with random red, green and blue
        // values, so the colour differs on each creation.
        Random rnd = new Random();
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256),
                rnd.nextInt(256));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes on the layout's root element are not applied
        // by the inflater.
        View view = inflater.inflate(R.layout.write_koefficients_fragment, null);

        // получим доступ к управлению элементами
        k0p = (TextView) view.findViewById(R.id.k0p);
        // The tag holds the register id, but the listeners below index mIdArrayKoefficients
        // directly rather than reading it back.
        k0p.setTag(mIdArrayKoefficients[0]);
        k0p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                // Single-register read in group 1. Unlike the Read and Write buttons, it checks
                // neither the task state nor the connection.
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[0], 1);
            }
        });
        k0p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                // Returning true consumes the long press, so no ordinary click (and no read) fires
                // after the dialog opens.
                showInputDialog(mIdArrayKoefficients[0], 1);
                return true;
            }
        });

        p0p = (TextView) view.findViewById(R.id.p0p);
        p0p.setTag(mIdArrayKoefficients[1]);
        p0p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[1], 1);
            }
        });
        p0p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[1], 1);
                return true;
            }
        });


        k0m = (TextView) view.findViewById(R.id.k0m);
        k0m.setTag(mIdArrayKoefficients[2]);
        k0m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[2], 1);
            }
        });
        k0m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[2], 1);
                return true;
            }
        });

        p0m = (TextView) view.findViewById(R.id.p0m);
        p0m.setTag(mIdArrayKoefficients[3]);
        p0m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[3], 1);
            }
        });
        p0m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[3], 1);
                return true;
            }
        });


        k1p = (TextView) view.findViewById(R.id.k1p);
        k1p.setTag(mIdArrayKoefficients[4]);
        k1p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[4], 1);
            }
        });
        k1p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[4], 1);
                return true;
            }
        });

        p1p = (TextView) view.findViewById(R.id.p1p);
        p1p.setTag(mIdArrayKoefficients[5]);
        p1p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[5], 1);
            }
        });
        p1p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[5], 1);
                return true;
            }
        });

        k1m = (TextView) view.findViewById(R.id.k1m);
        k1m.setTag(mIdArrayKoefficients[6]);
        k1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[6], 1);
            }
        });
        k1m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[6], 1);
                return true;
            }
        });

        p1m = (TextView) view.findViewById(R.id.p1m);
        p1m.setTag(mIdArrayKoefficients[7]);
        p1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[7], 1);
            }
        });
        p1m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[7], 1);
                return true;
            }
        });

        k2p = (TextView) view.findViewById(R.id.k2p);
        k2p.setTag(mIdArrayKoefficients[8]);
        k2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[8], 1);
            }
        });
        k2p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[8], 1);
                return true;
            }
        });

        k2m = (TextView) view.findViewById(R.id.k2m);
        // k2m uses index 10 and p2p (below) uses index 9. They are bound in a different order than
        // in refresh, but the indices match refresh's mapping.
        k2m.setTag(mIdArrayKoefficients[10]);
        k2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[10], 1);
            }
        });
        k2m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[10], 1);
                return true;
            }
        });

        p2p = (TextView) view.findViewById(R.id.p2p);
        p2p.setTag(mIdArrayKoefficients[9]);
        p2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[9], 1);
            }
        });
        p2p.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[9], 1);
                return true;
            }
        });

        p2m = (TextView) view.findViewById(R.id.p2m);
        p2m.setTag(mIdArrayKoefficients[11]);
        p2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// запускаем чтение c помощью сервиса
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[11], 1);
            }
        });
        p2m.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {//показываем диалог редактирования
                showInputDialog(mIdArrayKoefficients[11], 1);
                return true;
            }
        });

        // Bulk read of all coefficients, as opposed to the per-field reads above.
        Button bRead = (Button) view.findViewById(R.id.buttonRead);
         // кнопка "Прочитать данные"
        bRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getTaskState() returns true, the click is dropped without any message.
                if (MainActivity.getTaskState())
                    // ничего не делаем
                    return;
                // проверяем соединение
                if (Nfcv_connection.getState() != 1) {
                    // Any connection state other than 1 counts as no connection. The Toast uses
                    // the static ctx.
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // создаем новый интент
                    Intent task = new Intent(ctx,
                            TaskService.class).putExtra(
                            "param_task",
                            Constants.READ_KOEFFICIENTS_TECH).putExtra(
                            "component_id", 0).putExtra(
                            "group_id", 0);

                    // The bulk task passes 0 for both component_id and group_id, while single
                    // reads pass a register id and group 1.
                    getActivity().startService(task);
                }
            }

        });

        Button bWrite = (Button) view.findViewById(R.id.ButtonWrite);
        // кнопка "Записать данные"
        bWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same guards as the Read button; only the task code differs.
                if (MainActivity.getTaskState())
                    // ничего не делаем
                    return;
                // проверяем соединение
                if (Nfcv_connection.getState() != 1) {
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // создаем новый интент
                    Intent task = new Intent(ctx,
                            TaskService.class).putExtra(
                            "param_task",
                            Constants.WRITE_KOEFFICIENTS_TECH).putExtra(
                            "component_id", 0).putExtra(
                            "group_id", 0);

                    getActivity().startService(task);
                }
            }

        });

        // отрисовываем значения
        // isCreated = true - это важно
        isCreated = true;
        // refresh returns immediately while isCreated is false, so the flag must be set before
        // this call or the fields stay empty.
        refresh();

        return view;
    }

    /**
     * Packs the command, register id and group into the extras TaskService reads. The fragment
     * must be attached, because getActivity() starts the service.
     */
    public void RunTask(int cmd, int reg_id, int group_id) {
        Intent task = new Intent(ctx,
                TaskService.class)
                .putExtra("param_task", cmd)
                .putExtra("component_id", reg_id)
                .putExtra("group_id", group_id);
        getActivity().startService(task);
    }

    /**
     * Функция для редактирования значения регистра
     *
     * @param regID идентификатор регистра
     * @param group_id идентификатор группы
     */
    private void showInputDialog(final int regID, final int group_id) {
        // Kept final so the dialog builder and the EditText both use the same activity.
        final FragmentActivity parent = this.getActivity();
        // сначала с помощью хелпера получим регистр с указанным id
        MBRegister register = Helper.getRegisterByID(regID, group_id);
        // The register is looked up once to fill the dialog; the save handler looks it up again at
        // click time.
        String rName = register.getRegName();
        String rValue = register.getRegValue();
        // Uses the same pattern as refresh, so the dialog opens with the same seven-decimal text
        // the field shows.
        final DecimalFormat df = new DecimalFormat("0.0000000");

        alertDialog = new AlertDialog.Builder(parent);

        // заголовок
        LinearLayout title = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.custom_dialog_title, null);
        alertDialog.setCustomTitle(title);
        // custom_dialog_title must contain a view with this support-library id, or the lookup
        // returns null.
        TextView title_dialog = (TextView) title.findViewById(android.support.coreui.R.id.title);
        title_dialog.setText("Ввод значения");

        // формирование текста
        SpannableString spannable_rName = new SpannableString(rName);
        // A scale of 1f leaves the size unchanged; only the grey colour span has a visible effect.
        spannable_rName.setSpan(new RelativeSizeSpan(1f), 0,
                spannable_rName.length(), 0);
        spannable_rName.setSpan(
                new ForegroundColorSpan(Color.GRAY), 0,
                spannable_rName.length(), 0);
        alertDialog.setMessage(spannable_rName);
        final EditText et = new EditText(parent);// элемент для ввода
        // устанавливаем числовую клавиатуру со знаком и дробной частью
        et.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // rValue must parse as a float here as well, or opening the dialog throws before it is
        // shown.
        et.setText(df.format(Float.parseFloat(rValue)));
        alertDialog.setView(et);
        // The handler does nothing; a click on an AlertDialog button dismisses the dialog anyway.
        alertDialog.setNeutralButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        return;
                    }
                });
        alertDialog.setPositiveButton("Записать",
                new DialogInterface.OnClickListener() {
                    // The register is fetched fresh here, so the save uses the stored state at
                    // click time, not the object from when the dialog opened.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // берем регистр
                        MBRegister reg = Helper.getRegisterByID(regID, group_id);
                        // по id из диалога меняем значение

                        // заменяем запятую на точку, для парсинга интов и флоатов
                        String result = et.getText().toString();
                        // Some locales type a decimal comma, and it is turned into a point so the
                        // later Float.parseFloat in refresh() accepts it.
                        result = Utility.findAndReplace(",", result, ".");
                        // Empty or invalid text is not stored, and the field keeps its value.
                        try {
                            // The parsed value is discarded; this call only validates the text.
                            // For example, "1,5" becomes "1.5", parses, and is kept, while "-"
                            // throws and nothing changes.
                            Float.parseFloat(result);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The edited string is stored as typed (after comma replacement), not
                        // reformatted, e.g. "1.5" stays "1.5" in the register.
                        reg.SetRegValue(result);
                        // записываем изменения
                        Helper.setRegisterByID(reg, group_id);

                        // Redraws all twelve fields from Helper, so the edited one now shows seven
                        // decimals. No TaskService task is started here; only the local register
                        // changes.
                        refresh();

                    }
                });

        // Builds the dialog from the builder and shows it. The fields set above only take effect
        // through this call.
        alertDialog.show();
    }
}
