/*
 * Shows a device's three flow ranges (small, middle and large), each as a 0% and a 100% value, and
 * lets the user read or edit them through a background service. onCreateView looks up the six
 * value fields into static references and wires short taps to a single-register read in
 * TaskService and long taps to an input dialog, then calls refresh. refresh takes the register
 * values from Helper for group 12 and shows each one divided by 100, or the word "ошибка". The
 * dialog writes the scaled value back through Helper and refreshes again. Because the fields and
 * the context are static, the static methods act on whichever view was created last.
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
import android.widget.RelativeLayout;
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
 * The static members let refresh and refresh_diapasons_status be called without an instance of the
 * fragment.
 */
public class WriteDiapasonsScreenFragment extends Fragment {

	/**
	 * Set by newInstance to the passed context, then replaced in onCreate by the application
	 * context; it is used for toasts and service intents.
	 */
	static Context ctx;
	ListView lvRec;
	
	//диапазоны
	static RelativeLayout layout_diapazons;   //0%, 100% самый нижний диапазон
	static RelativeLayout layout_diapazon_midle; //средний диапазон
	static RelativeLayout layout_diapazon_big; //большой диапазон
	
	/**
	 * Layout params of the three range blocks, captured in onCreateView from the inflated layout.
	 */
	static ViewGroup.LayoutParams layout_smal_param;
	static ViewGroup.LayoutParams layout_midle_param;
	static ViewGroup.LayoutParams layout_big_param;
	
	/**
	 * Overwritten by getAdapterArray from MainActivity.getProjectArray on each call.
	 */
	static ArrayList<HashMap<String, Object>> project_array;
	
	/*id регистров; с индекса 12 - регистры диапазонов*/
	static int[] mIdArrayKoefficients = {
		1, 
		2, 		
		3, 		
		4, 
		5, 
		6, 
		7, 
		8, 
		9, 
		10,
		11,
		12,
                
		67,
		68,
		69,
		70,
		71,
                72,
		74, 
		75
		};          
	
	/**
	 * The six value fields are shared statically so that refresh can fill them; they stay null
	 * until onCreateView has run, which is why refresh checks isCreated.
	 */
	static TextView s0, s100; //диапазон s 0% и 100%
	static TextView m0, m100;  //диапазон m 0% и 100%
	static TextView b0, b100; //диапазон b 0% и 100%
            
        /*тут идентификаторы в регистрах где находятся данные для отображения на экране*/
        static int[] mIdArray = {  
		23,//0
		24,//1
		25,
		28,
                29,
                30,
                31,
                67,
                68
		};       
	byte[] id;
        
        AlertDialog.Builder dialogBuilder; //диалог для ввода значения
	
	int backColor; //цвет заднего плана профиля
		
	static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
	int pageNumber;
	
	/**
	 * Public and static, so the page title can be read without creating the fragment.
	 */
	static public String TITLE = "Диапазоны расхода";
	
	byte[] bMessage;

    /**
     * The page index goes into the arguments bundle, where onCreate reads it back; the context is
     * stored in the static field at once, before the fragment is attached.
     */
    public static WriteDiapasonsScreenFragment newInstance(int page, Context context) {
    	WriteDiapasonsScreenFragment pageFragment = new WriteDiapasonsScreenFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
    	ctx = context;
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        
        //random backgroung color
	    Random rnd = new Random();
		// An alpha of 40 out of 255 gives a faint tint, and each RGB component is drawn from 0 to
		// 255, so each new instance gets its own color.
		backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.write_diapasons_fragment, null);
        
        layout_diapazons = (RelativeLayout) view.findViewById(R.id.layout_diapazons); //0% и 100% - маленькие диапазоны
        layout_diapazon_midle = (RelativeLayout) view.findViewById(R.id.layout_diapazon_midle); //средний динапазон
        layout_diapazon_big = (RelativeLayout) view.findViewById(R.id.High_flow_range); ///большой диапазон
        
