/*
 * Shows a device's current readings on one pager page: a rate in two units, two volumes and their
 * difference, an hour count, two info values and a status bit field as rows that appear and
 * disappear. The static refresh methods look up cached register and container objects through
 * Helper, using the ids in index_array within group_id, and write the results into static views
 * captured in onCreateView. The *_status(tag) methods put "..." or an error text in the same
 * views. Tapping a value, or the read-all button, starts TaskService with a read task. refresh()
 * does nothing until a view has been created, and it must run refresh_vp before refresh_vm because
 * the difference uses both cached volumes.
 */
package com.dorrotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic fragment for measures screen
 */

public class MeasuresScreenFragment extends Fragment {

    /**
     * Static so the static refresh methods can reach them without an instance; onCreateView
     * assigns them, and each later call replaces them with the newest views.
     */
    private static TextView q_m3;
    private static TextView q_l;
    private static TextView Vs;
    private static TextView Vp;
    private static TextView Vm;
    private static TextView time;
    private static TextView info_f1;
    private static TextView info_f2;
    private static TextView stat;
    /**
     * Layout params of the status rows, kept so refresh_ns and refresh_ns_status can hide a row
     * with height 0 or show it with WRAP_CONTENT.
     */
    static ViewGroup.LayoutParams layout_ss0_param;
    static ViewGroup.LayoutParams layout_ss1_param;
    static ViewGroup.LayoutParams layout_ss2_param;
    static ViewGroup.LayoutParams layout_ss3_param;
    static ViewGroup.LayoutParams layout_ss4_param;
    static ViewGroup.LayoutParams layout_ss5_param;
    static ViewGroup.LayoutParams layout_ss6_param;
    static ViewGroup.LayoutParams layout_ss7_param;
    static ViewGroup.LayoutParams layout_ss8_param;
    static ViewGroup.LayoutParams layout_ss9_param;
    static ViewGroup.LayoutParams layout_ss10_param;
    static ViewGroup.LayoutParams layout_ss11_param;
    static ViewGroup.LayoutParams layout_ss13_param;
    static ViewGroup.LayoutParams layout_sst_param;

    static boolean flags[] = new boolean[9];
    /**
     * Component ids read by position: 0 feeds q_m3 and q_l, 1 feeds Vp, 2 feeds Vm, 3 feeds time,
     * 4 and 5 feed info_f1 and info_f2, and 6 feeds the status bit rows, all within group
     * group_id.
     */
    static int index_array[] = {15,17,20,25,26,27,42};
    static int group_id = 2;
    /**
     * Last values read from the two volume containers, kept so refresh_v can subtract them after
     * both refreshes have run.
     */
    private static double vp = 0;
    private static double vm = 0;
    /**
     * Becomes true only at the end of onCreateView; before that the static views are null, so
     * refresh() must not touch them.
     */
    private static boolean isCreated = false;

    final static String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static public String TITLE = "Текущие измерения";
    int pageNumber;
    int backColor;
    RelativeLayout sst,ss0,ss1,ss2,ss3,ss4,ss5,ss6,ss7,ss8,ss9,ss10,ss11,ss13;
    static ArrayList<HashMap<String, Object>> project_array;
    /**
     * Inflated root of the page; refresh_ns searches it for the row images on each call.
     */
    static View page;
    ListView lvRec;
    byte[] id;
    AlertDialog.Builder dialogBuilder;
    /**
     * Shared context for strings, toasts and service intents; newInstance sets it and onCreate
     * replaces it with the application context.
     */
    static Context ctx;
    byte[] bMessage;
    static String sMessage;


    /**
     * The page number goes into the arguments bundle so onCreate can read it back; the context is
     * not put in the bundle but kept in the static ctx.
     */
    public static MeasuresScreenFragment newInstance(int page, Context context) {
        MeasuresScreenFragment fragment = new MeasuresScreenFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        fragment.setArguments(args);
        ctx = context;
        return fragment;
    }

