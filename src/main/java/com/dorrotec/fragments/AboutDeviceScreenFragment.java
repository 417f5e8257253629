/*
 * Shows a flow meter's name, serial number, diameter, mode, flow-range bounds, calibration
 * coefficients, OTS limits, output settings, checksums and log counts on one page. Each TextView
 * is filled from registers that Helper returns by id and group. Tapping a value starts TaskService
 * with a read task for that register, and the Read-all button starts one READ_ABOUT task;
 * refresh() and the refresh_* methods then redraw from the stored registers, while the
 * refresh_*_status methods put "..." or error text into the same fields. Views, layout params and
 * the context are static, so these methods need no instance but only work after onCreateView has
 * bound the views and set isCreated. prepareKp, hideDiapasons and hideKoefficients choose which
 * output labels, range rows and coefficient blocks show, from register values.
 */
package com.dorrotec.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.MBVersion;
import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.Export;
import com.dorrotec.monitorvzljoter.Helper;
import com.dorrotec.monitorvzljoter.LiteMKind;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.monitorvzljoter.R;
import com.dorrotec.monitorvzljoter.TaskService;
import com.dorrotec.monitorvzljoter.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AboutDeviceScreenFragment extends Fragment {
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    /**
     * Assigned from MainActivity.getProjectArray() on each getAdapterArray call and then searched
     * by group id there.
     */
    static ArrayList<HashMap<String, Object>> project_array;

    public static String TITLE = "О приборе";

    //About Device
    static Context ctx;
    /**
     * All views are static, so whichever instance ran onCreateView last owns them, and every
     * static refresh method writes into that instance's layout.
     */
    static TextView device_version, out1, out2;
    static TextView device_number;
    static TextView device_diametr;
    static TextView k0p, p0p, k0m, p0m, k1p, p1p, k1m, p1m, k2p, p2p, k2m, p2m;
    static TextView s0, s100, m0, m100, b0, b100;
    static TextView ots_low, ots_higt;
    static TextView error, device_mode, device_kp1, device_kp2,
                            device_fcs, device_dcs,
                                device_service, device_options;
    static TextView device_service_label;
    static TextView device_options_label;

    /**
     * Containers for the coefficient blocks of the three ranges; hideKoefficients toggles both
     * their visibility and their height.
     */
    static RelativeLayout layout_kp0, layout_kp1, layout_kp2;
    /**
     * Layout params taken from layout_kp0..2 in onCreateView; hideKoefficients changes their
     * height between WRAP_CONTENT and 0 to collapse or show each block.
     */
    static ViewGroup.LayoutParams layout_kp0_param, layout_kp1_param, layout_kp2_param;

    /**
     * Rows of the small, middle and high range bounds; only their heights are changed, by
     * hideDiapasons through the params below.
     */
    static RelativeLayout layout_diapazons, layout_diapazon_midle, layout_diapazon_big;
    static ViewGroup.LayoutParams layout_smal_param, layout_midle_param, layout_big_param;

    // k/p pairs of the three ranges, range bounds (s, m, b), OTS low/high
    static int[] mIdArrayKoefficients = new int[] {
            1, 2, 3, 4,
            5, 6, 7, 8,
            9, 10, 11, 12,
            67, 68, 69, 70, 71, 72,
            74, 75,
    };

    // serial, diameter, mode, KP1, KP2, FCS, DCS, service log, optional log
    static int[] mIdArray = new int[] {
            23, 24, 25,
            28, 29,
            30, 31, 67, 68
    };

    int pageNumber;
    int backColor;

    /**
     * The page number travels in the arguments Bundle so it survives re-creation, while the
     * context is kept only in the static field.
     */
    public static AboutDeviceScreenFragment newInstance(int page, Context context) {
        AboutDeviceScreenFragment pageFragment = new AboutDeviceScreenFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        ctx = context;
        return pageFragment;
    }

    /**
     * Set in onCreateView just before the first refresh() and never reset in this class, so
     * refresh() becomes a no-op only until the first view exists.
     */
    private static boolean isCreated = false;

    /**
     * Reads the range bounds at indices 12-16 as percentages and chooses which of the small,
     * middle and big range rows get height WRAP_CONTENT and which get 0.
     */
    private static void hideDiapasons() {

        // Only entries 1-4 are compared below; an entry whose register is missing stays 0.0.
        float[] percent = new float[6];

        // Five lookups fill percent[0..4]; a stored value "10000" becomes 10000 / 100f = 100.0,
        // which is what the exact comparisons with 100 expect.
        for(int i = 12; i < 17; i++) {
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 12);
            if(reg != null) percent[i - 12] = Float.parseFloat(reg.getRegValue()) / 100f;
        }

        for(int i = 0; i < 12; i++) {
            Helper.getRegisterByID(mIdArrayKoefficients[i], 1);

            // Tests run in sequence without else, so when several conditions match, the last
            // matching block decides the heights. Entries 1-4 all at 100, for example, show only
            // the small row.
            if(percent[1] == 100 & percent[2] == 100 & percent[3] == 100 & percent[4] == 100)
            {
                layout_smal_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_midle_param.height = 0;
                layout_big_param.height = 0;
            }

            // Entries 1 and 2 below 100 with 3 and 4 at 100: small and middle rows shown, big row
            // collapsed.
            if(percent[1] != 100 & percent[2] != 100 & percent[3] == 100 & percent[4] == 100)
            {
                layout_smal_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_midle_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_big_param.height = 0;
            }

            // Entries 1 and 2 at 0 with 3 and 4 at 100: only the middle row is shown.
            if(percent[1] == 0 & percent[2] == 0 & percent[3] == 100 & percent[4] == 100)
            {
                layout_smal_param.height = 0;
                layout_midle_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_big_param.height = 0;
            }

            // Entries 1 and 2 at 100 with 3 and 4 not at 100: the small row is collapsed, middle
            // and big shown.
            if(percent[1] == 100 & percent[2] == 100 & percent[3] != 100 & percent[4] != 100)
            {
                layout_smal_param.height = 0;
                layout_midle_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_big_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            // All four entries at 0: only the big row is shown.
            if(percent[1] == 0 & percent[2] == 0 & percent[3] == 0 & percent[4] == 0)
            {
                layout_smal_param.height = 0;
                layout_midle_param.height = 0;
                layout_big_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            // None of the four entries at 100: all three rows are shown.
            if(percent[1] != 100 & percent[2] != 100 & percent[3] != 100 & percent[4] != 100)
            {
                layout_smal_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_midle_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_big_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Applies the same percentage cases as hideDiapasons to the three coefficient blocks, setting
     * each block's visibility as well as its height so that a hidden block neither draws nor takes
     * space.
     */
    private static void hideKoefficients() {

        float[] percent = new float[6];

        // A missing register stops the loop, so later entries stay 0.0; if index 14 is absent, for
        // example, percent[2..4] remain 0.
        for(int i = 12; i < 17; i++) {
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 12);
            if(reg != null) percent[i - 12] = Float.parseFloat(reg.getRegValue()) / 100f;
            else break;
        }

        for(int i = 0; i < 12; i++) {
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 1);
            // Without the group 1 coefficient registers the blocks keep their current visibility
            // and heights.
            if(reg == null) break;

            // As in hideDiapasons, the last matching case wins; this one keeps only the first
            // range's coefficients.
            if(percent[1] == 100 & percent[2] == 100 & percent[3] == 100 & percent[4] == 100)
            {
                layout_kp0.setVisibility(RelativeLayout.VISIBLE);
                layout_kp1.setVisibility(RelativeLayout.INVISIBLE);
                layout_kp2.setVisibility(RelativeLayout.INVISIBLE);

                layout_kp0_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp1_param.height = 0;
                layout_kp2_param.height = 0;
            }

            if(percent[1] != 100 & percent[2] != 100 & percent[3] == 100 & percent[4] == 100)
            {
                layout_kp0.setVisibility(RelativeLayout.VISIBLE);
                layout_kp1.setVisibility(RelativeLayout.VISIBLE);
                layout_kp2.setVisibility(RelativeLayout.INVISIBLE);

                layout_kp0_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp1_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp2_param.height = 0;
            }

            // Both lower bounds at 0 and upper bounds at 100: only the middle block is visible.
            if(percent[1] == 0 & percent[2] == 0 & percent[3] == 100 & percent[4] == 100)
            {
                layout_kp0.setVisibility(RelativeLayout.INVISIBLE);
                layout_kp1.setVisibility(RelativeLayout.VISIBLE);
                layout_kp2.setVisibility(RelativeLayout.INVISIBLE);

                layout_kp0_param.height = 0;
                layout_kp1_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp2_param.height = 0;
            }

            if(percent[1] == 100 & percent[2] == 100 & percent[3] != 100 & percent[4] != 100)
            {
                layout_kp0.setVisibility(RelativeLayout.INVISIBLE);
                layout_kp1.setVisibility(RelativeLayout.VISIBLE);
                layout_kp2.setVisibility(RelativeLayout.VISIBLE);

                layout_kp0_param.height = 0;
                layout_kp1_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp2_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            // All four bounds at 0: only the third block is visible.
            if(percent[1] == 0 & percent[2] == 0 & percent[3] == 0 & percent[4] == 0)
            {
                layout_kp0.setVisibility(RelativeLayout.INVISIBLE);
                layout_kp1.setVisibility(RelativeLayout.INVISIBLE);
                layout_kp2.setVisibility(RelativeLayout.VISIBLE);

                layout_kp0_param.height = 0;
                layout_kp1_param.height = 0;
                layout_kp2_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            if(percent[1] != 100 & percent[2] != 100 & percent[3] != 100 & percent[4] != 100)
            {
                layout_kp0.setVisibility(RelativeLayout.VISIBLE);
                layout_kp1.setVisibility(RelativeLayout.VISIBLE);
                layout_kp2.setVisibility(RelativeLayout.VISIBLE);

                layout_kp0_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp1_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layout_kp2_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Status 2 puts the error string into all six range-bound fields, and any other status puts
     * "..."; the rows are then re-hidden from whatever bounds are stored.
     */
    public static void refresh_diapasons_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        s0.setText(stat);
        s100.setText(stat);
        m0.setText(stat);
        m100.setText(stat);
        b0.setText(stat);
        b100.setText(stat);

        // Re-applies the row heights so that showing the placeholder doesn't reveal rows hidden by
        // the last data.
        hideDiapasons();
    }

    /**
     * Writes each range bound as the stored value divided by 100 with two decimals, e.g. "2550"
     * becomes "25.50", or the error string when the register's state isn't "Success".
     */
    public static void refresh_diapasons()
    {
        DecimalFormat df = new DecimalFormat("0.00");

        // Row heights are set before the loop, so they follow the stored bounds even when the loop
        // stops early at a missing register.
        hideDiapasons();

        // Indices 12-17 map in order to s0, s100, m0, m100, b0 and b100; the loop stops at the
        // first register group 12 doesn't have.
        for(int i = 12; i < mIdArrayKoefficients.length; i++)
        {
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 12);
            if(reg == null) break;

            if(i == 12){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) s0.setText(df.format(data / 100f));
                else s0.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 13){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) s100.setText(df.format(data / 100f));
                else s100.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 14){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) m0.setText(df.format(data / 100f));
                else m0.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 15){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) m100.setText(df.format(data / 100f));
                else m100.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 16){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) b0.setText(df.format(data / 100f));
                else b0.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 17){
                float data = Float.parseFloat(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) b100.setText(df.format(data / 100f));
                else b100.setText(ctx.getString(R.string.app_Error));
            }
        }
    }

    /**
     * Status 2 shows the error string in all twelve coefficient fields and other statuses show
     * "..."; block visibility is then recomputed from the range bounds.
     */
    public static void refresh_koefficients_status(int status){

        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        k0p.setText(stat);
        p0p.setText(stat);
        k0m.setText(stat);
        p0m.setText(stat);
        k1p.setText(stat);
        p1p.setText(stat);
        k1m.setText(stat);
        p1m.setText(stat);
        k2p.setText(stat);
        p2p.setText(stat);
        k2m.setText(stat);
        p2m.setText(stat);

        hideKoefficients();
    }

    /**
     * Shows each of the twelve coefficients with seven decimals after re-applying block
     * visibility; each field is re-enabled and set to white text whether it shows a value or the
     * error string.
     */
    public static void refresh_koefficients()
    {
        hideKoefficients();

        DecimalFormat df;

        // Index order pairs k and p values per range: 0-3 are k0p, p0p, k0m, p0m, 4-7 the same for
        // range 1, and 8-11 for range 2.
        for(int i = 0; i < 12; i++)
        {
            // Seven fixed decimals, so a stored 1.5 is shown as "1.5000000".
            df = new DecimalFormat("0.0000000");
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 1);
            // As in hideKoefficients, fields stay as they are while group 1 isn't loaded.
            if (reg == null) break;
            float data = Float.parseFloat(reg.getRegValue());
            if (i == 0) {
                k0p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k0p.setText(df.format(data));
                else k0p.setText(ctx.getString(R.string.app_Error));
                k0p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 1) {
                p0p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p0p.setText(df.format(data));
                else p0p.setText(ctx.getString(R.string.app_Error));
                p0p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 2) {
                k0m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k0m.setText(df.format(data));
                else k0m.setText(ctx.getString(R.string.app_Error));
                k0m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 3) {
                p0m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p0m.setText(df.format(data));
                else p0m.setText(ctx.getString(R.string.app_Error));
                p0m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 4) {
                k1p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k1p.setText(df.format(data));
                else k1p.setText(ctx.getString(R.string.app_Error));
                k1p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 5) {
                p1p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p1p.setText(df.format(data));
                else p1p.setText(ctx.getString(R.string.app_Error));
                p1p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 6) {
                k1m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k1m.setText(df.format(data));
                else k1m.setText(ctx.getString(R.string.app_Error));
                k1m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 7) {
                p1m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p1m.setText(df.format(data));
                else p1m.setText(ctx.getString(R.string.app_Error));
                p1m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 8) {
                k2p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k2p.setText(df.format(data));
                else k2p.setText(ctx.getString(R.string.app_Error));
                k2p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 9) {
                p2p.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p2p.setText(df.format(data));
                else p2p.setText(ctx.getString(R.string.app_Error));
                p2p.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 10) {
                k2m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) k2m.setText(df.format(data));
                else k2m.setText(ctx.getString(R.string.app_Error));
                k2m.setTextColor(Color.parseColor("#ffffffff"));
            }
            if (i == 11) {
                p2m.setEnabled(true);
                if (Export.getState(reg).equals("Success")) p2m.setText(df.format(data));
                else p2m.setText(ctx.getString(R.string.app_Error));
                p2m.setTextColor(Color.parseColor("#ffffffff"));
            }
        }
    }

    /**
     * Status 2 shows the error string in both OTS fields; any other status shows "...".
     */
    public static void refresh_ots_status(int status) {

        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        ots_low.setText(stat);
        ots_higt.setText(stat);
    }

    /**
     * Reads both OTS values from group 4 as integers and shows them in tenths with one decimal,
     * e.g. "235" becomes "23.5".
     */
    public static void refresh_ots()
    {
        DecimalFormat df = new DecimalFormat("0.0");

        for(int i = 18; i < 20; i++)
        {
            MBRegister reg = Helper.getRegisterByID(mIdArrayKoefficients[i], 4);

            if(i == 18){
                float data = Integer.parseInt(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) ots_low.setText(df.format(data / 10f));
                else ots_low.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 19){
                float data = Integer.parseInt(reg.getRegValue());
                if (Export.getState(reg).equals("Success")) ots_higt.setText(df.format(data / 10f));
                else ots_higt.setText(ctx.getString(R.string.app_Error));
            }
        }
    }
    /**
     * Status 2 shows the error string in both output fields; other statuses show "...". Labels and
     * text sizes are left unchanged.
     */
    public static void refresh_kp_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        device_kp1.setText(stat);
        device_kp2.setText(stat);
    }

    /**
     * Builds the label and value of output i (0 or 1) from two group 14 registers: the low two
     * bits of the first choose off, logic, pulse or frequency mode, and the second is consulted
     * for the logic setting and for the final success check.
     */
    private static void prepareKp(int i)
    {
        DecimalFormat df = new DecimalFormat("0.0000");

        MBRegister reg = null;
        MBRegister reg1 = null;
        MBRegister reg2 = null;
        int code;
        String msg = ctx.getString(R.string.app_Off);
        int mode;

        int reg1id = 0;
        int reg2id = 0;

        // Output 0 uses registers 76 and 77, output 1 uses 78 and 79; any other i leaves both ids
        // at 0.
        switch (i){
            case 0:
                reg1id = 76;
                reg2id = 77;
                break;
            case 1:
                reg1id = 78;
                reg2id = 79;
                break;
        }

        reg1 = Helper.getRegisterByID(reg1id, 14);
        reg2 = Helper.getRegisterByID(reg2id, 14);

        // Nothing is redrawn until both registers of the output are present.
        if(reg1 == null || reg2 == null) return;

        // the state shown at the end is taken from the last register read for the output value
        reg = reg1;

        // Only bits 0-1 count: a stored 6 gives 6 & 3 = 2, pulse mode, and 7 gives 3, frequency
        // mode.
        mode = Integer.parseInt(reg1.getRegValue()) & 0x03;

        String kind = "";
        switch (mode){
            // Off mode keeps the plain "Out" label and the large 21 text size used for short text.
            case 0:
                msg = ctx.getString(R.string.app_Off);
                switch (i){
                    case 0:
                        out1.setText(ctx.getString(R.string.app_Out1));
                        device_kp1.setTextSize(21.0f);
                        break;
                    case 1:
                        out2.setText(ctx.getString(R.string.app_Out2));
                        device_kp2.setTextSize(21.0f);
                        break;
                }
                break;
            // Logic mode turns the second register's value into a description through
            // Utility.getLogicOutParam and shrinks the text to 12 to fit it.
            case 1:
                reg = Helper.getRegisterByID(reg2id, 14);
                msg = Utility.getLogicOutParam(Integer.parseInt(reg.getRegValue()));
                switch (i){
                    case 0:
                        out1.setText(ctx.getString(R.string.app_out1_logic));
                        device_kp1.setTextSize(12.0f);
                        break;
                    case 1:
                        out2.setText(ctx.getString(R.string.app_out2_logic));
                        device_kp2.setTextSize(12.0f);
                        break;
                }
                break;
            // Pulse and frequency share a branch: the label gets the matching suffix and the value
            // is the KP coefficient of that output.
            case 2:
            case 3:
                if (mode == 2) kind = ctx.getString(R.string.app_out_pulse);
                else kind = ctx.getString(R.string.app_out_freq);

                switch (i){
                    case 0:
                        out1.setText(ctx.getString(R.string.app_Out1) + kind);
                        device_kp1.setTextSize(20.0f);
                        break;
                    case 1:
                        out2.setText(ctx.getString(R.string.app_Out2) + kind);
                        device_kp2.setTextSize(20.0f);
                        break;
                }

                // The KP coefficient comes from mIdArray[3] (id 28) for output 0 and mIdArray[4]
                // (id 29) for output 1, in group 4, shown with four decimals and a
                // pulses-per-liter suffix.
                switch (i){
                    case 0: code = mIdArray[3];
                            reg = Helper.getRegisterByID(code, 4);
                            msg = df.format(Float.parseFloat(reg.getRegValue())) + ctx.getString(R.string.app_pulse_per_liter);
                            break;
                    case 1: code = mIdArray[4];
                            reg = Helper.getRegisterByID(code, 4);
                            msg = df.format(Float.parseFloat(reg.getRegValue())) + ctx.getString(R.string.app_pulse_per_liter);
                            break;
                }
                break;
        }

        // Both states are evaluated (the & doesn't short-circuit); if either isn't "Success", the
        // label falls back to the plain "Out" text and the value to the error string at size 21.
        switch (i){
            case 0:
                if (Export.getState(reg).equals("Success") &  Export.getState(reg2).equals("Success"))
                    device_kp1.setText(msg);
                else {
                    out1.setText(ctx.getString(R.string.app_Out1));
                    device_kp1.setText(ctx.getString(R.string.app_Error));
                    device_kp1.setTextSize(21.0f);
                }
                break;
            case 1:
                if (Export.getState(reg).equals("Success") &  Export.getState(reg2).equals("Success"))
                    device_kp2.setText(msg);
                else {
                    out2.setText(ctx.getString(R.string.app_Out2));
                    device_kp2.setText(ctx.getString(R.string.app_Error));
                    device_kp2.setTextSize(21.0f);
                }
                break;
        }
    }

    /**
     * Redraws output 1 and then output 2; each call returns early on its own when its registers
     * are missing.
     */
    public static void refresh_kp()
    {
        for(int i = 0; i < 2; i++)
        {
            prepareKp(i);
        }
    }

    /**
     * Status 2 shows the error string in both checksum fields; any other status shows "...".
     */
    public static void refresh_check_summ_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        device_fcs.setText(stat);
        device_dcs.setText(stat);
    }

    /**
     * Shows the two checksums from group 4 registers 30 and 31 as "0x" followed by Utility's
     * formatted value, or the error string when a read failed.
     */
    public static void refresh_check_summ()
    {
        for(int i = 5; i < 7; i++)
        {
            Helper.getRegisterByID(mIdArray[i], 4);

            if(i == 5){
                MBRegister reg1 = Helper.getRegisterByID(mIdArray[i], 4);
                if (Export.getState(reg1).equals("Success")) device_fcs.setText("0x" + Utility.getFormatedValue(reg1));
                else device_fcs.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 6){
                MBRegister reg1 = Helper.getRegisterByID(mIdArray[i], 4);
                if (Export.getState(reg1).equals("Success")) device_dcs.setText("0x" + Utility.getFormatedValue(reg1));
                else device_dcs.setText(ctx.getString(R.string.app_Error));
            }
        }
    }

    /**
     * Status 2 shows the error string in both log-count fields; any other status shows "...".
     */
    public static void refresh_number_of_pages_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        device_service.setText(stat);
        device_options.setText(stat);
    }

    /**
     * Shows the two log counts from group 4 registers 67 and 68 as their raw stored text.
     */
    public static void refresh_number_of_pages()
    {
        for(int i = 7; i < 9; i++)
        {
            Helper.getRegisterByID(mIdArray[i], 4);

            if(i == 7){
                MBRegister reg1 = Helper.getRegisterByID(mIdArray[i], 4);
                if (Export.getState(reg1).equals("Success")) device_service.setText(reg1.getRegValue());
                else device_service.setText(ctx.getString(R.string.app_Error));
            }

            if(i == 8){
                MBRegister reg1 = Helper.getRegisterByID(mIdArray[i], 4);
                if (Export.getState(reg1).equals("Success")) device_options.setText(reg1.getRegValue());
                else device_options.setText(ctx.getString(R.string.app_Error));
            }
        }
    }

    /**
     * Status 2 shows the error string in the serial field; any other status shows "...".
     */
    public static void refresh_serial_status(int status) {
        String stat = "...";

        switch (status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }
        device_number.setText(stat);
    }

    /**
     * The serial number is register 23 of group 4 and is shown as stored.
     */
    public static void refresh_serial()
    {
        MBRegister reg = Helper.getRegisterByID(mIdArray[0], 4);
        if (Export.getState(reg).equals("Success")) device_number.setText(reg.getRegValue());
        else device_number.setText(ctx.getString(R.string.app_Error));
    }

    /**
     * Status 2 shows the error string in the diameter field; any other status shows "...".
     */
    public static void refresh_diametr_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        device_diametr.setText(stat);
    }

    /**
     * The diameter is register 24 of group 4 and is shown as stored.
     */
    public static void refresh_diametr()
    {
        MBRegister reg = Helper.getRegisterByID(mIdArray[1], 4);
        if (Export.getState(reg).equals("Success")) device_diametr.setText(reg.getRegValue());
        else device_diametr.setText(ctx.getString(R.string.app_Error));
    }

    /**
     * Status 2 shows the error string in the mode field; any other status shows "...".
     */
    public static void refresh_mode_status(int status){
        String stat = "...";

        switch(status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }
        device_mode.setText(stat);
    }

    /**
     * Maps Utility's formatted text of register 25 to a localized mode name; any text other than
     * the three known ones is shown as the "mode not set" string.
     */
    public static void refresh_mode()
    {
        MBRegister reg = Helper.getRegisterByID(mIdArray[2], 4);
        if (Export.getState(reg).equals("Success"))
        {
            switch (Utility.getFormatedValue(reg)){
                case "РАБОТА":
                    device_mode.setText(ctx.getString(R.string.app_mode_work));
                    break;
                case "СЕРВИС":
                    device_mode.setText(ctx.getString(R.string.app_mode_service));
                    break;
                case "ПОВЕРКА":
                    device_mode.setText(ctx.getString(R.string.app_mode_verification));
                    break;
                default:
                    device_mode.setText(ctx.getString(R.string.app_mode_not_set));
                    break;
            }
        }
        else device_mode.setText(ctx.getString(R.string.app_Error));
    }

    /**
     * Status 2 shows the error string in the device name field; any other status shows "...".
     */
    public static void refresh_version_status(int status) {
        String stat = "...";

        switch (status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                stat = ctx.getString(R.string.app_Error);
                break;
            default:
                break;
        }

        device_version.setText(stat);
    }

    /**
     * Takes the device name from version record 73 in group 0; an absent record, a failed read or
     * a null name each show the error string.
     */
    public static void refresh_version()
    {
        MBVersion ver = Helper.getVersionByID(73, 0);
        if (ver == null || !(Export.getState(ver).equals("Success"))) device_version.setText(ctx.getString(R.string.app_Error));
        else {
            String device_name = ver.getDeviceName();
            if (device_name == null) device_name = ctx.getString(R.string.app_Error);
            device_version.setText(device_name);
        }
    }

    /**
     * Switches the log-count labels by device kind: Base keeps both counts visible, and WithClocks
     * renames the first count to event log entries and removes the second field and its label from
     * the layout with GONE. refresh() doesn't call this, so it has to be called separately.
     */
    public static void refresh_device_kind() {
        LiteMKind lite_kind = Helper.getLiteMKind(73, 0);

        switch (lite_kind) {
            case Base:
                device_service_label.setText(ctx.getString(R.string.app_Service_log_entries));
                device_options_label.setVisibility(View.VISIBLE);
                device_options.setVisibility(View.VISIBLE);
                break;
            case WithClocks:
                device_service_label.setText(ctx.getString(R.string.app_Event_log_entries));
                device_options_label.setVisibility(View.GONE);
                device_options.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Redraws every section from the stored registers; before the first onCreateView the views are
     * still null, hence the isCreated guard.
     */
    public static void refresh(){

        if(!isCreated) return;

        refresh_version();
        refresh_diapasons();
        refresh_koefficients();
        refresh_ots();
        refresh_serial();
        refresh_diametr();
        refresh_mode();
        refresh_kp();
        refresh_check_summ();
        refresh_number_of_pages();
    }

    /**
     * Turns the items of one group from the project array into adapter rows that each carry the
     * item's field type, its id and the group id.
     */
    static ArrayList<HashMap<String, Object>> getAdapterArray(int group_id)
    {
        project_array = MainActivity.getProjectArray();
        MBGroup group = Helper.getGroup(project_array, group_id);

        ArrayList<HashMap<String, Object>> adapterArray = new ArrayList<HashMap<String, Object>>();

        ArrayList<HashMap<String, Object>> items = group.getGroupContent();

        // an item of an unknown type keeps the id of the previous item
        int itemId = 0;
        // Every item yields a row, including items whose type matches none of the three cases.
        for(int i = 0; i <items.size(); i++)
        {

            HashMap<String, Object> hash = items.get(i);

            // 0 - Группа
            // 1 - Регистр
            // 9 - Контейнер

            int fieldType = ((int)hash.get("fieldtype"));
            switch(fieldType)
            {
                // The id comes from the object stored under the key that matches the type:
                // "group", "container" or "register".
                case Constants.GROUPFIELD:
                    MBGroup grp = (MBGroup)hash.get("group");
                    itemId = grp.getGroupID();
                    break;
                case Constants.CONTAINERFIELD:
                    MBContainer container = (MBContainer) hash.get("container");
                    itemId = container.getID();
                    break;
                case Constants.REGISTERFIELD:
                    MBRegister reg = (MBRegister)hash.get("register");
                    itemId = reg.getRegID();
                    break;
            }

        HashMap<String, Object> st = new HashMap<>();
        st.put("data_type", fieldType);
        st.put("id", itemId);
        st.put("group_id", group_id);

        adapterArray.add(st);
        }

        return adapterArray;
    }

    public static  void setError(String err)
    {
        error.setText(err);
    }

    /**
     * Reads the page number from the arguments set by newInstance and picks a random background
     * color with alpha 40 of 255.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);

        Random rnd = new Random();
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256),
                rnd.nextInt(256));
    }

    /**
     * Inflates the layout, binds every static view, tags each field with its register id and
     * attaches a click handler that reads that one register; it ends by marking the page created
     * and filling the fields from the stored data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_device_up, null);

        device_version = (TextView) view.findViewById(R.id.device_name);
        // The device name is read as task code 14 on id 73 of group 0, the same record
        // refresh_version looks up.
        device_version.setTag(73);
        device_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(14, 73, 0);
            }
        });

        device_number = (TextView) view.findViewById(R.id.device_number);
        device_number.setTag(mIdArray[0]);
        device_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group 4 values are read with the width that matches the register: 32 bits for
                // the serial number, 16 for the diameter.
                RunTask(Constants.READ_UNSIGNED32, mIdArray[0], 4);
            }
        });

        device_diametr = (TextView) view.findViewById(R.id.device_diametr);
        device_diametr.setTag(mIdArray[1]);
        device_diametr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArray[1], 4);
            }
        });

        layout_kp0 = (RelativeLayout)view.findViewById(R.id.layout_kp0);
        layout_kp1 = (RelativeLayout)view.findViewById(R.id.layout_kp1);
        layout_kp2 = (RelativeLayout)view.findViewById(R.id.layout_kp2);

        // The params objects are kept so that hideKoefficients and hideDiapasons can change row
        // heights later without looking the views up again.
        layout_kp0_param = layout_kp0.getLayoutParams();
        layout_kp1_param = layout_kp1.getLayoutParams();
        layout_kp2_param = layout_kp2.getLayoutParams();

        layout_diapazons = (RelativeLayout)view.findViewById(R.id.layout_diapazons);
        layout_diapazon_midle = (RelativeLayout)view.findViewById(R.id.layout_diapazon_midle);
        layout_diapazon_big = (RelativeLayout)view.findViewById(R.id.High_flow_range);

        layout_smal_param = layout_diapazons.getLayoutParams();
        layout_midle_param = layout_diapazon_midle.getLayoutParams();
        layout_big_param = layout_diapazon_big.getLayoutParams();


        out1 = (TextView) view.findViewById(R.id.out1);
        out2 = (TextView) view.findViewById(R.id.out2);

        // The twelve coefficients are floats in group 1; each field reads the entry at its own
        // index in mIdArrayKoefficients.
        k0p = (TextView) view.findViewById(R.id.k0p);
        k0p.setTag(mIdArrayKoefficients[0]);
        k0p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[0], 1);
            }
        });

        p0p = (TextView) view.findViewById(R.id.p0p);
        p0p.setTag(mIdArrayKoefficients[1]);
        p0p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[1], 1);
            }
        });

        k0m = (TextView) view.findViewById(R.id.k0m);
        k0m.setTag(mIdArrayKoefficients[2]);
        k0m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[2], 1);
            }
        });

        p0m = (TextView) view.findViewById(R.id.p0m);
        p0m.setTag(mIdArrayKoefficients[3]);
        p0m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[3], 1);
            }
        });

        k1p = (TextView) view.findViewById(R.id.k1p);
        k1p.setTag(mIdArrayKoefficients[4]);
        k1p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[4], 1);
            }
        });

        p1p = (TextView) view.findViewById(R.id.p1p);
        p1p.setTag(mIdArrayKoefficients[5]);
        p1p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[5], 1);
            }
        });

        k1m = (TextView) view.findViewById(R.id.k1m);
        k1m.setTag(mIdArrayKoefficients[6]);
        k1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[6], 1);
            }
        });

        p1m = (TextView) view.findViewById(R.id.p1m);
        p1m.setTag(mIdArrayKoefficients[7]);
        p1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[7], 1);
            }
        });

        k2p = (TextView) view.findViewById(R.id.k2p);
        k2p.setTag(mIdArrayKoefficients[8]);
        k2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[8], 1);
            }
        });

        // k2m is bound to index 10 and p2p to index 9, the same pairing that refresh_koefficients
        // uses.
        k2m = (TextView) view.findViewById(R.id.k2m);
        k2m.setTag(mIdArrayKoefficients[10]);
        k2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[10], 1);
            }
        });

        p2p = (TextView) view.findViewById(R.id.p2p);
        p2p.setTag(mIdArrayKoefficients[9]);
        p2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[9], 1);
            }
        });

        p2m = (TextView) view.findViewById(R.id.p2m);
        p2m.setTag(mIdArrayKoefficients[11]);
        p2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArrayKoefficients[11], 1);
            }
        });

        // The six range bounds are unsigned 16-bit registers in group 12 at indices 12-17.
        s0 = (TextView) view.findViewById(R.id.s0);
        s0.setTag(mIdArrayKoefficients[12]);
        s0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[12], 12);
            }
        });

        s100 = (TextView) view.findViewById(R.id.s100);
        s100.setTag(mIdArrayKoefficients[13]);
        s100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[13], 12);
            }
        });

        m0 = (TextView) view.findViewById(R.id.m0);
        m0.setTag(mIdArrayKoefficients[14]);
        m0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[14], 12);
            }
        });

        m100 = (TextView) view.findViewById(R.id.m100);
        m100.setTag(mIdArrayKoefficients[15]);
        m100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[15], 12);
            }
        });

        b0 = (TextView) view.findViewById(R.id.b0);
        b0.setTag(mIdArrayKoefficients[16]);
        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[16], 12);
            }
        });

        b100 = (TextView) view.findViewById(R.id.b100);
        b100.setTag(mIdArrayKoefficients[17]);
        b100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[17], 12);
            }
        });

        // The OTS values and the mode are unsigned 8-bit registers in group 4.
        ots_low = (TextView) view.findViewById(R.id.ots_low);
        ots_low.setTag(mIdArrayKoefficients[18]);
        ots_low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED8, mIdArrayKoefficients[18], 4);
            }
        });

        ots_higt = (TextView) view.findViewById(R.id.ots_higt);
        ots_higt.setTag(mIdArrayKoefficients[19]);
        ots_higt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED8, mIdArrayKoefficients[19], 4);
            }
        });

        device_mode = (TextView) view.findViewById(R.id.device_mode);
        device_mode.setTag(mIdArray[2]);
        device_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED8, mIdArray[2], 4);
            }
        });

        // The output fields read the KP coefficients 28 and 29 as floats, not the group 14 mode
        // registers that prepareKp checks.
        device_kp1 = (TextView) view.findViewById(R.id.device_kp1);
        device_kp1.setTag(mIdArray[3]);
        device_kp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArray[3], 4);
            }
        });

        device_kp2 = (TextView) view.findViewById(R.id.device_kp2);
        device_kp2.setTag(mIdArray[4]);
        device_kp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_FLOAT, mIdArray[4], 4);
            }
        });

        // Starting at 21 matches the size prepareKp uses for off mode and for errors.
        device_kp1.setTextSize(21.0f);
        device_kp2.setTextSize(21.0f);

        device_fcs = (TextView) view.findViewById(R.id.device_fcs);
        device_fcs.setTag(mIdArray[5]);
        device_fcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArray[5], 4);
            }
        });

        device_dcs = (TextView) view.findViewById(R.id.device_dcs);
        device_dcs.setTag(mIdArray[6]);
        device_dcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArray[6], 4);
            }
        });

        device_service = (TextView) view.findViewById(R.id.device_service);
        device_service.setTag(mIdArray[7]);
        device_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArray[7], 4);
            }
        });

        device_service_label = (TextView) view.findViewById(R.id.device_service_label);

        device_options = (TextView) view.findViewById(R.id.device_options);
        device_options.setTag(mIdArray[8]);
        device_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTask(Constants.READ_UNSIGNED16, mIdArray[8], 4);
            }
        });

        device_options_label = (TextView) view.findViewById(R.id.device_options_label);

        //Кнопка - Прочитать все
        Button btnReadAll = (Button) view.findViewById(R.id.btnReadAll);
        btnReadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // если уже выполняется задание, то ничего не делаем
                if (MainActivity.getTaskState()) return;

                // A read is only started when the NFC connection state is 1; any other state shows
                // a toast and starts nothing.
                if (Nfcv_connection.getState() != 1)
                {
                    Toast.makeText(ctx, ctx.getString(R.string.toast_No_connection), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // One READ_ABOUT task covers the whole page, so component and group ids are
                    // passed as 0.
                    Intent intent = new Intent(ctx, TaskService.class).
                            putExtra("param_task", Constants.READ_ABOUT).
                            putExtra("component_id", 0).
                            putExtra("group_id", 0);
                    getActivity().startService(intent);
                }
            }
        });

        // Must come before refresh(), which returns at once while isCreated is false.
        isCreated = true;
        refresh();
        return view;
    }

    /**
     * Hands a single read to TaskService as task code, register id and group id; getActivity() is
     * used, so it only works while the fragment is attached.
     */
    public void RunTask(int task, int id, int group_id) {
        Intent intent = new Intent(ctx, TaskService.class).
                putExtra("param_task", task).
                putExtra("component_id", id).
                putExtra("group_id", group_id);
        getActivity().startService(intent);
    }
}