        layout_smal_param = layout_diapazons.getLayoutParams();
        layout_midle_param = layout_diapazon_midle.getLayoutParams();
        layout_big_param = layout_diapazon_big.getLayoutParams();
        
        s0 = (TextView) view.findViewById(R.id.s0);
        s100 = (TextView) view.findViewById(R.id.s100);
        m0 = (TextView) view.findViewById(R.id.m0);
        m100 = (TextView) view.findViewById(R.id.m100);      
        // Each field's tag holds its register id, but the listeners pass the id from the array
        // directly instead of reading the tag.
        s0.setTag(mIdArrayKoefficients[12]);
		// A short tap only starts a READ_UNSIGNED16 task for this one register in group 12; the
		// field changes only when refresh runs again.
		s0.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[12], 12);
			}
		});
		s100.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[13], 12);
			}
		});
		s100.setTag(mIdArrayKoefficients[13]);
		// A long tap opens the input dialog for the same register, and returning true consumes the
		// event so the short-tap listener does not also fire.
		s100.setOnLongClickListener(new TextView.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArrayKoefficients[13], 12);
				return true;
			}
		});	
                
                
		m0.setTag(mIdArrayKoefficients[14]);
		m0.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[14], 12);
			}
		});
		m0.setOnLongClickListener(new TextView.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArrayKoefficients[14], 12);
				return true;
			}
		});	
                
                
		m100.setTag(mIdArrayKoefficients[15]);
		m100.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[15], 12);

			}
		});
		m100.setOnLongClickListener(new TextView.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArrayKoefficients[15], 12);
				return true;
			}
		});
		
		b0 = (TextView) view.findViewById(R.id.b0);
		b0.setTag(mIdArrayKoefficients[16]);
		b0.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[16], 12);
			}
		});
		b0.setOnLongClickListener(new TextView.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArrayKoefficients[16], 12);
				return true;
			}
		});
                
                
		b100 = (TextView) view.findViewById(R.id.b100);
		b100.setTag(mIdArrayKoefficients[17]);
		b100.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, mIdArrayKoefficients[17], 12);

			}
		});
		
		Button buttonRead = (Button) view.findViewById(R.id.buttonRead); //кнопка получить данные
        buttonRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing starts while MainActivity.getTaskState() returns true, and any
				// Nfcv_connection state other than 1 counts as no connection and only shows a
				// toast.
				if (MainActivity.getTaskState()) return;
				if (Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
					return;
				}
				// Unlike the field taps, this starts READ_DIAPASONS_TECH with component and group
				// ids of 0 rather than a register id and group 12.
				Intent intent = new Intent(ctx, TaskService.class)
				    .putExtra("param_task", Constants.READ_DIAPASONS_TECH)
				    .putExtra("component_id", 0)
				    .putExtra("group_id", 0);	 
				getActivity().startService(intent);					
			}
        });
        
        Button buttonWrite = (Button) view.findViewById(R.id.ButtonWrite); //кнопка записать данные
        buttonWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.getTaskState()) return;
				if (Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
					return;
				}
				// The intent carries only the task code and zero ids; values edited in the dialog
				// reach it only through what was stored via Helper.
				Intent intent = new Intent(ctx, TaskService.class)
				    .putExtra("param_task", Constants.WRITE_DIAPASONS_TECH)
				    .putExtra("component_id", 0)
				    .putExtra("group_id", 0);	 
				getActivity().startService(intent); 	
			}
        });
        
        // Set before refresh so that the first refresh fills the fields that were just found.
        isCreated= true; ///показывает что экран создан
        refresh();
        return view;
    }  
    
    /**
     * Guards refresh against the null static fields before the first onCreateView; it is static
     * and is only ever set to true.
     */
    private static boolean isCreated = false;
    
    /**
     * Выводит во все поля диапазонов состояние: 2 - ошибка, иначе "...".
     */
    public static void refresh_diapasons_status(int status)
    {
    	// This method has no isCreated check and writes straight to the static fields, so it must
    	// only be called after onCreateView has run; status 0 also shows the placeholder.
    	String text = "...";
    	if (status != 0 && status == 2) text = "ошибка";
    	s0.setText(text);
    	s100.setText(text);
    	m0.setText(text);
    	m100.setText(text);
    	b0.setText(text);
    	b100.setText(text);
    }
    
    public static void refresh()
    {
    	if (!isCreated)return;
		// Group 12 is the same group that the taps and the dialog use, so refresh reads the
		// registers they update.
		int comp_id = 12;
    	DecimalFormat numberFormat = new DecimalFormat("0.00");
    	int idCount = mIdArrayKoefficients.length;
    	float value;
		// With 20 ids, idCount - 8 is 12, so the loop walks positions 12 to 19. Positions 12 to 17
		// (registers 67 to 72) map in order to s0, s100, m0, m100, b0 and b100, and the branches
		// below pick the field by position.
		for (int position = idCount - 8; position < idCount; position++)
		{
			int register_id = mIdArrayKoefficients[position]; // получаем id регистра
			MBRegister reg = Helper.getRegisterByID(register_id, comp_id);
			
			if (position == idCount - 8){
				// Registers hold hundredths: a stored "1250" is parsed to 1250.0 and shown as
				// 12.50, with the decimal separator of the default locale.
				value = Float.parseFloat(reg.getRegValue());
				// Only a state of exactly "Success" from Export.getState shows the number; any
				// other state shows "ошибка" in its place.
				if (Export.getState(reg).equals("Success")) s0.setText(numberFormat.format(value / 100.0f));
				else s0.setText("ошибка");
			}
			
			if (position == idCount - 7){
				value = Float.parseFloat(reg.getRegValue());
				if (Export.getState(reg).equals("Success")) s100.setText(numberFormat.format(value / 100.0f));
				else s100.setText("ошибка");
			}
			
			if (position == idCount - 6){
				value = Float.parseFloat(reg.getRegValue());
				if (Export.getState(reg).equals("Success")) m0.setText(numberFormat.format(value / 100.0f));
				else m0.setText("ошибка");
			}
				
			if (position == idCount - 5){
				value = Float.parseFloat(reg.getRegValue());
				if (Export.getState(reg).equals("Success")) m100.setText(numberFormat.format(value / 100.0f));
				else m100.setText("ошибка");
			}
			
			if (position == idCount - 4){
				value = Float.parseFloat(reg.getRegValue());
				if (Export.getState(reg).equals("Success")) b0.setText(numberFormat.format(value / 100.0f));
				else b0.setText("ошибка");		
			}
				
			if (position == idCount - 3){
				value = Float.parseFloat(reg.getRegValue());
				if (Export.getState(reg).equals("Success")) b100.setText(numberFormat.format(value / 100.0f));
				else b100.setText("ошибка");
			}
			}        	
    }
    
    /**
	 * Возвращает массив данных для адаптера на основе массива проекта.
	 * Для каждого поля группы добавляется его тип и id.
	 * 
	 * @param comp_Id - ID компонента в дереве проекта
	 * @return
	 */	
    static ArrayList<HashMap<String, Object>> getAdapterArray(int comp_Id) {
		
		// The project array is reloaded into the static field on each call, and the group whose id
		// is comp_Id is then taken from it.
		project_array = MainActivity.getProjectArray();
		MBGroup group = Helper.getGroup(project_array, comp_Id);
		ArrayList<HashMap<String, Object>> adapterArray = new ArrayList<HashMap<String,Object>>();
		
		// The id starts at 0, so if the first field has an unknown type, its entry gets id 0.
		int id = 0;
		int fieldType;
		
		ArrayList<HashMap<String, Object>> content = group.getGroupContent();
		
		//для всех полей в группе
		for (int i = 0; i < content.size(); i++) {
			HashMap<String, Object> map = content.get(i);
			
			fieldType = (int) map.get("fieldtype");
			
			// при другом типе поля остаётся id предыдущего поля
			switch (fieldType)
			{
			case Constants.REGISTERFIELD:
				id = ((MBRegister) map.get("register")).getRegID();
				break;
			case Constants.CONTAINERFIELD:
				id = ((MBContainer) map.get("container")).getID();
				break;
			case Constants.GROUPFIELD:
				id = ((MBGroup) map.get("group")).getGroupID();
				break;
			default: break;
			}
			
			// One entry is made per group field, in the same order, carrying the field type, the
			// resolved id and the requested comp_Id.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("data_type", fieldType); 
			data.put("id", id);
			data.put("group_id", comp_Id);
			adapterArray.add(data);
		}
		return adapterArray;
	}
    
	/**
	 * Starts TaskService with the task code and the ids as extras; startService returns at once
	 * and the work runs in the service.
	 */
	public void RunTask (int task_id, int register_id, int group_id)
	{
		Intent intent = new Intent(ctx, TaskService.class)
	    .putExtra("param_task", task_id)
	    .putExtra("component_id", register_id)
	    .putExtra("group_id", group_id);	 
		getActivity().startService(intent);
	}
	
	 /**
	  * Builds a dialog titled "Ввод значения" that shows the register name in grey as its message
	  * and prefills the current value, divided by 100, for editing.
	  */
	 private void showInputDialog(final int register_id, final int group_id) {
		 
		 final FragmentActivity activity;
		 activity = getActivity();
		 
		 final MBRegister reg = Helper.getRegisterByID(register_id, group_id);
		 String title = reg.getRegName();
		 String value = reg.getRegValue();
		 final DecimalFormat df = new DecimalFormat("0.00");
		 
		 dialogBuilder = new AlertDialog.Builder(activity);
		 
		 LinearLayout alertView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
	     dialogBuilder.setCustomTitle(alertView);
	     TextView tv = (TextView)alertView.findViewById(android.support.coreui.R.id.title);
	     tv.setText("Ввод значения");
		 SpannableString message = new SpannableString(title);
		 message.setSpan(new RelativeSizeSpan(1.0f), 0, message.length(), 0);
		 message.setSpan(new ForegroundColorSpan(Color.GRAY), 0, message.length(), 0);
		 
		 dialogBuilder.setMessage(message);
		 
		 final EditText et = new EditText(activity);
		 // The number keyboard allows a decimal point but no minus sign, so negative values cannot
		 // be typed.
		 et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		 // The prefill turns "1250" into "12.50", or "12,50" in a locale with a comma, and the
		 // write handler accepts either form.
		 et.setText(df.format(Float.parseFloat(value) / 100.0f));
		 dialogBuilder.setView(et);
		 
		 // The cancel button only closes the dialog; nothing is stored.
		 dialogBuilder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
			 	}
			 });
		 
		 dialogBuilder.setPositiveButton("Записать", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) { 
				 // The register is fetched again at click time instead of reusing the one read
				 // when the dialog was built.
				 MBRegister reg = Helper.getRegisterByID(register_id, group_id);
				 String value = et.getText().toString();
				 // Commas become dots, so input typed with either separator parses.
				 value = Utility.findAndReplace(",", value, ".");
				 // Reverse of the display scaling: "12.5" or "12,5" becomes 1250. Non-numeric or
				 // empty input is not stored, and the field keeps its value.
				 int input;
				 try {
					 input = Math.round(Float.parseFloat(value) * 100.0f);
				 } catch (NumberFormatException e) {
					 return;
				 }
				 // The value is stored as an integer string for the same group, and refresh then
				 // shows it rescaled, so 12.5 is stored as "1250" and shown as 12.50.
				 reg.SetRegValue(Integer.toString(input));
				 Helper.setRegisterByID(reg, group_id);
				 refresh();
			 }
			 });
		 
		 // show creates and displays the dialog in one step.
		 dialogBuilder.show();
	 }
	
}
