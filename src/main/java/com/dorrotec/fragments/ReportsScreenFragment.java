/*
 * Lists the files in the export folder on external storage as rows with a check box, and lets the
 * user open, share or delete them. The file list, the parallel check-state list and the adapter
 * live in static fields that onCreateView recreates and setItemList fills, so row i means the same
 * entry in both lists. Tapping a row opens it through a FileProvider content URI with a read
 * grant. A long press stores the position and opens the context menu, whose handler reads that
 * stored position. Deletion and the read-all task are handed to started services through intent
 * extras.
 */
package com.dorrotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.CustomContextMenu;
import com.dorrotec.monitorvzljoter.Discard_record_service;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.monitorvzljoter.R;
import com.dorrotec.monitorvzljoter.TaskService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ReportsScreenFragment extends Fragment {
  
     public static String TITLE = "Конфигурация";
  
     static int[] mIdArray = new int[]{
             63,64,65
     };


  
     static Context ctx;

     

    static int group_id = 9;

    static ArrayList<HashMap<String, Object>> project_array;
    
    static String sMessage;
    byte[] bMessage;
    
	static TextView Vm,Vp,gvn,q_m3,q_l,q_max_m3,q_max_l,res; 

    ListView lvRec;
  static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";



	/**
	 * Parallel to item_list: entry i holds whether row i is checked. setItemList adds one false
	 * per file and the row listeners replace entries in place, so both lists keep the same size.
	 */
	public static ArrayList<Boolean> check_list;
	/**
	 * Each entry maps "project caption" to the file name and "project path" to its absolute path;
	 * the click, menu and delete code read the path by row index.
	 */
	public static ArrayList<HashMap<String, Object>> item_list;
	public static CustomAdapter mAdapter;
	private boolean bShowCheckboxes = false;
	/**
	 * Row index of the last tapped or long-pressed row; it is -1 until one is chosen, and
	 * onContextItemSelected ignores menu picks while it is -1.
	 */
	private int iSelectedPosition = -1;
	
	
	int backColor;
	int pageNumber;
	byte[] id;
	
	AlertDialog.Builder dialogBuilder;

	/**
	 * The context is kept in a static field shared by every instance. The adapter, toasts and
	 * service intents all use it; onCreate sets it as well.
	 */
	public static ReportsScreenFragment newInstance(int page, Context application_context) {
		ReportsScreenFragment pageFragment = new ReportsScreenFragment();
        Bundle arguments = new  Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        ctx = application_context;
        return pageFragment;
    }

    /**
     * Rebuilds both lists from the current directory listing and refreshes the adapter. It needs
     * item_list, check_list and mAdapter to exist, so it must run after onCreateView has created
     * them. If listFiles returns null, the lists are still cleared but notifyDataSetChanged is not
     * called.
     */
    public static void setItemList() {
    	 String directory_path = Environment.getExternalStorageDirectory() + "/Dorrotec/Monitor Lite M/export/"; 
    	 File directory = new File(directory_path);
    	
    	 File[] files = directory.listFiles();
    	 item_list.clear();
    	 check_list.clear();
    	 if(files != null) {
	    	  for (File f: files)
	    	  {
	    		  HashMap<String, Object> map = new HashMap<String, Object>();
	    		  map.put("project caption",f.getName());
	    		  map.put("project path",f.getAbsolutePath());
	    		  item_list.add(map);
	    		  check_list.add(false);
	    	  }
	    	  mAdapter.notifyDataSetChanged();
    	 }
      }

	/**
	 * Returns true as soon as any row is checked, and false for an empty list; the check-box
	 * listener passes the result to MainActivity.setMenuState.
	 */
	public static boolean isChecked() {
	    for (int i = 0; i < check_list.size(); i++)
	    {
	      if (check_list.get(i))
	        return true;
	    }
	    return false;
	  }
	  
	  public static ArrayList<Boolean> getCheckArray()
	  {
	    return check_list;
	  }
	  
	  public static ArrayList<HashMap<String, Object>> getListArray()
	  {
	    return item_list;
	  }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also for a page the system restores without newInstance
        ctx = getActivity().getApplicationContext();
        // getArguments returns null for a fragment built without an argument bundle, so this
        // relies on newInstance or on arguments restored by the system.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        Random rnd = new Random();
        backColor = Color.argb(40, rnd.nextInt(256),
                rnd.nextInt(256), rnd.nextInt(256));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reports_fragment, null);
       
        // The static lists and adapter are recreated with each view, so the newest view owns them;
        // setItemList fills them only after the adapter is attached.
        item_list = new ArrayList<>();
        check_list = new ArrayList<Boolean>();
        mAdapter = new CustomAdapter(ctx);

        final ListView lv = (ListView) view.findViewById(R.id.lv_reports);
        
      
        lv.setAdapter(mAdapter);
        setItemList();
        
        registerForContextMenu(lv);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
            	
            	iSelectedPosition = position;

            	String sRecordPath = (String) item_list.get(iSelectedPosition).get("project path");
            	final Intent intent = new Intent();
    			intent.setAction(Intent.ACTION_VIEW);
    			// A content URI from the app's FileProvider exposes the file without a raw path,
    			// and the read flag gives the receiving app permission to open it.
    			Uri uri = FileProvider.getUriForFile(getContext(), "com.dorrotec.monitorvzljoter.provider", new File(sRecordPath));
    			intent.setDataAndType(uri, "text/*");
    			
    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			startActivity(intent);
            	
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int position, long id) {
            	// Saved before the menu opens, because onContextItemSelected receives only the
            	// menu item and not the row.
            	iSelectedPosition = position;
            	
            	getActivity().openContextMenu(lv);
                return true;
            }
        });
       
        
      
        Button btnReadAll = (Button)view.findViewById(R.id.button_read_all);
        btnReadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Returns silently while MainActivity reports a task, and with a toast when
				// Nfcv_connection's state is not 1, so a read starts only in state 1 with no task
				// running.
				if(MainActivity.getTaskState()) {
					return;
				}
				
				if(Nfcv_connection.getState() != 1) {
					Toast.makeText(ctx, "Соединение отсутствует", Toast.LENGTH_SHORT).show();
					return;
				}
				// Unchecks every row and disables the menu; invalidateOptionsMenu makes the
				// activity rebuild the menu with that state.
				clearCheckList();
				mAdapter.notifyDataSetChanged();
				
				MainActivity.setMenuState(false);
				getActivity().invalidateOptionsMenu();
				
				// TaskService receives the read-all code with component and group ids of 0.
				int task_id = Constants.READ_ALL;
				Intent i = new Intent(ctx,TaskService.class).putExtra("param_task",task_id)
						.putExtra("component_id", 0).putExtra("group_id", 0);
				getActivity().startService(i);	
		    	
			}

			// Refills the list with false instead of leaving it empty, so its length still equals
			// item_list, which getView indexes.
			private void clearCheckList() {
				int len = check_list.size();
				check_list.clear();
				for (int i = 0; i < len; i++) {
		      	     	check_list.add(false);
		      	  }
			}

		});
		
		
		return view;
    }
    
    @Override  
 public void onCreateContextMenu(ContextMenu menu, View v,  
         ContextMenu.ContextMenuInfo menuInfo) {
			LinearLayout llTitle = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_context_menu_title, null);
				
				
			menu.setHeaderTitle("Выберите действие");
			menu.setHeaderView(llTitle);
			
			// CustomContextMenu supplies the items whose ids the switch in onContextItemSelected
			// handles.
			CustomContextMenu.recordListContextMenu(menu,v,menuInfo);
		 }

		
	@Override  
	  public boolean onContextItemSelected(MenuItem aItem) {
		
		// Whatever item is picked, the method ends with the superclass result; ids outside the
		// three cases do nothing here.
		if(iSelectedPosition != -1) {
		
			
			String sRecordPath = (String) item_list.get(iSelectedPosition).get("project path");
		    switch (aItem.getItemId())
		    {
			    case CustomContextMenu.SHOW_RECORD: 
			    	//  отобразить файл
			       final Intent intent = new  Intent();
	           		intent.setAction(Intent.ACTION_VIEW);
	           		// The same content URI and read grant as the item click.
	           		intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.dorrotec.monitorvzljoter.provider", new File(sRecordPath)), "text/*");
	           		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	           		startActivity(intent);
			      	break;		      	    
			    case CustomContextMenu.DISCARD: 
			      	showDeleteDialog(0);
			      	break;	
			    case CustomContextMenu.SEND:
			    	//шарит
			    	if(sRecordPath != null && !sRecordPath.equals("")) {
			    		sendFile(sRecordPath);
			    	}
			    	break;
		    }
		}
	    return super.onContextItemSelected(aItem);  
	  }
	
	/**
	 * Shares one file as a text/plain stream through the same FileProvider authority, wrapped in a
	 * chooser so the user picks the target app.
	 */
	private void sendFile(String sPath) {
	
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Uri fileWithinMyDir = FileProvider.getUriForFile(getContext(), "com.dorrotec.monitorvzljoter.provider", new File(sPath));
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileWithinMyDir);
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Content subject");
		sendIntent.putExtra(Intent.EXTRA_TEXT,"Content text");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share)));
		
	}
	
	/**
	 * Builds a confirmation dialog whose text depends on task_type: 0 for the selected row, 1 for
	 * all checked rows with their count, any other value a fixed message. The Discard button acts
	 * for types 0 and 1 only; Cancel just closes the dialog.
	 */
	private void showDeleteDialog(int task_type) {
		dialogBuilder = new AlertDialog.Builder(getActivity());		
		 
		 
			
		// Counts checked rows; only the type 1 message uses the number.
		int count = 0;
		for (int i = 0; i < check_list.size(); i++)
	    {
	      if (check_list.get(i))
	    	  count++;
	    }
		
		String messageText = "";
			
		String titleText = "";
		if(task_type == 0) {
			titleText = getString(R.string.app_confirm_remove_dialog_name);
			messageText = getString(R.string.app_dialog_remove_item);
		} else if(task_type == 1) {
			titleText = getString(R.string.app_confirm_remove_dialog_name);
			String ending = "";
			//окончание слова зависит от количества файлов
			switch(count) {
				case 1: ending = getString(R.string.app_part_one_file);
						break;
				case 21: case 31: case 41: case 51: case 61: case 71: case 81: case 91:
						ending = getString(R.string.app_part_file_s);
						break;
				case 2: case 3: case 4: case 22: case 23: case 24: case 32: case 33: case 34: case 42: case 43: case 44: case 52: case 53: case 54:
						case 62: case 63: case 64: case 72: case 73: case 74: case 82: case 83: case 84: case 92: case 93: case 94:
						ending = getString(R.string.app_part_files_s);
						break;
				default :
						ending = getString(R.string.app_part_recordS);
						break;		
			}
			// For count 3 this joins the delete text, the number 3, the file word and the 2-to-4
			// ending.
			messageText = getString(R.string.app_part_Delete) + " " + count + " " + getString(R.string.app_part_file) + ending;
		
		} else {
			titleText = getString(R.string.app_confirm_remove_dialog_name);
			messageText = "Удалить запись?";
		}
		 
		
		
		LinearLayout llTitle = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
		dialogBuilder.setCustomTitle(llTitle);
		TextView title = (TextView) llTitle.findViewById(android.support.coreui.R.id.title);
		title.setText(titleText); //заголовок
		dialogBuilder.setMessage(messageText); //сообщение
		//нижняя левая
		dialogBuilder.setNeutralButton(getString(R.string.app_Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
		// Setting Positive "Yes" Button нижняя правая
        dialogBuilder.setPositiveButton(getString(R.string.menu_Discard),new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
          
            	switch (task_type){
            		case 0: //delete single record item
            				// Reads iSelectedPosition when Discard is pressed, not when the dialog
            				// was opened.
            				discardItemByPosition(iSelectedPosition);
            			break;
            		case 1:
            			// The extra named id carries which, the clicked button's value, with the
            			// batch discard task code.
            			getActivity().startService(new Intent(ctx, Discard_record_service.class).putExtra("id", which).putExtra("task", Constants.DISCARD_RECORDS));
            		break;
            	}
            
            }

			private void discardItemByPosition(int position) {
	          	
            	String sRecordPath = (String) item_list.get(position).get("project path");
            	            				
				// No new delete starts while Discard_record_service.getServiceState() returns
				// true; otherwise the service gets the file path and the single-record task code.
				if(!Discard_record_service.getServiceState()) {
            	
					getActivity().startService(new Intent(ctx, Discard_record_service.class).putExtra("id",sRecordPath).putExtra("task", Constants.DISCARD_RECORD));
				}
            }
            
        });
       
        dialogBuilder.show();
		
        
       
	}
	
	 /**
	  * Adapter over the static item_list and check_list; a row's item and id are both its
	  * position.
	  */
	 public class CustomAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		
		public CustomAdapter(Context context) {
		  mLayoutInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
		  return item_list.size();
		}
		
		public Object getItem(int position) {
		  return position;
		}
		
		public long getItemId(int position) {
		  return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
		  HashMap<String, Object> row = item_list.get(position);
		  
		  // Inflating a fresh row on each call binds every listener below to this call's position.
		  convertView = mLayoutInflater.inflate(R.layout.lv_record, null);
		  
		  String caption = (String) row.get("project caption");
		
		  TextView lblRecordDate = (TextView) convertView.findViewById(R.id.lblRecordDate);
		  lblRecordDate.setText(caption);
		  
		 
		  final CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		  // The box shows the stored state, so checks survive scrolling and notifyDataSetChanged.
		  check.setChecked(ReportsScreenFragment.check_list.get(position));
		  if (bShowCheckboxes) {
		    check.setVisibility(View.VISIBLE);
		  }
		  else {
		    check.setVisibility(View.VISIBLE);
		  }
		  check.setTag(Integer.valueOf(position));
		  check.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view)
		    {
		      // Remove then insert at the same index replaces the entry, keeping the list size and
		      // the order of the other rows.
		      check_list.remove(position);
		      check_list.add(position, check.isChecked());
		      
		      // The menu stays enabled while any row remains checked.
		      MainActivity.setMenuState(ReportsScreenFragment.isChecked());
              getActivity().invalidateOptionsMenu();
		    }
		  });
		  return convertView;
		}
	}
	
}
