/*
 * Shows two coefficient registers (ids 28 and 29 of group 4) in two text views and starts
 * TaskService jobs to read or write them. Tapping a view reads that one register; a long press
 * opens a dialog that changes the register's stored value; the two buttons start the read or write
 * task for the whole group. The views, the context and the isCreated flag are static, so refresh
 * and refresh_kp_status can run without an instance, but they do nothing until onCreateView has
 * run.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KpScreenFragment extends Fragment {
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static Context ctx;
    /**
     * Register ids by position: index 0 belongs to device_kp1 and index 1 to device_kp2, and
     * refresh relies on this order.
     */
    static int[] mIdArray = {28, 29};
    /**
     * Sent as group_id in every service intent; refresh passes the literal 4 instead, so the two
     * must agree.
     */
    static int group_id = 4;
    /**
     * Static, so the static refresh methods can reach them; each onCreateView replaces them with
     * the views of the newest layout.
     */
    private static TextView device_kp1, device_kp2;
    public static String TITLE = "Запись Кр";
    AlertDialog.Builder dialogBuilder;
    static ArrayList<HashMap<String,Object>>  project_array;
    int pageNumber, backColor;
    private static MBRegister register;
    /**
     * Set true at the end of onCreateView; both refresh methods return early while it is false, so
     * they never touch views that were never assigned.
     */
    private static boolean isCreated;
    public static MBRegister getRegister() {
        return register;
    }

    public static void setRegister(MBRegister register) {
        KpScreenFragment.register = register;
    }

    /**
     * The page number goes into the arguments so it is there again when the system recreates the
     * fragment; the static ctx is replaced in onCreate by the application context.
     */
    public static KpScreenFragment newInstance(int page, Context context) {
        KpScreenFragment f = new KpScreenFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        f.setArguments(args);
        ctx = context;
        return f;
    }

    /**
     * Builds one map per entry of the group's content, with data_type, id and group_id keys. The
     * id comes from the nested group, register or container, chosen by fieldtype. For an unknown
     * fieldtype column_id keeps the previous entry's id, or 0 for the first entry; for example,
     * content [group 5, unknown] gives ids 5 and 5.
     */
    static ArrayList<HashMap<String, Object>> getAdapterArray(int id_group){
        project_array = MainActivity.getProjectArray();
        MBGroup mb_group = Helper.getGroup(project_array, id_group);
        final ArrayList<HashMap<String,Object>> adapter_array = new ArrayList<>();
        int column_id = 0;
        ArrayList<HashMap<String,Object>> group_content = mb_group.getGroupContent();
        for(int i = 0; i < group_content.size(); i ++){
            HashMap<String,Object> arr = group_content.get(i);
            int dt = (Integer)arr.get("fieldtype");
            switch (dt){
                case Constants.GROUPFIELD:
                    MBGroup rgroup = (MBGroup)arr.get("group");
                    column_id = rgroup.getGroupID();
                    break;
                case Constants.REGISTERFIELD:
                    MBRegister mbRegister = (MBRegister)arr.get("register");
                    column_id = mbRegister.getRegID();
                    break;
                case Constants.CONTAINERFIELD:
                    MBContainer container = (MBContainer) arr.get("container");
                    column_id = container.getID();
                    break;
                default:
                    break;
            }
            HashMap<String,Object> ad_arr = new HashMap<>();
            ad_arr.put("data_type", dt);
            ad_arr.put("id", column_id);
            ad_arr.put("group_id", id_group);
            adapter_array.add(ad_arr);
        }
        return adapter_array;
    }
    /**
     * Status 2 shows the error text in both views; any other status shows "...".
     */
    public static void refresh_kp_status(int status){
        if(isCreated == false) return;
        String message = "...";
        switch (status){
            case 2: message = "ошибка"; break;
        }
        device_kp1.setText(message);
        device_kp2.setText(message);
    }
    public static void refresh(){
        if(isCreated == false) return;
        // Both branches below replace this format before use, so values appear with four decimals,
        // e.g. a stored "1.5" shows as "1.5000".
        DecimalFormat df_vz = new DecimalFormat("0.0");
        for(int i = 0; i < mIdArray.length; i++){
            Helper.getRegisterByID(mIdArray[i], 4);
            if(i == 0){
                df_vz = new DecimalFormat("0.0000");
                MBRegister mb_reg = Helper.getRegisterByID(mIdArray[i], 4);
                // Only a "Success" state parses the stored string as a float; any other state
                // shows the error text instead of the old number.
                if(Export.getState(mb_reg).equals("Success")){
                    device_kp1.setText(df_vz.format(Float.parseFloat(mb_reg.getRegValue())));
                } else device_kp1.setText("ошибка");
            }
            if(i == 1){
                df_vz = new DecimalFormat("0.0000");
                MBRegister mb_reg = Helper.getRegisterByID(mIdArray[i], 4);
                if(Export.getState(mb_reg).equals("Success")){
                    device_kp2.setText(df_vz.format(Float.parseFloat(mb_reg.getRegValue())));
                } else device_kp2.setText("ошибка");
            }
        }
    }
    /**
     * Applies a rule such as "value*10" or "value/4" to an integer. A '*' anywhere in the rule
     * splits on "value*" and multiplies by the number after it; a '/' splits on "value/" and
     * divides. For example, ("value*10", 3) gives 30 and ("value/4", 10) gives 2, because integer
     * division truncates. A rule with neither sign returns value_reg unchanged.
     */
    public static int PrepareInt(String str, int value_reg){ // return int value
        Pattern P_PROD = Pattern.compile("\\*{1}");
        Pattern P_DELIMOE = Pattern.compile("/{1}");
        Pattern P_value_prod = Pattern.compile("value\\*");
        Pattern P_value_delimoe = Pattern.compile("value/");
        Matcher M_PROD = P_PROD.matcher(str);
        Matcher M_DELIMOE = P_DELIMOE.matcher(str);
        int result = value_reg;
        if(M_PROD.find()) {
            String[] mss_prod = P_value_prod.split(str);
            result = value_reg * Integer.parseInt(mss_prod[1]);
        }
        // The quotient is taken from value_reg, not from result, so when both signs are present
        // the division replaces the product.
        if(M_DELIMOE.find()) {
            String[] mss_del = P_value_delimoe.split(str);
            result = value_reg / Integer.parseInt(mss_del[1]);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        Random rnd = new Random();
        // A translucent colour: alpha 40 of 255 with random red, green and blue.
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256),
                rnd.nextInt(256));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with an empty MBRegister in the static field that getRegister
        // returns.
        register = new MBRegister();
        View view = inflater.inflate(R.layout.kp_fragment, null);
        device_kp1 = (TextView) view.findViewById(R.id.kp1_wr);
        // The tag carries the register id shown in this view.
        device_kp1.setTag(mIdArray[0]);
        device_kp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap reads just this register as a float; its register id is passed as
                // component_id.
                RunTask(Constants.READ_FLOAT, mIdArray[0], group_id);
            }
        });
        device_kp1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the tap listener does not also fire.
                showInputDialog(mIdArray[0], group_id);
                return true;
            }
        });

        device_kp2 = (TextView) view.findViewById(R.id.kp2_wr);
        device_kp2.setTag(mIdArray[1]);
        device_kp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArray[1], group_id);
            }
        });
        device_kp2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showInputDialog(mIdArray[1], group_id);
                return true;
            }
        });

        Button button_read = (Button) view.findViewById(R.id.buttonRead);
        button_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while MainActivity reports a running task, and refused with a toast
                // unless the connection state is 1. Component id 0 with READ_KP asks for the group
                // as a whole.
                if(MainActivity.getTaskState()) return;
                if(Nfcv_connection.getState() != 1) {
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.READ_KP)
                        .putExtra("component_id", 0)
                        .putExtra("group_id", group_id);
                getActivity().startService(intent);
            }
        });
        Button button_write = (Button) view.findViewById(R.id.ButtonWrite);
        button_write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guards as the read button, but starts WRITE_KP.
                if(MainActivity.getTaskState()) return;
                if(Nfcv_connection.getState() != 1) {
                    Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ctx, TaskService.class)
                        .putExtra("param_task", Constants.WRITE_KP)
                        .putExtra("component_id", 0)
                        .putExtra("group_id", group_id);
                getActivity().startService(intent);
            }
        });
        // Must be set before refresh, or refresh would return early and the new views would stay
        // blank.
        isCreated = true;
        refresh();
        return view;
    }

    /**
     * Builds the same intent as the buttons but without their running-task and connection checks.
     */
    public void RunTask(int task, int id, int group_id){
        Intent intent = new Intent(ctx, TaskService.class)
                .putExtra("param_task", task)
                .putExtra("component_id", id)
                .putExtra("group_id", group_id);
        getActivity().startService(intent);
    }

    private void showInputDialog(final int register_id, final int group_id) {
        FragmentActivity activity = getActivity();
        // The register's current value fills the input field, and its name becomes the dialog
        // message.
        final MBRegister reg = Helper.getRegisterByID(register_id, group_id);
        String publicName = reg.getRegName();
        String regValue = reg.getRegValue();
        dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout custom_title = (LinearLayout) inflater
                .inflate(R.layout.custom_dialog_title, null);
        dialogBuilder.setCustomTitle(custom_title);
        TextView title_dialog = (TextView) custom_title
                .findViewById(android.support.coreui.R.id.title);
        title_dialog.setText("Ввод значения");
        SpannableString s = new SpannableString(publicName);
        // A relative size of 1.0 keeps the text at normal size; only the grey colour span changes
        // how it looks.
        s.setSpan(new RelativeSizeSpan(1.0f), 0, s.length(),
                0);
        ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.GRAY);
        s.setSpan(fcsGray, 0, s.length(),
                0);

        dialogBuilder.setMessage(s);
        final EditText inputText = new EditText(activity);
        // Digits with a decimal separator, as the coefficients are fractional.
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputText.setText(regValue);
        dialogBuilder.setView(inputText);
        // The empty listener only closes the dialog and leaves the register untouched.
        dialogBuilder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        dialogBuilder.setPositiveButton("Записать",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The register is looked up again when the button is pressed instead of
                        // reusing the instance read when the dialog opened.
                        MBRegister reg = Helper.getRegisterByID(register_id, group_id);
                        // A decimal comma becomes a point; text that is not a number is not
                        // stored and the field keeps its value.
                        String value = Utility.findAndReplace(",", inputText.getText().toString(), ".");
                        try {
                            Float.parseFloat(value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The checked text is stored as a string and written back through Helper.
                        // No service task starts here, and refresh then redraws both views from
                        // the stored values.
                        reg.SetRegValue(value);
                        Helper.setRegisterByID(reg, group_id);
                        refresh();
                    }
                });
        dialogBuilder.show();
    }
}
