/*
 * This page shows four Modbus connection parameters and lets the user read, edit and send them:
 * registers 63, 64 and 65 of group 9, and register 66 of group 10. The views, the context, the
 * scratch register and the created flag are static, so other classes can call refresh,
 * refresh_status and writeAll without holding an instance. A tap on a field starts TaskService
 * with a read task for that register. A long press opens a dialog that stores a new value in the
 * register kept by Helper and then redraws. The buttons start service tasks for the whole
 * parameter set. refresh returns early until onCreateView has run, because it writes into the
 * static views.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.ModbusFunctions;
import com.dorrotec.modbus.ModbusObjects;
import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.Export;
import com.dorrotec.monitorvzljoter.Helper;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.monitorvzljoter.R;
import com.dorrotec.monitorvzljoter.TaskService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ConnectionScreenFragment extends Fragment {

	public static String TITLE = "Настройки связи";
	static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

	// Номера регистров
	static int[] mIdArray = { 63, 64, 65 };
	/**
	 * Group of the three registers in mIdArray. Register 66 belongs to group 10, and that group is
	 * written out literally wherever register 66 is used.
	 */
	static int group_id = 9;

	int pageNumber;
	int backColor;
	/**
	 * Shared by all instances. newInstance sets it first and onCreate overwrites it with the
	 * application context. It is used for the Toasts and for the service Intents.
	 */
	static Context ctx;

	AlertDialog.Builder dialogBuilder;

	/**
	 * These point at the views of the most recently inflated layout, and every static update
	 * writes into them.
	 */
	private static TextView address, speed, timeout, delay;
	/**
	 * Scratch register shared by writeAll, showSetSpeedDialog and the accessors. onCreateView
	 * replaces it with an empty MBRegister each time.
	 */
	private static MBRegister register;
        
        static ArrayList<HashMap<String, Object>> project_array;

	/**
	 * Set only in onCreateView. Until then refresh does nothing.
	 */
	private static boolean isCreated; 

	/**
	 * The page number goes into the arguments so that onCreate can read it back when the system
	 * recreates the fragment.
	 */
	public static ConnectionScreenFragment newInstance(int page, Context context) {
		ConnectionScreenFragment pageFragment = new ConnectionScreenFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
		pageFragment.setArguments(arguments);
		ctx = context;
		return pageFragment;
	}

	/**
	 * Builds one SimpleRegister from the text value of each cached register, in mIdArray order,
	 * and sends all three in one write starting at the address of register 63. The device
	 * therefore receives them at start, start+1 and start+2. Short.parseShort throws
	 * NumberFormatException for text that is not a short, such as "40000" or "".
	 */
	public static void writeAll() throws ModbusIOException,
			ModbusSlaveException, ModbusException, IOException {
		Register[] registers = new Register[3];
		for (int i = 0; i < mIdArray.length; i++) {
			SimpleRegister r = new SimpleRegister();
			r.setValue(Short.parseShort(Helper.getRegisterByID(mIdArray[i], group_id)
					.getRegValue()));
			registers[i] = r;
		}
		int start_address = Helper.getRegisterByID(mIdArray[0], group_id).getRegAddress();
		ModbusFunctions.WriteMultipleRegisters(start_address, registers);
		
		// Register 66 of group 10 is written with a separate call, using its own address, type and
		// read handler.
		register = Helper.getRegisterByID(66, 10);
		ModbusObjects.WriteUnsigned16Register(register.getRegAddress(),
				register.getRegType(), register.getRegReadHandler());
		
		// After the write, the register gets state 1 and the current Modbus buffer, and is stored
		// back into Helper.
		register.SetRegState(1);
		register.setBuf(ModbusFunctions.getModbusArray());
		Helper.setRegisterByID(register, 10);
	}

	/**
	 * Status 2 shows "ошибка" in all four fields. Any other status, including 0, shows "...".
	 * There is no isCreated check here, so the views must already exist.
	 */
	public static void refresh_status(int status){
		String state = "...";
		if (status != 0) {
			switch (status) {
			case 2:
				state = "ошибка";
				break;
			default:
				state = "...";
				break;
			}
		}
		address.setText(state);
		speed.setText(state);
		timeout.setText(state);
		delay.setText(state);
	}
	
	/**
	 * Each field shows the register value only when Export.getState returns "Success", and
	 * "ошибка" otherwise.
	 */
	public static void refresh() {
		if (!isCreated)
			return;
		MBRegister r;
		String response_status;
		for (int i = 0; i < mIdArray.length; i++) {
			if (i == 0) {
				r = Helper.getRegisterByID(mIdArray[i], group_id);
				response_status = Export.getState(r);
				String value ="";
				if (response_status.equals("Success")) {
					value = r.getRegValue();
					address.setText(value);	
				} else {
					address.setText("ошибка");
				}
			}
			if (i == 1) {
				r = Helper.getRegisterByID(mIdArray[i], group_id);
				ArrayList<String> speeds = r.getString();
				String value ="";
				int cursor=4;
				// If the value does not parse, index 4 is used. Any index outside the list makes
				// speeds.get throw IndexOutOfBoundsException.
				try {
					cursor = Integer.parseInt(r.getRegValue());
				} catch (NumberFormatException e) {
				}
				response_status = Export.getState(r);
				if (response_status.equals("Success")) {
					// The stored value is an index into the register's string list. For example, a
					// value of "2" shows the third entry.
					value = speeds.get(cursor);
					speed.setText(value);
				} else {
					speed.setText("ошибка");
				}
			}
			if (i == 2) {
				r = Helper.getRegisterByID(mIdArray[i], group_id);
				response_status = Export.getState(r);
				String value ="";
				if (response_status.equals("Success")) {
					value = r.getRegValue();
					timeout.setText(value);	
				} else {
					timeout.setText("ошибка");
				}
			}
		}
		// Register 66 of group 10 lies outside mIdArray, so it is handled after the loop.
		r = Helper.getRegisterByID(66, 10);
		response_status = Export.getState(r);
		String value = "";
		if (response_status.equals("Success")) {
			value = r.getRegValue();
			delay.setText(value);
		} else {
			delay.setText("ошибка");
		}
	}

	public static MBRegister getRegister() {
		return register;
	}

	public static void setRegister(MBRegister r) {
		register = r;
	}

	/**
	 * Flattens the group's content into maps holding data_type, id and group_id. The id comes from
	 * the container, register or group, depending on fieldtype. The parameter hides the static
	 * group_id field.
	 */
	static ArrayList<HashMap<String, Object>> getAdapterArray(int group_id){
		project_array = MainActivity.getProjectArray();
		MBGroup group = Helper.getGroup(project_array, group_id);
		ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> list = group.getGroupContent();
		int id = 0;
		for (int j = 0; j < list.size(); j++) {
			HashMap<String, Object> map = list.get(j);
			int type = (int) map.get("fieldtype");

			switch (type) {
			case Constants.CONTAINERFIELD:
				MBContainer c = (MBContainer) map.get("container");
				id = c.getID();
				break;
			case Constants.REGISTERFIELD:
				MBRegister r = (MBRegister) map.get("register");
				id = r.getRegID();
				break;
			case Constants.GROUPFIELD:
				MBGroup g = (MBGroup) map.get("group");
				id = g.getGroupID();
				break;
			}
			HashMap<String, Object> child_map = new HashMap<String, Object>();
			child_map.put("data_type", type);
			child_map.put("id", id);
			child_map.put("group_id", group_id);
			arr.add(child_map);
		}
		
		return arr;
	}
	
	/**
	 * Applies a scale rule to value. For "value*10" and 5 the result is 50. For "value/4" and 9
	 * the result is 2, by integer division. When both signs appear, the division uses the original
	 * value and replaces the product. With neither sign, value is returned unchanged. A factor
	 * that is not an int throws NumberFormatException, and "value/0" throws ArithmeticException.
	 */
	public static int PrepareInt(String s, int value){
		int k = 1;
		Pattern pattern1 = Pattern.compile("\\*{1}");
		Pattern pattern2 = Pattern.compile("/{1}");

		Pattern pattern3 = Pattern.compile("value\\*");
		Pattern pattern4 = Pattern.compile("value/");
		String[] substr;
		
		Matcher findMult = pattern1.matcher(s);
		Matcher findDiv = pattern2.matcher(s);
		
		int result = value;
		if (findMult.find()) {
			substr = pattern3.split(s);
			k = Integer.parseInt(substr[1]);
			result = value * k;
		}		
		
		if (findDiv.find()) {
			substr = pattern4.split(s);
			k = Integer.parseInt(substr[1]);
			result = value / k;
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// also for a page the system restores without newInstance
		ctx = getActivity().getApplicationContext();
		pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);

		// Alpha 40 out of 255 makes the random colour translucent.
		Random rnd = new Random();
		backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256),
				rnd.nextInt(256));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		register = new MBRegister();

		// Inflating with a null root means the layout parameters of the layout's root element are
		// not applied.
		View view = inflater
				.inflate(R.layout.options_fragment, null);

		// Each field keeps its register id as a tag. A tap reads the register from the device, and
		// a long press edits the cached value.
		address = (TextView) view.findViewById(R.id.kp1_wr);
		address.setTag(mIdArray[0]);
		address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED8, mIdArray[0], group_id);
			}
		});
		address.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArray[0], group_id);
				return true;
			}
		});

		// The speed field uses a list dialog of named rates instead of free numeric input.
		speed = (TextView) view.findViewById(R.id.speed);
		speed.setTag(mIdArray[1]);
		speed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED8, mIdArray[1], group_id);
			}
		});
		speed.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showSetSpeedDialog(mIdArray[1], group_id);
				return true;
			}
		});

		timeout = (TextView) view.findViewById(R.id.timeout);
		timeout.setTag(mIdArray[2]);
		timeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED8, mIdArray[2], group_id);
			}
		});
		timeout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(mIdArray[2], group_id);
				return true;
			}
		});

		// Register 66 is read as unsigned 16, while the other three are read as unsigned 8.
		delay = (TextView) view.findViewById(R.id.kp2_wr);
		delay.setTag(66);
		delay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunTask(Constants.READ_UNSIGNED16, 66, 10);
			}
		});
		delay.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showInputDialog(66, 10);
				return true;
			}
		});

		Button b = (Button) view.findViewById(R.id.ButtonReset);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button ignores clicks while MainActivity reports a running task, and shows
				// a Toast unless Nfcv_connection is in state 1. The field taps in RunTask make
				// neither check.
				if (MainActivity.getTaskState())
					return;
				if (Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The test request uses component 100 of group 1.
				RunTask(Constants.WRITE_TEST_REQUEST, 100, 1);
			}
		});
		b = (Button) view.findViewById(R.id.buttonRead);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.getTaskState())
					return;
				if (Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The read covers the whole parameter set: component id 0 together with this
				// page's group.
				Intent intent = new Intent(ctx, TaskService.class)
						.putExtra("param_task", Constants.READ_CONNECTION_PARAM)
						.putExtra("component_id", 0).putExtra("group_id",group_id);
				getActivity().startService(intent);
			}
		});
		b = (Button) view.findViewById(R.id.ButtonWrite);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.getTaskState())
					return;
				if (Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует",
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(ctx, TaskService.class)
						.putExtra("param_task", Constants.WRITE_CONNECTION_PARAM)
						.putExtra("component_id", 0).putExtra("group_id",group_id);
				getActivity().startService(intent);
			}
		});

		// The flag is set before refresh so that refresh fills the newly inflated views.
		isCreated = true;
		refresh();
		return view;
	}

	/**
	 * Puts the task, component id and group into the Intent extras read by TaskService. The
	 * parameter hides the static group_id field.
	 */
	public void RunTask(int task, int id, int group_id) {
		Intent intent = new Intent(ctx, TaskService.class)
				.putExtra("param_task", task)
				.putExtra("component_id", id).putExtra("group_id",group_id);
		getActivity().startService(intent);
	}

	/**
	 * Opens a numeric input prefilled with the current value. TYPE_CLASS_NUMBER allows digits
	 * only, with no sign or decimal point. Saving stores the text in the cached register and
	 * redraws, and the click itself starts no service task.
	 */
	private void showInputDialog(final int register_id, final int group_id) {
		FragmentActivity a = getActivity();
		MBRegister r = Helper.getRegisterByID(register_id, group_id);
		String name = r.getRegName();
		String value = r.getRegValue();
		dialogBuilder = new AlertDialog.Builder(a);
		LinearLayout llTitle = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
		dialogBuilder.setCustomTitle(llTitle);
		TextView headerText = (TextView) llTitle.findViewById(R.id.title);
		headerText.setText("Ввод значения");

		SpannableString string = new SpannableString(name);
		// A relative size of 1 keeps the normal text size, so only the gray colour changes how the
		// register name looks.
		string.setSpan(new RelativeSizeSpan(1f), 0, string.length(),0);
		string.setSpan(new ForegroundColorSpan(Color.GRAY), 0,string.length(), 0);
		dialogBuilder.setMessage(string);

		final EditText input = new EditText(a);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(value);

		dialogBuilder.setView(input);

		// The listener is empty because pressing any dialog button already closes the dialog.
		dialogBuilder.setNeutralButton("Отмена",
				new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialogBuilder.setPositiveButton("Записать",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						MBRegister reg = Helper.getRegisterByID(register_id, group_id);
						reg.SetRegValue(input.getText().toString());
						Helper.setRegisterByID(reg, group_id);
						refresh();
					}
				});
		dialogBuilder.show();
	}

	/**
	 * Fills the list from the register's strings and stores the chosen position as a decimal
	 * string. Picking the third rate stores "2", which refresh then reads back as an index. This
	 * also reassigns the static register field.
	 */
	public void showSetSpeedDialog(int register_id, final int group_id) {

		dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setTitle("Скорость обмена, бод");

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.dialog_item);

		register = Helper.getRegisterByID(register_id, group_id);
		final ArrayList<String> speeds = register.getString();

		adapter.clear();
		for (int i = 0; i < speeds.size(); i++)
			adapter.add(speeds.get(i));

		dialogBuilder.setNegativeButton("Отмена",
				new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {
				register.SetRegValue(Integer.toString(which));					
				Helper.setRegisterByID(register, group_id);
				// The speed text is set directly from the chosen entry instead of by calling
				// refresh.
				speed.setText(speeds.get(which));
			}
		});
		dialogBuilder.show();
	}
}