    /**
     * Tags 0 and 1 show the "..." placeholder, tag 2 shows the error string, and any other tag
     * leaves the "..." default; both rate views get the same text.
     */
    public static void refresh_q_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }
        q_m3.setText(text);
        q_l.setText(text);
    }

    /**
     * The cached value is parsed as a float before the state check, so the stored string must be
     * numeric even when the last read did not succeed.
     */
    public static void refresh_q()
    {
        String text = "0";
        DecimalFormat format = new DecimalFormat("0.000");

        MBRegister reg = Helper.getRegisterByID(index_array[0],group_id);
        float q = Float.parseFloat(reg.getRegValue());

        if( Export.getState(reg).equals("Success") ) {
            // The second view gets the raw value and the first gets it times 60 / 1000; for
            // example q = 2.5 shows "2.500" and "0.150", since the pattern "0.000" keeps three
            // decimals.
            float m3 = q * 60 / 1000;

            text = format.format(m3);
            q_m3.setText(text);

            text = format.format(q);
            q_l.setText(text);
        }
        else
        {
            q_m3.setText(ctx.getString(R.string.app_Error));
            q_l.setText(ctx.getString(R.string.app_Error));
        }
    }

    /**
     * Clears Vs as well as Vp, because the shown difference depends on the Vp value.
     */
    public static void refresh_vp_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }

        Vs.setText(text);
        Vp.setText(text);
    }

    /**
     * vp is updated before the state check, so a failed read still replaces the cached value; Vs
     * is left alone here and is recomputed only from refresh_vm.
     */
    public static void refresh_vp()
    {
        DecimalFormat format = new DecimalFormat("0.000");


        MBContainer container = Helper.getContainerByID( index_array[1],group_id);
        vp = container.getValue();

        if( Export.getState(container).equals("Success") ) {
            String text = format.format(container.getValue());
            Vp.setText(text);
        } else {
            Vp.setText(ctx.getString(R.string.app_Error));
        }
    }

    /**
     * Only Vm is changed here; Vs follows through refresh_vm and refresh_v.
     */
    public static void refresh_vm_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }

        Vm.setText(text);
    }

    /**
     * After Vm is shown, refresh_v recomputes the difference with the vp cached by the most recent
     * refresh_vp, so refresh_vp has to run first to get a current result.
     */
    public static void refresh_vm()
    {
        DecimalFormat format = new DecimalFormat("0.000");

        MBContainer container = Helper.getContainerByID(index_array[2],group_id);
        vm = container.getValue();

        if( Export.getState(container).equals("Success") ) {
            String text = format.format(container.getValue());
            Vm.setText(text);
            refresh_v(true);
        } else {
            Vm.setText(ctx.getString(R.string.app_Error));
            refresh_v(false);
        }
    }

    /**
     * Shows vp - vm with three decimals, for example 12.5 - 2.25 gives "10.250"; status reflects
     * only the Vm read, since the state of the Vp read is not checked here.
     */
    public static void refresh_v(boolean status)
    {
        String text;
        DecimalFormat format = new DecimalFormat("0.000");
        if( status )
        {
            text = format.format( vp - vm );
            Vs.setText(text);
        }
        else
        {
            Vs.setText(ctx.getString(R.string.app_Error));
        }
    }

    /**
     * The hour view is updated here, even though the name refers to vs.
     */
    public static void refresh_vs_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }

        time.setText(text);
    }

    /**
     * Shows the hour count held in the register at position 3, or the error string when the last
     * read did not succeed.
     */
    public static void refresh_vs()
    {
        String text;
        MBRegister reg = Helper.getRegisterByID(index_array[3],group_id);

        if( Export.getState(reg).equals("Success") ) {
            // register holds seconds, shown as hours
            int seconds = Integer.parseInt(reg.getRegValue());
            // Integer division drops the remainder: 7199 seconds shows "1" and 7200 shows "2".
            text = Integer.toString(seconds / 3600);
            time.setText(text);
        }
        else
        {
            text = ctx.getString(R.string.app_Error);
            time.setText(text);
        }

    }

    /**
     * Both info views get the same placeholder or error text.
     */
    public static void refresh_f_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }

        info_f1.setText(text);
        info_f2.setText(text);
    }

    /**
     * The loop visits positions 4 and 5 only, and each branch handles one of them; the register's
     * value string is shown as stored, with no formatting.
     */
    public static void refresh_f()
    {
        for( int i=4; i<6; i++ ) {
            if (i == 4) {
                MBRegister reg = Helper.getRegisterByID(index_array[i], group_id);

                if( Export.getState(reg).equals("Success") ) {
                    info_f1.setText(reg.getRegValue());
                }
                else
                {
                    info_f1.setText(ctx.getString(R.string.app_Error));
                }
            }

            if (i == 5) {
                MBRegister reg = Helper.getRegisterByID(index_array[i], group_id);

                if( Export.getState(reg).equals("Success") ) {
                    info_f2.setText(reg.getRegValue());
                }
                else
                {
                    info_f2.setText(ctx.getString(R.string.app_Error));
                }
            }

        }
    }

    /**
     * Shows the summary row with the placeholder or error text and collapses each of the thirteen
     * bit rows, so only the summary is visible while a read is pending or has failed.
     */
    public static void refresh_ns_status( int tag )
    {
        String text = "...";

        switch (tag)
        {
            case 0 :
            case 1 :
            {
                text = "...";
                break;
            }
            case 2 :
            {
                text = ctx.getString(R.string.app_Error);
                break;
            }
        }

        layout_sst_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        stat.setText(text);

        layout_ss0_param.height = 0;
        layout_ss1_param.height = 0;
        layout_ss2_param.height = 0;
        layout_ss3_param.height = 0;
        layout_ss4_param.height = 0;
        layout_ss5_param.height = 0;
        layout_ss6_param.height = 0;
        layout_ss7_param.height = 0;
        layout_ss8_param.height = 0;
        layout_ss9_param.height = 0;
        layout_ss10_param.height = 0;
        layout_ss11_param.height = 0;
        layout_ss13_param.height = 0;
    }

    /**
     * Turns the status register into per-bit rows: the value becomes a binary string, is reversed
     * so that character i is bit i, and is padded to 16 characters. A set bit shows a red image
     * and expands its row; a clear bit shows gray and collapses it. The summary row is shown only
     * when the value is 0 or the read failed.
     */
    public static void refresh_ns()
    {
        ImageView image = null;
        ViewGroup.LayoutParams param = null;
        MBRegister reg = Helper.getRegisterByID(index_array[6],group_id);
        byte[] status = null;

        // The text set here is replaced below, because the summary branch also handles the failed
        // case and sets its own error text.
        if( !Export.getState(reg).equals("Success") ) {
            stat.setText(ctx.getString(R.string.app_Error));
        }

        // The stored value must parse as an int even after a failed read, because parsing happens
        // regardless of the state.
        int int_value = Integer.parseInt(reg.getRegValue());
        String sint = Integer.toBinaryString(int_value);

        // bit 0 first
        StringBuffer sb = new StringBuffer(sint);
        // Example: 6 is "110" in binary and reverses to "011", so bit 0 is '0' and bits 1 and 2
        // are '1'.
        String s = sb.reverse().toString();

        // Only a raw value of 0 reverses to exactly "0". In that case, or when the read failed, the
        // summary row is shown; for 0 all per-bit rows end up hidden below.
        if( s.equals("0") || !Export.getState(reg).equals("Success") )
        {
            layout_sst_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if( Export.getState(reg).equals("Success") ) {
                stat.setText(ctx.getString(R.string.app_no_errors));
            }
            else
            {
                stat.setText(ctx.getString(R.string.app_Error_s));
            }
        }
        else
        {
            stat.setText("");
            layout_sst_param.height = 0;
        }

        // Pads with '0' characters up to 16, for example "011" gets 13 more; a negative value
        // already has 32 digits, and only the first 16 are looked at.
        int len = s.length();
        if( len < 16)
        {
            for ( int i=0; i<16-len; i++) {
                s += "0";
            }
        }

        // The characters become bytes so each position can be compared with 0x31, the code of the
        // digit '1'.
        status = s.getBytes();

        // Bits 0 to 11 and bit 13 each have an image and a row; bit 12 is skipped.
        for( int i=0; i<16; i++) {
            switch (i) {
                case 0:
                    image = (ImageView) page.findViewById(R.id.sem0);
                    param = layout_ss0_param;
                    break;
                case 1:
                    image = (ImageView) page.findViewById(R.id.sem1);
                    param = layout_ss1_param;
                    break;
                case 2:
                    image = (ImageView) page.findViewById(R.id.sem2);
                    param = layout_ss2_param;
                    break;
                case 3:
                    image = (ImageView) page.findViewById(R.id.sem3);
                    param = layout_ss3_param;
                    break;
                case 4:
                    image = (ImageView) page.findViewById(R.id.sem4);
                    param = layout_ss4_param;
                    break;
                case 5:
                    image = (ImageView) page.findViewById(R.id.sem5);
                    param = layout_ss5_param;
                    break;
                case 6:
                    image = (ImageView) page.findViewById(R.id.sem6);
                    param = layout_ss6_param;
                    break;
                case 7:
                    image = (ImageView) page.findViewById(R.id.sem7);
                    param = layout_ss7_param;
                    break;
                case 8:
                    image = (ImageView) page.findViewById(R.id.sem8);
                    param = layout_ss8_param;
                    break;
                case 9:
                    image = (ImageView) page.findViewById(R.id.sem9);
                    param = layout_ss9_param;
                    if (Helper.getLiteMKind( 0x49,0 ) == LiteMKind.Base)
                        param.height = 0;
                    break;
                case 10:
                    image = (ImageView) page.findViewById(R.id.sem10);
                    param = layout_ss10_param;
                    break;
                case 11:
                    image = (ImageView) page.findViewById(R.id.sem11);
                    param = layout_ss11_param;
                    break;
                case 12:
                    // bit 12 has no row
                    continue;
                case 13:
                    image = (ImageView) page.findViewById(R.id.sem13);
                    param = layout_ss13_param;
                    break;
                // Bits 14 and 15 set both to null, so the check below returns and ends the method
                // once bit 14 is reached.
                case 14:
                case 15:
                    image = null;
                    param = null;
                    break;
                default:
                    break;
            }

            // Leaves the method, not just this bit, so any rows after the one that triggers this
            // are left unchanged.
            if( ( image == null ) || ( param == null) ) {
                return;
            }

            if (i < status.length) {
                // A '1' at this position means the bit is set, so its row is shown with a red
                // marker.
                if (status[i] == 0x31) {
                    image.setImageResource(R.drawable.state_red);
                    if (param != null) {
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    image.setImageResource(R.drawable.state_gray);
                    if (param != null) {
                        param.height = 0;
                    }
                }
            } else {
                image.setImageResource(R.drawable.state_gray);
                if (param != null) {
                    param.height = 0;
                }
            }

        }

    }

    /**
     * Runs each section once from the cached values. The order matters: refresh_vp must come
     * before refresh_vm so the difference uses the current vp.
     */
    public static void refresh()
    {
        if(!isCreated) return;

        refresh_vs();
        refresh_q();
        refresh_vp();
        refresh_vm();
        refresh_f();
        refresh_ns();
    }

    /**
     * Builds one map per element of the group's content, holding its field type, its own id and
     * the group id. The id comes from the register, container or subgroup object according to the
     * field type. A field type that matches no case reuses the id of the previous element, or 0
     * for the first.
     */
    static ArrayList<HashMap<String, Object>> getAdapterArray( int group_id ){

        project_array = MainActivity.getProjectArray();
        MBGroup group = Helper.getGroup( project_array, group_id );

        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int id = 0;

        ArrayList<HashMap<String, Object>> gc = group.getGroupContent();

        for( int i=0; i<gc.size(); i++ ) {
            HashMap<String, Object> elem = gc.get(i);
            int data_type = (int) elem.get("fieldtype");
            switch (data_type) {
                case Constants.REGISTERFIELD:
                    MBRegister reg = (MBRegister)elem.get("register");
                    id = reg.getRegID();
                    break;
                case Constants.CONTAINERFIELD:
                    MBContainer cont = (MBContainer)elem.get("container");
                    id = cont.getID();
                    break;
                case Constants.GROUPFIELD:
                    MBGroup group1 = (MBGroup)elem.get("group");
                    id = group1.getGroupID();
                    break;
            }
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put( "data_type", data_type );
            hm.put( "id", id );
            hm.put( "group_id", group_id );
            list.add(hm);
        }

        return list;
    }

    /**
     * Turns a register's stored string into display text according to its data type and format.
     * Types 1, 2, 3 and 19 pass the string through. Type 4 is a float that is scaled and then
     * user-formatted. Types 0 and 18 are integers scaled by PrepareInt. Types 7, 8, 9 and any
     * other type show "0".
     */
    public static String getFormatedValue( MBRegister reg )
    {
        String value = null;
        int type = reg.getDataType();
        int format = reg.getDataFormat();
        switch( type )
        {
            case 0:
            {
                switch (format) {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    default : {
                        int corrected = PrepareInt( reg.getRegReadHandler(), Integer.parseInt(reg.getRegValue()));
                        value = Integer.toString( corrected );
                        break;
                    }
                    case 2 : {
                        // Format 2 shows the value as a binary string through Utility, with 8
                        // passed as the width argument.
                        value = Utility.parceBinary(Integer.parseInt(reg.getRegValue()), 8);
                        break;
                    }
                    case 4 : {
                        // Format 4 uses the numeric value as an index into the register's text
                        // list, so the value must lie within that list's range.
                        value = reg.getString().get(Integer.parseInt(reg.getRegValue()));
                        break;
                    }
                }
                break;
            }
            case 1: {
                value =  reg.getRegValue();
                break;
            }
            case 2: {
                value =  reg.getRegValue();
                break;
            }
            case 3: {
                value =  reg.getRegValue();
                break;
            }
            case 4: {
                // A decimal comma is turned into a point first, so both "1,5" and "1.5" parse as
                // 1.5.
                float v = Float.parseFloat( Utility.findAndReplace(",", reg.getRegValue(), "." ) );
                value =  Utility.ParseUserFormatFloat( reg.getFormat(), Utility.PrepareFloat( reg.getRegReadHandler(), v  ));
                break;
            }
            case 7: {
                value = "0";
                break;
            }
            case 8: {
                value = "0";
                break;
            }
            case 9: {
                value = "0";
                break;
            }
            case 18: {
                int corrected = PrepareInt( reg.getRegReadHandler(), Integer.parseInt(reg.getRegValue()));
                switch( format ) {
                    case 0 :
                    case 2 :
                    case 3 :
                    default : {
                        value = Integer.toString(corrected);
                        break;
                    }
                    case 1 : {
                        // Masking keeps the low 16 bits, so a corrected value of -1 shows as
                        // "ffff" and 65537 shows as "1".
                        value = Integer.toHexString(corrected & 0xFFFF);
                        break;
                    }
                }
                break;
            }
            case 19: {
                value =  reg.getRegValue();
                 break;
            }
            default: {
                value = "0";
                break;
            }
        }
        return value;
    }

    /**
     * Applies a read handler of the form "value*N" or "value/N" to an integer. Example: "value*10"
     * turns 7 into 70, and "value/4" turns 10 into 2 by integer division. The number after
     * "value*" or "value/" must follow directly, because split must leave a second piece. When
     * both signs are present, the division starts again from the original value and the
     * multiplication is lost.
     */
    public static int PrepareInt( String operation, int value ){

        int x = value;
        Pattern pattern_mult = Pattern.compile( "\\*{1}" );
        Pattern pattern_div = Pattern.compile( "/{1}" );
        Pattern pattern_m_v = Pattern.compile( "value\\*" );
        Pattern pattern_d_v = Pattern.compile( "value/" );
        String factor[];

        Matcher matcher_mult = pattern_mult.matcher( operation );
        Matcher matcher_div = pattern_div.matcher( operation );


        if( matcher_mult.find() )
        {
            factor = pattern_m_v.split(operation);
            x *= Integer.parseInt(factor[1]);
        }
        if( matcher_div.find() )
        {
            factor = pattern_d_v.split(operation);
            x = value / Integer.parseInt(factor[1]);
        }

        return x;
    }

    /**
     * Reads the page number back from the arguments set in newInstance and picks a random
     * background color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();


        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        Random rnd = new Random();
        // Alpha 40 out of 255 makes the color mostly transparent; the RGB parts are new random
        // values each time the fragment is created.
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

    }

    /**
     * Inflates the page, captures views and row layout params in the static fields, and attaches
     * the click handlers. It then marks the page as created and fills it at once from the cached
     * values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        page =  inflater.inflate(R.layout.measures_fragment, null);

        sst = (RelativeLayout) page.findViewById(R.id.sst);
        ss0 = (RelativeLayout) page.findViewById(R.id.ss0);
        ss1 = (RelativeLayout) page.findViewById(R.id.ss1);
        ss2 = (RelativeLayout) page.findViewById(R.id.ss2);
        // The row kept as ss3 is looked up by the id High_flow_range.
        ss3 = (RelativeLayout) page.findViewById(R.id.High_flow_range);
        ss4 = (RelativeLayout) page.findViewById(R.id.ss4);
        ss5 = (RelativeLayout) page.findViewById(R.id.ss5);
        ss6 = (RelativeLayout) page.findViewById(R.id.ss6);
        ss7 = (RelativeLayout) page.findViewById(R.id.ss7);
        ss8 = (RelativeLayout) page.findViewById(R.id.ss8);
        ss9 = (RelativeLayout) page.findViewById(R.id.ss9);
        ss10 = (RelativeLayout) page.findViewById(R.id.ss10);
        ss11 = (RelativeLayout) page.findViewById(R.id.ss11);
        ss13 = (RelativeLayout) page.findViewById(R.id.ss13);

        // The params objects are kept rather than copied, so height changes made by the refresh
        // methods apply to these rows' own params.
        layout_sst_param = sst.getLayoutParams();
        layout_ss0_param = ss0.getLayoutParams();
        layout_ss1_param = ss1.getLayoutParams();
        layout_ss2_param = ss2.getLayoutParams();
        layout_ss3_param = ss3.getLayoutParams();
        layout_ss4_param = ss4.getLayoutParams();
        layout_ss5_param = ss5.getLayoutParams();
        layout_ss6_param = ss6.getLayoutParams();
        layout_ss7_param = ss7.getLayoutParams();
        layout_ss8_param = ss8.getLayoutParams();
        layout_ss9_param = ss9.getLayoutParams();
        layout_ss10_param = ss10.getLayoutParams();
        layout_ss11_param = ss11.getLayoutParams();
        layout_ss13_param = ss13.getLayoutParams();

        q_m3 = (TextView) page.findViewById(R.id.q_m3);
        // A tap looks up the register's data type, lets Utility map it to a read task, and starts
        // that task for this one component.
        q_m3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MBRegister register = Helper.getRegisterByID(index_array[0], group_id);
                int data_type = register.getDataType();
                int task = Utility.getReadTask(Constants.REGISTERFIELD,data_type);
                RunTask( task, index_array[0], group_id );
            }
        });

        q_l = (TextView) page.findViewById(R.id.q_l);
        q_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MBRegister register = Helper.getRegisterByID(index_array[0], group_id);
                int data_type = register.getDataType();
                int task = Utility.getReadTask(Constants.REGISTERFIELD,data_type);
                RunTask( task, index_array[0], group_id );
            }
        });

        Vs = (TextView) page.findViewById(R.id.Vs);
        Vp = (TextView) page.findViewById(R.id.v_p);
        Vp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The id at position 1 is looked up as a register, but the read task is chosen
                // with the container field kind.
                MBRegister register = Helper.getRegisterByID(index_array[1], group_id);
                int data_type = register.getDataType();
                int task = Utility.getReadTask(Constants.CONTAINERFIELD,data_type);
                RunTask( task, index_array[1], group_id );
            }
        });

        Vm = (TextView) page.findViewById(R.id.v_m);
        Vm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                MBRegister register = Helper.getRegisterByID(index_array[2], group_id);
                int data_type = register.getDataType();
                int task = Utility.getReadTask(Constants.CONTAINERFIELD,data_type);
                RunTask( task, index_array[2], group_id );
            }
        });

        time = (TextView) page.findViewById(R.id.q_max_m3);
        time.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                MBRegister register = Helper.getRegisterByID(index_array[3], group_id);
                int data_type = register.getDataType();
                int task = Utility.getReadTask(Constants.REGISTERFIELD,data_type);
                RunTask( task, index_array[3], group_id );
            }
        });

        info_f1 = (TextView) page.findViewById(R.id.info_f1);
        // The view's tag stores the component id; the tap handler passes READ_FLOAT directly
        // instead of deriving the task from the data type.
        info_f1.setTag(index_array[4]);
        info_f1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                RunTask( Constants.READ_FLOAT, index_array[4], group_id );
            }
        });

        info_f2 = (TextView) page.findViewById(R.id.info_f2);
        info_f2.setTag(index_array[5]);
        info_f2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                RunTask( Constants.READ_FLOAT, index_array[5], group_id );
            }
        });

        Button button_read_all = (Button) page.findViewById(R.id.button_read_all);
        button_read_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is started while MainActivity.getTaskState() returns true.
                if( MainActivity.getTaskState() )
                    return;

                // Any connection state other than 1 gets a short toast and no task.
                if( Nfcv_connection.getState() != 1 )
                {
                    Toast.makeText( ctx, "Соединение отсутствует", Toast.LENGTH_SHORT ).show();
                    return;
                }


                // READ_MEASURES is sent with component id 0 together with the group id, asking for
                // the whole group rather than one component.
                Intent intent = new Intent( ctx, TaskService.class).
                        putExtra("param_task", Constants.READ_MEASURES).
                        putExtra("component_id",0).
                        putExtra("group_id",group_id);
                getActivity().startService(intent);
            }
        });

        stat = (TextView) page.findViewById(R.id.error_stat);

        // Set before refresh() and after every view and params field is assigned, so the refresh
        // methods find none of them null.
        isCreated = true;
        refresh();

        return page;
    }

    /**
     * Starts TaskService with the task, component id and group id as extras. Unlike the read-all
     * button it checks neither the task state nor the connection, and it needs the fragment to be
     * attached because it calls getActivity().
     */
    public void RunTask( int task, int comp_id, int group_id ){

        Intent intent = new Intent( ctx, TaskService.class).
                putExtra("param_task", task).
                putExtra("component_id",comp_id).
                putExtra("group_id",group_id);
        getActivity().startService(intent);
    }

}
