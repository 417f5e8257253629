/*
 * Runs device tasks one at a time and reports their progress by broadcast. onStartCommand turns
 * the start intent's task code, component id and group id into a MyRun queued on a single-thread
 * executor, so tasks never overlap while they share the register, version and project_array
 * fields. MyRun.run picks the work by task code: single-register reads and writes, group block
 * reads, composite reads that chain many sub-reads, and NFC message reads. Each step fetches a
 * model object through Helper by id and group, sets its state, talks to the device through
 * ModbusObjects, and stores the object back with the matching Helper setter. Broadcasts carry
 * param_status 0 at start, 1 on finish and 2 on error.
 */
package com.dorrotec.monitorvzljoter;

import static com.dorrotec.monitorvzljoter.Helper.getContainerByID;
import static com.dorrotec.monitorvzljoter.Helper.getGroup;
import static com.dorrotec.monitorvzljoter.Helper.getRegisterByID;
import static com.dorrotec.monitorvzljoter.Helper.getVersionByID;
import static com.dorrotec.monitorvzljoter.Helper.setContainerByID;
import static com.dorrotec.monitorvzljoter.Helper.setGroupByID;
import static com.dorrotec.monitorvzljoter.Helper.setRegisterByID;
import static com.dorrotec.monitorvzljoter.Helper.setVersionByID;
import static com.dorrotec.monitorvzljoter.MainActivity.BROADCAST_ACTION;
import static com.dorrotec.monitorvzljoter.MainActivity.getProjectArray;
import static com.dorrotec.monitorvzljoter.Utility.findAndReplace;

import android.app.Service;
import android.content.Intent;
import android.nfc.tech.NfcV;
import android.os.IBinder;
import android.util.Log;

import com.dorrotec.modbus.MBArchive;
import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.MBVersion;
import com.dorrotec.modbus.ModbusFunctions;
import com.dorrotec.modbus.ModbusObjects;
import com.dorrotec.nfc.DataExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;

/**
 * Android service that offers no binding, so work arrives only through start intents and is
 * carried out by one executor thread.
 */
public class TaskService extends Service {

    final String LOG_TAG = "NFCV_TASK_SERVICE";
	/**
	 * Version record of the current task; GET_DEV_NAME and read_version replace it, edit its state
	 * and name, and write it back with setVersionByID.
	 */
	MBVersion version;

	/**
	 * Holds the last text read from the NFC tag by READ_MESSAGE or read_version1.
	 */
	private String sMessage;

	/**
	 * Created in onCreate with one thread and shut down in onDestroy; that single worker is what
	 * keeps every MyRun sequential and keeps the shared fields from being used by two tasks at
	 * once.
	 */
	ExecutorService es;
	/**
	 * Static project model, refreshed from MainActivity.getProjectArray at the start of every run;
	 * getGroup and setGroupByID take it as an argument, while the other Helper lookups are not
	 * given it.
	 */
	private static ArrayList<HashMap<String, Object>> project_array;
	/**
	 * Register most recently fetched through the shared field by a task or sub-read. The error
	 * paths in run pass this field to SendError, so after a composite task it holds whatever
	 * register the last sub-step assigned, and its value carries over from one task to the next.
	 */
	MBRegister register;
    ArrayList<byte[]> aTemp;
    static ArrayList<byte[]> aResultList;
    MBArchive archive;

	public TaskService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A fixed pool of one thread runs queued tasks in submission order, so a second start
		// command waits until the current task has returned.
		es = Executors.newFixedThreadPool(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks already queued still run after shutdown, but the pool accepts no new ones.
		es.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so results reach callers only through the broadcasts
		// MyRun sends.
		return null;
	}

	/**
	 * Called on the main thread for each start request; it only queues the task and returns at
	 * once, so device I/O never blocks that thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Each extra is read inside its own try because the system can deliver a null intent; the
        // NullPointerException then falls back to the same default getIntExtra uses for a missing
        // key.
        int iParamTask;
        try {
            iParamTask = intent.getIntExtra("param_task", 0);
        } catch (NullPointerException e) {
            iParamTask = 0;
        }

        int iParamComponentID;
        try {
            iParamComponentID = intent.getIntExtra("component_id", 0);
        } catch (NullPointerException e) {
            iParamComponentID = 0;
        }

        // group_id defaults to 1, unlike the other two extras, both when the key is absent and
        // when the intent is null.
        int iGroupID;
        try {
            iGroupID = intent.getIntExtra("group_id", 1);
        } catch (NullPointerException e) {
            iGroupID = 1;
        }

		// The start id is passed on but never used to stop the service, so the service keeps
		// running after its queue drains. It is not sticky: once its process is gone the system
		// does not start it again without a task.
		es.execute(new MyRun(startId, iParamTask, iParamComponentID, iGroupID));
		return START_NOT_STICKY;
	}

	/**
	 * Spells the bytes out as a bit string, eight characters per byte, most significant bit first.
	 * % binds tighter than <<, and << tighter than &, so each step shifts the byte left by i % 8
	 * and tests bit 7: for {0x05}, i = 5 gives 0xA0 and i = 7 gives 0x280, both with 0x80 set,
	 * producing 00000101. Sign extension of a negative byte only adds bits above 0x80 that the
	 * mask drops, so 0xFF yields 11111111. An empty array gives an empty string.
	 */
	public String toBinary(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE);
	    for( int i = 0; i < Byte.SIZE * bytes.length; i++ )
	        sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
	    return sb.toString();
	}

    /**
     * Copies the values of registers 28 and 29 of group 4 to the device as two consecutive floats
     * written from register 28's address; register 29's own address is never read, so the device
     * layout must place it directly after 28. The values go straight to Float.parseFloat, so a
     * comma decimal such as 1,5 throws NumberFormatException before anything is sent, and run
     * reports that as an error.
     */
    public void writeKp() throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

        int[] array_ids = {28, 29};
        float[] floats = {0, 0};

        MBRegister register = getRegisterByID(array_ids[0], 4);
        int iRegisterAddress = register.getRegAddress();

        for(int i = 0; i < array_ids.length; i++){
            register = getRegisterByID(array_ids[i], 4);
            floats[i] = Float.parseFloat(register.getRegValue());
        }

        ModbusObjects.WriteFloatRegisters(iRegisterAddress, floats, floats.length);

    }

    public static String getMessage() {
        return null;
    }

    /**
     * One queued task. run dispatches on TaskCode and reports through the Send methods, which read
     * TaskCode and ComponentID from this object; composite steps overwrite TaskCode so each
     * sub-read's broadcasts carry that sub-read's own code.
     */
    class MyRun implements Runnable {

		/**
		 * Starts as the requested code but is reassigned by sub-reads and set back by run before
		 * its closing broadcast; SendFinishStatus and every SendError variant read its current
		 * value.
		 */
		int TaskCode;
		int ComponentID;
        int group_id;
		int startId;

		public MyRun(int startId, int iParamTask, int iParamComponentID, int iGroupID) {
			this.startId = startId;
			this.TaskCode = iParamTask;
			this.ComponentID = iParamComponentID;
            this.group_id = iGroupID;
        }

		/**
		 * Each task follows one reporting pattern: a start broadcast, then a finish or an error
		 * broadcast, with model objects updated in between through the Helper setters. Composite
		 * cases let their sub-reads send their own broadcasts and add an outer start and finish
		 * around them.
		 */
		public void run() {

            // One intent serves the whole task: each Send method sets the same four extras on it
            // before sending, so a later broadcast overwrites the earlier values instead of adding
            // to them.
            Intent broadcastIntent;
            broadcastIntent = new Intent(BROADCAST_ACTION);

			// Refreshed before anything else so that getGroup and setGroupByID below work on the
			// array MainActivity currently holds.
			project_array = getProjectArray();

            // There is no default branch, so an unknown code sends no broadcast and goes straight
            // to stop().
            switch (TaskCode) {
            // Single-register writes share one pattern: the register gets state 0 and the text
            // Writing..., is stored so the change is visible, a start broadcast goes out, the
            // write is sent, and then the register gets state 3 and a cleared buffer and is stored
            // again. Any parse or Modbus failure goes to SendError, which sets state 2 and the
            // error text on the same register.
            case Constants.WRITE_FLOAT:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // Only this case passes the stored text through findAndReplace with "," and
                    // "." before parsing; the integer cases below hand the raw text to
                    // Integer.parseInt.
                    ModbusObjects.WriteFloatRegister(
                            register.getRegAddress(),
                            Float.parseFloat(findAndReplace(",", register.getRegValue(), ".")),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    // setBuf(null) drops any buffer a previous read stored on this register,
                    // whereas the read cases keep the array from ModbusFunctions.getModbusArray().
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    // The finish broadcast carries the written value as its stored text.
                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    // The shared register field was assigned at the top of this case, so SendError
                    // marks the register that was being written.
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_UNSIGNED32:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // Integer.parseInt stops at 2147483647, so an unsigned value such as
                    // 3000000000 never reaches the write and ends in the NumberFormatException
                    // branch; a negative entry parses and is passed to WriteUnsigned32Register
                    // unchanged.
                    ModbusObjects.WriteUnsigned32Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_SIGNED32:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // The text is parsed as a Java int; this method applies no range check before
                    // the write, neither here nor in the 16- and 8-bit cases that follow.
                    ModbusObjects.WriteSigned32Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_UNSIGNED16:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // Text like 70000 parses, since no 16-bit bound is applied at this point, and
                    // is handed to WriteUnsigned16Register as it is.
                    ModbusObjects.WriteUnsigned16Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_SIGNED16:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // The register's own write handler travels with the address and value; every
                    // single-register write takes it from the register, while writeConnection and
                    // write_diapason pass the literal handler "value".
                    ModbusObjects.WriteSigned16Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_UNSIGNED8:
                // Helper.getRegisterByID is the same static method that the other cases reach
                // through the static import.
                register = Helper.getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    ModbusObjects.WriteUnsigned8Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // Like the other integer writes, the signed 8-bit case fails only on text that is not
            // an int; the width is left to WriteSigned8Register.
            case Constants.WRITE_SIGNED8:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Запись...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    ModbusObjects.WriteSigned8Register(
                            register.getRegAddress(),
                            Integer.parseInt(register.getRegValue()),
                            register.getRegWriteHandler());
                    register.SetRegState(3);
                    register.setBuf(null);
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;
            // Single-register reads mirror the writes with the text Reading...: state 0 before the
            // request, then the result stored as text, state 3 and the buffer from
            // ModbusFunctions.getModbusArray(), then one store and a finish broadcast carrying the
            // new value.
            case Constants.READ_FLOAT:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // The float read takes only address and type, while the integer reads below
                    // also pass the register's read handler. Float.toString renders 12.5f as 12.5
                    // and whole numbers with a trailing .0, such as 3.0.
                    register.SetRegValue(Float.toString(ModbusObjects
                            .ReadFloatRegister(register.getRegAddress(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    // The buffer is taken right after the read, before any other Modbus call in
                    // this task.
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // Integer results are stored through Integer.toString, so the register holds plain
            // decimal text; the signed and narrower reads below do the same.
            case Constants.READ_UNSIGNED32:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadUnsigned32Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.READ_SIGNED32:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadSigned32Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // Sixteen-bit read with the same start, store and finish steps as the 32-bit cases
            // above.
            case Constants.READ_UNSIGNED16:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);
                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadUnsigned16Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.READ_SIGNED16:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);
                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadSigned16Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.READ_UNSIGNED8:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);
                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadUnsigned8Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // Last of the single-register reads; like the others it stores the exchange buffer
            // together with the value.
            case Constants.READ_SIGNED8:
                register = getRegisterByID(ComponentID, group_id);

                register.SetRegState(0);
                register.setStringState("Чтение...   ");
                setRegisterByID(register, group_id);
                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    register.SetRegValue(Integer.toString(ModbusObjects
                            .ReadSigned8Register(register.getRegAddress(), register.getRegReadHandler(),
                                    (register.getRegType()))));
                    register.SetRegState(3);
                    register.setBuf(ModbusFunctions.getModbusArray());
                    setRegisterByID(register, group_id);

                    SendFinishStatus(broadcastIntent, register.getRegValue());

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;
            // Works on an MBVersion rather than a register: state 0 and Reading..., then the
            // device name from ModbusObjects.getVersion with state 3. setVersionByID takes no
            // group, unlike the register setters, and failures go to SendVersionError, which looks
            // the version up again by ComponentID and group_id.
            case Constants.GET_DEV_NAME:
                version = getVersionByID(ComponentID, group_id);

                version.setState(0);
                version.setStringState("Чтение...   ");
                setVersionByID(version);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {

                    String sRes = ModbusObjects.getVersion();
                    version.setState(3);
                    version.setDeviceName(sRes);
                    setVersionByID(version);

                    // The finish broadcast carries the device name itself as its result string.
                    SendFinishStatus(broadcastIntent, sRes);

                } catch (NumberFormatException e) {
                    SendVersionError(broadcastIntent, e.getMessage(), version);
                } catch (ModbusIOException e) {
                    SendVersionError(broadcastIntent, e.getMessage(), version);
                } catch (ModbusSlaveException e) {
                    SendVersionError(broadcastIntent, e.getMessage(), version);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendVersionError(broadcastIntent, e.getMessage(), version);
                } catch (IOException e) {
                    SendVersionError(broadcastIntent, e.getMessage(), version);
                }
                break;
            // Every sub-read inside readAllParam catches the Modbus and IO exception types itself
            // and broadcasts them under its own task code, so the catch blocks below are not
            // reached by the calls it currently makes.
            case Constants.READ_ALL:
                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    readAllParam();

                    // The sub-reads left TaskCode at the code of the last one, read_state, so it
                    // is set back before the closing broadcast reports the whole task.
                    TaskCode = Constants.READ_ALL;
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    TaskCode = Constants.READ_ALL;
                    // register here is whatever the last sub-read assigned to the shared field,
                    // and that is the register SendError marks failed.
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    TaskCode = Constants.READ_ALL;
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    TaskCode = Constants.READ_ALL;
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    TaskCode = Constants.READ_ALL;
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    TaskCode = Constants.READ_ALL;
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;
            // A container pairs two registers, W and F, read together as one double register from
            // W's address with a count of 2.
            case Constants.READ_CONTAINER:
                MBContainer container = getContainerByID(ComponentID, group_id);
                MBRegister registerW = container.getRegisterW();
                MBRegister registerF = container.getRegisterF();

                container.setState(0);
                container.setStringState("Чтение...   ");
                setContainerByID(container, group_id);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                // No NumberFormatException branch follows, because nothing in this case parses
                // text.
                try {

                    Object[] Result = ModbusObjects.ReadDoubleRegisters(registerW.getRegAddress(),
                            2, registerW.getRegType());

                    // ReadDoubleRegisters returns Object elements and the casts unbox them, so the
                    // first must be an Integer and the second a Float; otherwise a
                    // ClassCastException leaves run, since no catch here takes it.
                    registerW.SetRegValue(Integer.toString((int) Result[0]));
                    registerF.SetRegValue(Float.toString((float) Result[1]));

                    container.setRegisterW(registerW);
                    container.setRegisterF(registerF);
                    container.setState(3);

                    setContainerByID(container, group_id);

                    // The finish result is the container's getValue() as double text, read after
                    // both halves have been stored.
                    SendFinishStatus(broadcastIntent, Double.toString(container.getValue()));

                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), container);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), container);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), container);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), container);
                }
                break;

            // Reads a whole group in one request: getGroupElemCount floats starting at the first
            // register's address, handed out in the order getAllRegisters returns, so that order
            // must match the device addresses. With three registers, floats_res[0], [1] and [2] go
            // to RegisterArray[0], [1] and [2].
            case Constants.READ_FLOAT_REGISTERS:

                MBGroup group = getGroup(project_array, group_id);

                int iCountRegisters = group.getGroupElemCount();
                // The group's own id, not the requested group_id, is used to store the group and
                // its registers.
                int iGroupID = group.getGroupID();
                register = group.getFirstRegister();

                // Only the group gets the Reading... text; the registers' states are left
                // unchanged on this path.
                group.setStringState("Чтение...   ");
                setGroupByID(project_array, iGroupID, group);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    float[] floats_res = ModbusObjects
                            .ReadFloatRegisters(register.getRegAddress(), iCountRegisters,
                                    register.getRegType());
                    MBRegister[] RegisterArray = group.getAllRegisters();
                    // register advances with the loop, so only a failed read reaches SendError,
                    // and then with the group's first register.
                    for(int i=0; i<iCountRegisters; i++) {
                        register = RegisterArray[i];
                        register.SetRegValue(Float.toString(floats_res[i]));
                        setRegisterByID(register, iGroupID);
                    }
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // Always reads group 2, whatever group_id the intent carried. group, iCountRegisters
            // and iGroupID were declared in the previous case; the switch body is one scope, so
            // they are reused here and each is assigned before it is read.
            case Constants.READ_CONTAINERS:

                group = getGroup(project_array, 2);

                iCountRegisters = group.getGroupElemCount();
                iGroupID = group.getGroupID();
                MBRegister registerStart = group.getFirstContainer().getRegisterW();

                group.setStringState("Чтение...   ");
                setGroupByID(project_array, iGroupID, group);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    // One request covers every container: iCountRegisters values starting at the
                    // first container's W register address.
                    Object[] Result = ModbusObjects
                            .ReadDoubleRegisters(registerStart.getRegAddress(), iCountRegisters,
                                    registerStart.getRegType());
                    MBContainer[] ContainerArray = group.getAllContainers();
                    // Result alternates integer and float halves: with an element count of 6 the
                    // loop runs three times and container i takes Result[2i] for W and Result[2i +
                    // 1] for F; an odd count leaves the last value unassigned.
                    for(int i=0; i<iCountRegisters / 2; i++) {
                        MBContainer cur_container = ContainerArray[i];
                        MBRegister cur_RegisterW = cur_container.getRegisterW();
                        MBRegister cur_RegisterF = cur_container.getRegisterF();
                        int index = i * 2;
                        cur_RegisterW.SetRegValue(Integer.toString((int) Result[index]));
                        cur_RegisterF.SetRegValue(Float.toString((float) Result[index + 1]));

                        cur_container.setRegisterW(cur_RegisterW);
                        cur_container.setRegisterF(cur_RegisterF);

                        // Containers are stored with their new values, but their state is left as
                        // it was.
                        setContainerByID(cur_container, iGroupID);
                    }
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    // SendError receives the first container's W register, so that register, not a
                    // container, is marked failed.
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                }
                break;

            // Reads text from the NFC tag held in MainActivity.NfcVTag, passing an empty byte
            // array as data, and broadcasts it as the finish result.
            case Constants.READ_MESSAGE:    // NFC

                SendStartStatus(broadcastIntent, TaskCode, 0);
                try {
                    NfcV nfcvtag = MainActivity.NfcVTag;
                    byte[] data = new byte[0];
                    sMessage = DataExchange.getMessage(nfcvtag, data);

                    SendFinishStatus(broadcastIntent, sMessage);

                } catch (IOException e) {
                    // This path does not use SendError: string_result holds the IOException object
                    // itself rather than its message, and component_id keeps the 0 set by the
                    // start broadcast.
                    broadcastIntent.putExtra("param_status", 2).putExtra("param_task", TaskCode).putExtra("string_result", e);
                    sendBroadcast(broadcastIntent);
                }
                break;
            // Reads one unsigned 8-bit value at 300002 with the literal handler "value" and type
            // 1, and sends it as the finish text.
            case 32:
                SendStartStatus(broadcastIntent, TaskCode, 0);
                try {
                    String result = Integer.toString(ModbusObjects
                            .ReadUnsigned8Register(300002, "value", 1));

                    SendFinishStatus(broadcastIntent, result);

                } catch (IOException e) {
                    broadcastIntent.putExtra("param_status", 2).putExtra("param_task", TaskCode).putExtra("string_result", e);
                    sendBroadcast(broadcastIntent);
                } catch (ModbusException e) {
                    SendError(broadcastIntent, e.getMessage());
                }
                break;
            // Sends ModbusFunctions.TestFunction(1, 1) and finishes with an empty result string.
            case Constants.WRITE_TEST_REQUEST:
                SendStartStatus(broadcastIntent, TaskCode, 0);
                try {
                    ModbusFunctions.TestFunction(1, 1);
                    SendFinishStatus(broadcastIntent, "");
                } catch (IOException e) {
                    // The cast selects the MBRegister overload of SendError, whose null check then
                    // skips marking a register; an uncast null would be ambiguous with the
                    // MBContainer overload.
                    SendError(broadcastIntent, e.getMessage(), (MBRegister) null);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), (MBRegister) null);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), (MBRegister) null);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), (MBRegister) null);
                }
                break;
            // Same group block read as the float case but with unsigned 8-bit values: count
            // results from registerStart's address, assigned in getAllRegisters order and stored
            // under the requested group_id. registerStart reuses the variable declared in
            // READ_CONTAINERS and is reassigned here before use.
            case Constants.READ_UNSIGNED8_REGISTERS:

                group = getGroup(project_array, group_id);

                int count = group.getGroupElemCount();
                registerStart = group.getFirstRegister();

                group.setStringState("Чтение...   ");
                setGroupByID(project_array, group_id, group);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    int[] res = ModbusObjects.ReadUnsigned8Registers(registerStart.getRegAddress(), count,
                                    registerStart.getRegType());
                    MBRegister[] RegisterArray = group.getAllRegisters();
                    // registerStart walks the array, so only a failed read reaches SendError, and
                    // it then holds the first register.
                    for(int i=0; i<count; i++) {
                        registerStart = RegisterArray[i];
                        registerStart.SetRegValue(Integer.toString(res[i]));
                        setRegisterByID(registerStart, group_id);
                    }
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                }
                break;

            // Sixteen-bit twin of the case above; count and registerStart reuse the variables
            // declared earlier in the switch.
            case Constants.READ_UNSIGNED16_REGISTERS:

                group = getGroup(project_array, group_id);

                count = group.getGroupElemCount();
                registerStart = group.getFirstRegister();

                group.setStringState("Чтение...   ");
                setGroupByID(project_array, group_id, group);

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    int[] res = ModbusObjects.ReadUnsigned16Registers(registerStart.getRegAddress(), count,
                            registerStart.getRegType());
                    MBRegister[] RegisterArray = group.getAllRegisters();
                    for(int i=0; i<count; i++) {
                        registerStart = RegisterArray[i];
                        registerStart.SetRegValue(Integer.toString(res[i]));
                        setRegisterByID(registerStart, group_id);
                    }
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), registerStart);
                }
                break;

            // readConnectionParam sends its own start and either finish or error under
            // READ_CONNECTION_BLOCK and catches its Modbus errors itself, so this finish with "0"
            // follows even after that block has reported a failure.
            case Constants.READ_CONNECTION_PARAM:

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    readConnectionParam(broadcastIntent);
                    TaskCode = Constants.READ_CONNECTION_PARAM;
                    SendFinishStatus(broadcastIntent, "0");
                } catch (NumberFormatException e) {
                    // A NumberFormatException escaping readConnectionParam marks group 9 and
                    // register 66 of group 10 failed, as that method's own catches do.
                    setErrorConnectionParam();
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            // readMeasures runs six sub-reads that each broadcast under their own codes and catch
            // their own errors; TaskCode is set back afterwards so the closing finish names the
            // whole task.
            case Constants.READ_MEASURES:

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {
                    readMeasures();
                    TaskCode = Constants.READ_MEASURES;
                    SendFinishStatus(broadcastIntent, "0");
                } catch (NumberFormatException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.WRITE_CONNECTION_PARAM:

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {

                    // writeConnection throws instead of catching, so every failure lands in the
                    // branches below.
                    writeConnection(broadcastIntent);
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    // Only a parse failure marks the whole connection block failed; Modbus
                    // failures mark just the register the shared field holds, which is register 66
                    // once writeConnection has reached its second write.
                    setErrorConnectionParam();
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusIOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (ModbusSlaveException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (net.wimpi.modbus.ModbusException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                } catch (IOException e) {
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

            case Constants.READ_ABOUT:

                SendStartStatus(broadcastIntent, TaskCode, ComponentID);

                try {

                    // Broadcasts the sub-read progress on its own intent and leaves TaskCode at 60.
                    readAboutDeviceInfo();
                    TaskCode = Constants.READ_ABOUT;
                    SendFinishStatus(broadcastIntent, "0");

                } catch (NumberFormatException e) {
                    // readAboutDeviceInfo declares no checked exceptions, so only this unchecked
                    // one is caught here; any other unchecked exception leaves run.
                    SendError(broadcastIntent, e.getMessage(), register);
                }
                break;

                // read_kp reports start, finish or error under READ_KP_BLOCK and handles its own
                // Modbus errors, so this case wraps it in an outer start and finish tagged
                // READ_KP.
                case Constants.READ_KP:

                    SendStartStatus(broadcastIntent, TaskCode, ComponentID);
                    try {
                        read_kp(broadcastIntent);
                        TaskCode = Constants.READ_KP;
                        SendFinishStatus(broadcastIntent, "0");
                    } catch (NumberFormatException e) {
                        TaskCode = Constants.READ_KP;
                        SendError(broadcastIntent, e.getMessage(), register);
                    }
                break;

                // writeKp keeps its register in a local variable, so the error branches below mark
                // whatever the shared register field already held.
                case Constants.WRITE_KP:

                    SendStartStatus(broadcastIntent, TaskCode, ComponentID);
                    try {

                        writeKp();
                        SendFinishStatus(broadcastIntent, "0");

                    } catch (NumberFormatException e) {
                        SendError(broadcastIntent, e.getMessage(), register);
                    } catch (ModbusIOException e) {
                        SendError(broadcastIntent, e.getMessage(), register);
                    } catch (ModbusSlaveException e) {
                        SendError(broadcastIntent, e.getMessage(), register);
                    } catch (net.wimpi.modbus.ModbusException e) {
                        SendError(broadcastIntent, e.getMessage(), register);
                    } catch (IOException e) {
                        SendError(broadcastIntent, e.getMessage(), register);
                    }
                break;

                // No outer start or finish: read_diapasons sets TaskCode and sends every broadcast
                // for this task itself.
                case Constants.READ_DIAPASONS_TECH:
                    read_diapasons(broadcastIntent, Constants.READ_DIAPASONS_TECH);
                break;

                // Any failure marks all six range registers, ids 67 to 72 of group 12, as failed,
                // including those already written with state 3.
                case Constants.WRITE_DIAPASONS_TECH:

                    SendStartStatus(broadcastIntent, TaskCode, ComponentID);
                    try {
                        writeDiapasons();
                        SendFinishStatus(broadcastIntent, "0");
                    } catch (NumberFormatException e) {
                        setErrorDiapasons(null);
                        SendError(broadcastIntent, e.getMessage());
                    } catch (ModbusIOException e) {
                        setErrorDiapasons(null);
                        SendError(broadcastIntent, e.getMessage());
                    } catch (ModbusSlaveException e) {
                        setErrorDiapasons(null);
                        SendError(broadcastIntent, e.getMessage());
                    } catch (net.wimpi.modbus.ModbusException e) {
                        setErrorDiapasons(null);
                        SendError(broadcastIntent, e.getMessage());
                    } catch (IOException e) {
                        setErrorDiapasons(null);
                        SendError(broadcastIntent, e.getMessage());
                    }
                break;

                // Like the ranges case, read_koefficients sends every broadcast for this task
                // itself.
                case Constants.READ_KOEFFICIENTS_TECH:
                    read_koefficients(broadcastIntent, Constants.READ_KOEFFICIENTS_TECH);
                break;

                // write_koefficients sets TaskCode, sends its own start and its finish or error,
                // and catches every failure it can raise.
                case Constants.WRITE_KOEFFICIENTS_TECH:
                    write_koefficients(broadcastIntent);
                break;
            }

            // Runs after every case, including unknown codes; its body is empty.
            stop();
        }

        /**
         * Writes the range registers 71, 70, 69 and 68 of group 12 one at a time, last first. They
         * are set to state 1 beforehand, and write_diapason sets each to 3 as it succeeds. A
         * failure stops the loop: if id 70 fails, 71 already holds state 3 and 69 and 68 are never
         * sent, and run's catch then sets all six to state 2. Ids 67 and 72 are in the array but
         * are not written here.
         */
        private void writeDiapasons() throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

            // This intent is handed to write_diapason, which sends nothing on it.
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);

            int[] array_ids = {67, 68, 69, 70, 71, 72};

            // i runs from 1 to 4, covering array_ids[1] to [4], the ids 68 to 71.
            for(int i=1; i<5; i++) {
                MBRegister register = getRegisterByID(array_ids[i], 12);
                register.SetRegState(1);
                setRegisterByID(register, 12);
            }

            // number counts down 4, 3, 2, 1, which write_diapason maps to ids 71, 70, 69 and 68.
            for(int i=4; i>0; i--) {
                write_diapason(broadcastIntent, i);
            }
        }

        /**
         * Reads the connection block: every register of group 9 as consecutive unsigned 8-bit
         * values from the first register's address, then register 66 of group 10 as one unsigned
         * 16-bit value. Registers get state 1 before the request and 3 after; any Modbus or IO
         * failure marks both parts failed through setErrorConnectionParam and is broadcast under
         * READ_CONNECTION_BLOCK, so callers see no exception.
         */
        public void readConnectionParam(Intent broadcastIntent) {
            try {
                TaskCode = Constants.READ_CONNECTION_BLOCK;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                MBGroup group = getGroup(project_array, 9);
                int count = group.getGroupElemCount();
                MBRegister[] RegisterArray = group.getAllRegisters();

                for(int i=0; i<count; i++) {
                    MBRegister cur_register = RegisterArray[i];
                    cur_register.SetRegState(1);
                    setRegisterByID(cur_register, 9);
                }

                MBRegister registerStart = group.getFirstRegister();
                // One request returns count values, matched to RegisterArray by index, so the
                // group's register order must follow the device addresses.
                int[] iResults = ModbusObjects.ReadUnsigned8Registers(registerStart.getRegAddress(), count, registerStart.getRegType());

                for(int i=0; i<count; i++) {
                    MBRegister cur_register = RegisterArray[i];
                    cur_register.SetRegState(3);
                    cur_register.SetRegValue(Integer.toString(iResults[i]));
                    setRegisterByID(cur_register, 9);
                }

                // Register 66 is read after the block has been stored; a failure here still makes
                // setErrorConnectionParam set the already-read group 9 registers to state 2.
                MBRegister registerStart2 = getRegisterByID(66, 10);
                int iResult2 = ModbusObjects.ReadUnsigned16Register(registerStart2.getRegAddress(), registerStart2.getRegReadHandler(), registerStart2.getRegType());
                registerStart2.SetRegValue(Integer.toString(iResult2));
                registerStart2.SetRegState(3);
                registerStart2.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(registerStart2, 10);

                SendFinishStatus(broadcastIntent, "");
            } catch (ModbusIOException e) {
                setErrorConnectionParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorConnectionParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorConnectionParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorConnectionParam();
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Sets state 2 on every register of group 9 and on register 66 of group 10, the same set
         * readConnectionParam reads, whichever part failed.
         */
        private void setErrorConnectionParam() {

            MBGroup group = getGroup(project_array, 9);
            int count = group.getGroupElemCount();
            group.getFirstRegister();
            MBRegister[] RegisterArray = group.getAllRegisters();

            for (int i = 0; i < count; i++) {
                MBRegister cur_register = RegisterArray[i];
                cur_register.SetRegState(2);
                setRegisterByID(cur_register, 9);
            }

            MBRegister registerStart2 = getRegisterByID(66, 10);
            registerStart2.SetRegState(2);
            setRegisterByID(registerStart2, 10);
        }

        /**
         * Error broadcast that changes no model object. Two transport messages are replaced by
         * Russian user texts, Tag was lost. by a transfer-interrupted message and Transceive
         * failed by a device-not-responding one; a null message becomes Unknown error, and any
         * other message is sent unchanged.
         */
        private void SendError(Intent broadcastIntent, String e) {

            // The null check has to come first, since equals is then called on e.
            if (e!=null) {
                if (e.equals("Tag was lost.")) {
                    e = "Ошибка: передача прервана";
                }

                if (e.equals("Transceive failed")) {
                    e = "Ошибка: прибор не отвечает";
                }
            } else e = "Неизвестная ошибка";


            broadcastIntent.putExtra("param_status", 2)
                    .putExtra("param_task", TaskCode)
                    .putExtra("string_result", e)
                    .putExtra("component_id", ComponentID);

            sendBroadcast(broadcastIntent);

        }

        /**
         * Applies the same text mapping, then, for a non-null register, sets state 2 and the error
         * text and stores the register under this task's group_id, whichever group it came from.
         */
        private void SendError(Intent broadcastIntent, String e, MBRegister register) {

            if (e!=null) {
                if (e.equals("Tag was lost.")) {
                    e = "Ошибка: передача прервана";
                }

                if (e.equals("Transceive failed")) {
                    e = "Ошибка: прибор не отвечает";
                }
            } else e = "Неизвестная ошибка";

            // null is accepted: WRITE_TEST_REQUEST passes it explicitly, and the shared register
            // field stays null until some task assigns it.
            if (register!=null) {
                register.SetRegState(2);
                register.SetError(e);
                setRegisterByID(register, group_id);
            }

            broadcastIntent.putExtra("param_status", 2)
                    .putExtra("param_task", TaskCode)
                    .putExtra("string_result", e)
                    .putExtra("component_id", ComponentID);

            sendBroadcast(broadcastIntent);

        }

        /**
         * Container form of the error report: the same text mapping, then state 2 and the error
         * text on the container, stored under group_id. Unlike the register overload it has no
         * null check, so the container must exist.
         */
        private void SendError(Intent broadcastIntent, String e, MBContainer container) {

            if (e!=null) {
                if (e.equals("Tag was lost.")) {
                    e = "Ошибка: передача прервана";
                }

                if (e.equals("Transceive failed")) {
                    e = "Ошибка: прибор не отвечает";
                }
            } else e = "Неизвестная ошибка";


            container.setState(2);
            container.setError(e);
            setContainerByID(container, group_id);

            broadcastIntent.putExtra("param_status", 2)
                    .putExtra("param_task", TaskCode)
                    .putExtra("string_result", e)
                    .putExtra("component_id", ComponentID);

            sendBroadcast(broadcastIntent);
        }

        /**
         * Marks the version failed and broadcasts the raw exception text without the mapping the
         * SendError overloads apply, so a null message is sent as null. The record it marks is
         * looked up by ComponentID and group_id.
         */
        private void SendVersionError(Intent broadcastIntent, String e, MBVersion version) {

            MBVersion cur_version = getVersionByID(ComponentID, group_id);
            cur_version.setState(2);
            cur_version.setError(e);
            setVersionByID(cur_version);

            broadcastIntent.putExtra("param_status", 2)
                    .putExtra("param_task", TaskCode)
                    .putExtra("string_result", e)
                    .putExtra("component_id", ComponentID);

            sendBroadcast(broadcastIntent);
        }

        //Update Status GUI
        private void SendStartStatus(Intent broadcastIntent, int TaskCode, int ComponentID){

            // Status 0 marks a start. The task code and component id come from the parameters,
            // which shadow the fields, and the result string is cleared so no earlier text rides
            // along.
            broadcastIntent.putExtra("param_status", 0)
                    .putExtra("param_task", TaskCode)
                    .putExtra("string_result", "")
                    .putExtra("component_id", ComponentID);

            sendBroadcast(broadcastIntent);

        }

        private void SendFinishStatus(Intent broadcastIntent, String string_result){

            // Status 1 marks success; task code and component id come from the fields, so a
            // sub-read that changed TaskCode reports under its own code.
            broadcastIntent.putExtra("param_status", 1)
                    .putExtra("param_task", TaskCode)
                    .putExtra("component_id", ComponentID)
                    .putExtra("string_result", string_result);

            sendBroadcast(broadcastIntent);

        }

        /**
         * Reads the range registers 67 to 72 of group 12 as one unsigned 16-bit block starting at
         * id 67. The task code is passed in so its broadcasts can be tagged 63 or 44.
         */
        public void read_diapasons(Intent broadcastIntent, int iParamTaskCode) {

            // Shared id table also used by read_koefficients and read_ots: indices 0 to 11 hold
            // ids 1 to 12, 12 to 17 hold ids 67 to 72, and 18 and 19 hold ids 74 and 75; this
            // method uses the slice from index 12.
            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
            int count = 6;

            try {

                TaskCode = iParamTaskCode;
                SendStartStatus(broadcastIntent, iParamTaskCode, 0);
                for(int i=0; i<count; i++) {
                    // State 1 is set on all six before the request; the shared field ends on id 72
                    // and is then set back to id 67 for the start address.
                    register = getRegisterByID(array_ids[i + 12], 12);
                    register.SetRegState(1);
                    setRegisterByID(register, 12);
                }

                register = getRegisterByID(array_ids[12], 12);
                // Six 16-bit values from id 67's address fill ids 67 to 72 in order, so
                // iResults[i] belongs to array_ids[i + 12]: iResults[0] to 67 and iResults[5] to
                // 72.
                int[] iResults = ModbusObjects.ReadUnsigned16Registers(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 12], 12);
                    register.SetRegState(3);
                    register.SetRegValue(Integer.toString(iResults[i]));
                    setRegisterByID(register, 12);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                // setErrorDiapasons marks all six ids from its own table, whatever register is
                // passed.
                setErrorDiapasons(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorDiapasons(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorDiapasons(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorDiapasons(register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Sets state 2 on ids 67 to 72 of group 12. The argument does not affect which registers
         * are marked, so the null that run passes gives the same result.
         */
        private void setErrorDiapasons(MBRegister Register) {
            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
            int count = 6;
            for (int i = 0; i < count; i++) {
                MBRegister cur_register = getRegisterByID(array_ids[i + 12], 12);
                cur_register.SetRegState(2);
                setRegisterByID(cur_register, 12);
            }
        }

        /**
         * Reads ids 1 to 12 of group 1 as twelve consecutive floats from id 1's address and stores
         * result i on id i + 1 as Float.toString text. States go to 1 before the request, 3 after,
         * and 2 for all twelve on failure; the caller's code tags the broadcasts, READ_KOEFFICIENT
         * inside the composite reads and READ_KOEFFICIENTS_TECH when run calls it directly.
         */
        public void read_koefficients(Intent broadcastIntent, int iParamTaskCode) {

            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
            int count = 12;

            try {

                TaskCode = iParamTaskCode;
                SendStartStatus(broadcastIntent, iParamTaskCode, 0);
                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i], 1);
                    register.SetRegState(1);
                    setRegisterByID(register, 1);
                }

                register = getRegisterByID(array_ids[0], 1);
                float[] fResults = ModbusObjects.ReadFloatRegisters(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i], 1);
                    register.SetRegState(3);
                    register.SetRegValue(Float.toString(fResults[i]));
                    setRegisterByID(register, 1);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorKoefficients(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorKoefficients(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorKoefficients(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorKoefficients(register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Marks all twelve ids of group 1 failed from its own table; write_koefficients passes
         * null and gets the same result.
         */
        private void setErrorKoefficients(MBRegister Register) {

            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
            int count = 12;

            for (int i = 0; i < count; i++) {
                MBRegister cur_register = getRegisterByID(array_ids[i], 1);
                cur_register.SetRegState(2);
                setRegisterByID(cur_register, 1);
            }
        }

        /**
         * Reads ids 74 and 75 of group 4 as two consecutive unsigned 8-bit values from id 74's
         * address, reporting under READ_OTS, with state 1 before, 3 after and 2 on failure.
         */
        public void read_ots(Intent broadcastIntent) {

            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};

            int count = 2;

            try {

                TaskCode = Constants.READ_OTS;
                SendStartStatus(broadcastIntent, TaskCode, 0);
                for(int i=0; i<count; i++) {
                    // array_ids[i + 18] picks ids 74 and 75, the last two entries of the shared
                    // table.
                    register = getRegisterByID(array_ids[i + 18], 4);
                    register.SetRegState(1);
                    setRegisterByID(register, 4);
                }

                register = getRegisterByID(array_ids[18], 4);
                int[] iResults = ModbusObjects.ReadUnsigned8Registers(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 18], 4);
                    register.SetRegState(3);
                    register.SetRegValue(Integer.toString(iResults[i]));
                    setRegisterByID(register, 4);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorOts(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorOts(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorOts(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorOts(register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorOts(MBRegister Register) {

            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 67, 68, 69, 70, 71, 72, 74, 75};
            int count = 2;

            for (int i = 0; i < count; i++) {
                // Marks ids 74 and 75 in group 4, where read_ots reads and stores them, as failed.
                MBRegister cur_register = getRegisterByID(array_ids[i + 18], 4);
                cur_register.SetRegState(2);
                setRegisterByID(cur_register, 4);
            }
        }

        /**
         * Reads id 23 of group 4 as one unsigned 32-bit value with its read handler, keeps the
         * exchange buffer, and reports under READ_SERIAL. The register is local and fetched before
         * the try, so the catches can pass it to setErrorSerial and the shared field is left
         * untouched.
         */
        public void read_serial(Intent broadcastIntent) {

            // Shared table of group 4 ids: 23 for read_serial, 24 for read_diametr, 25 for
            // read_mode, 28 and 29 for read_kp, 30 and 31 for read_check_summ, and 67 and 68 for
            // read_number_of_records; each method picks its slice by index.
            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            MBRegister Register = getRegisterByID(array_ids[0], 4);

            try {

                TaskCode = Constants.READ_SERIAL;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                Register.SetRegState(1);
                setRegisterByID(Register, 4);

                int iResult = ModbusObjects.ReadUnsigned32Register(Register.getRegAddress(), Register.getRegReadHandler(), Register.getRegType());

                Register.SetRegValue(Integer.toString(iResult));
                Register.SetRegState(3);
                Register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(Register, 4);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorSerial(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorSerial(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorSerial(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorSerial(Register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Sets state 2 on the register it is given and stores it in group 4.
         */
        private void setErrorSerial(MBRegister Register) {
            Register.SetRegState(2);
            setRegisterByID(Register, 4);
        }

        /**
         * Reads id 24 of group 4 as an unsigned 16-bit value under READ_DIAMETR through the shared
         * register field; on a failed read that field already holds id 24, so setErrorReadDiametr
         * marks it.
         */
        public void read_diametr(Intent broadcastIntent) {

            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            try {

                TaskCode = Constants.READ_DIAMETR;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                register = getRegisterByID(array_ids[1], 4);
                register.SetRegState(1);
                setRegisterByID(register, 4);

                int iResult = ModbusObjects.ReadUnsigned16Register(register.getRegAddress(), register.getRegReadHandler(), register.getRegType());

                register.SetRegValue(Integer.toString(iResult));
                register.SetRegState(3);
                register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(register, 4);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorReadDiametr(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorReadDiametr(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorReadDiametr(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorReadDiametr(register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorReadDiametr(MBRegister Register) {
            Register.SetRegState(2);
            setRegisterByID(Register, 4);
        }

        /**
         * Reads id 25 of group 4 as an unsigned 8-bit value under READ_MODE. Its error helper
         * looks id 25 up again instead of using the argument.
         */
        public void read_mode(Intent broadcastIntent) {

            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            try {

                TaskCode = Constants.READ_MODE;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                register = getRegisterByID(array_ids[2], 4);
                register.SetRegState(1);
                setRegisterByID(register, 4);

                int iResult = ModbusObjects.ReadUnsigned8Register(register.getRegAddress(), register.getRegReadHandler(), register.getRegType());

                register.SetRegValue(Integer.toString(iResult));
                register.SetRegState(3);
                register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(register, 4);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErroMode(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErroMode(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErroMode(register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErroMode(register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErroMode(MBRegister Register) {
            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};
            MBRegister cur_register = getRegisterByID(array_ids[2], 4);
            cur_register.SetRegState(2);
            setRegisterByID(cur_register, 4);
        }

        /**
         * Reads ids 28 and 29 of group 4 as two consecutive floats from id 28's address, the same
         * pair writeKp writes, and reports under READ_KP_BLOCK. The value is stored before state 3
         * here, the reverse of most block reads, which changes nothing since one setRegisterByID
         * saves both.
         */
        public void read_kp(Intent broadcastIntent) {

            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            int count = 2;

            try {

                TaskCode = Constants.READ_KP_BLOCK;
                SendStartStatus(broadcastIntent, TaskCode, 0);
                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 3], 4);
                    register.SetRegState(1);
                    setRegisterByID(register, 4);
                }

                register = getRegisterByID(array_ids[3], 4);
                float[] fResults = ModbusObjects.ReadFloatRegisters(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 3], 4);
                    register.SetRegValue(Float.toString(fResults[i]));
                    register.SetRegState(3);
                    setRegisterByID(register, 4);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorKp(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorKp(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorKp(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorKp(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Marks both ids as failed, then broadcasts the error.
         */
        private void setErrorKp(Intent broadcastIntent, String e) {
            // Uses the shared register field as its loop variable, so after a failure the field is
            // left on id 29.
            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};
            int count = 2;
            for (int i = 0; i < count; i++) {
                register = getRegisterByID(array_ids[i + 3], 4);
                register.SetRegState(2);
                setRegisterByID(register, 4);
            }
            SendError(broadcastIntent, e);
        }

        /**
         * Reads ids 30 and 31 of group 4 as two consecutive unsigned 16-bit values from id 30's
         * address under READ_CHECK_SUMM; on failure setErrorCheckSumm marks both.
         */
        public void read_check_summ(Intent broadcastIntent) {

            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            int count = 2;

            try {

                TaskCode = Constants.READ_CHECK_SUMM;
                SendStartStatus(broadcastIntent, TaskCode, 0);
                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 5], 4);
                    register.SetRegState(1);
                    setRegisterByID(register, 4);
                }

                register = getRegisterByID(array_ids[5], 4);
                int[] iResults = ModbusObjects.ReadUnsigned16Registers(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 5], 4);
                    register.SetRegState(3);
                    register.SetRegValue(Integer.toString(iResults[i]));
                    setRegisterByID(register, 4);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorCheckSumm();
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorCheckSumm();
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorCheckSumm();
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorCheckSumm();
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Marks ids 30 and 31 of group 4 failed, walking them with the shared register field.
         */
        private void setErrorCheckSumm() {
            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};
            int count = 2;
            for (int i = 0; i < count; i++) {
                register = getRegisterByID(array_ids[i + 5], 4);
                register.SetRegState(2);
                setRegisterByID(register, 4);
            }
        }

        /**
         * Reads ids 67 and 68, indices 7 and 8 of the table, as two unsigned 16-bit values under
         * READ_NUMBER_OF_RECORDS. These ids share numbers with the range registers but are looked
         * up in group 4, not group 12.
         */
        public void read_number_of_records(Intent broadcastIntent) {

            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};

            int count = 2;

            try {

                TaskCode = Constants.READ_NUMBER_OF_RECORDS;
                SendStartStatus(broadcastIntent, TaskCode, 0);
                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 7], 4);
                    register.SetRegState(1);
                    setRegisterByID(register, 4);
                }

                register = getRegisterByID(array_ids[7], 4);
                int[] iResults = ModbusObjects.ReadUnsigned16Registers(register.getRegAddress(), count, register.getRegType());

                for(int i=0; i<count; i++) {
                    register = getRegisterByID(array_ids[i + 7], 4);
                    register.SetRegState(3);
                    register.SetRegValue(Integer.toString(iResults[i]));
                    setRegisterByID(register, 4);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorNumberOfRecords();
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorNumberOfRecords();
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorNumberOfRecords();
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorNumberOfRecords();
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorNumberOfRecords() {
            int[] array_ids = {23, 24, 25, 28, 29, 30, 31, 67, 68};
            int count = 2;
            for (int i = 0; i < count; i++) {
                register = getRegisterByID(array_ids[i + 7], 4);
                register.SetRegState(2);
                setRegisterByID(register, 4);
            }
        }

        /**
         * Reads id 25 of group 2 as an unsigned 32-bit value and keeps the exchange buffer. Its
         * broadcasts carry READ_VS, and the register is held locally, so the shared field is left
         * untouched.
         */
        public void read_time(Intent broadcastIntent) {

            // Group 2 table: 15 read by read_q, containers 17 and 20 by read_vp and read_vm, 25 by
            // read_time, 26 and 27 by read_f, and 42 by read_state.
            int[] array_ids = {15, 17, 20, 25, 26, 27, 42};

            MBRegister Register = getRegisterByID(array_ids[3], 2);

            try {
                TaskCode = Constants.READ_VS;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                Register.SetRegState(1);
                setRegisterByID(Register, 2);

                int iResult = ModbusObjects.ReadUnsigned32Register(Register.getRegAddress(), Register.getRegReadHandler(), Register.getRegType());

                Register.SetRegValue(Integer.toString(iResult));
                Register.SetRegState(3);
                Register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(Register, 2);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorReadTime(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorReadTime(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorReadTime(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorReadTime(Register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Sets state 2 on the given register and stores it in group 2.
         */
        private void setErrorReadTime(MBRegister Register) {
            Register.SetRegState(2);
            setRegisterByID(Register, 2);
        }

        /**
         * Reads container 17 of group 2 as a two-value double register from its W register's
         * address, storing the integer half on W and the float half on F. The container goes to
         * state 0 before the request, where the single registers in these sub-reads use 1, and to
         * 3 after.
         */
        public void read_vp(Intent broadcastIntent) {

            MBContainer container = null;

            try {
                TaskCode = Constants.READ_VP;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                int[] array_ids = {15, 17, 20, 25, 26, 27, 42};
                container = getContainerByID(array_ids[1], 2);
                MBRegister registerW = container.getRegisterW();
                MBRegister registerF = container.getRegisterF();

                container.setState(0);
                setContainerByID(container, 2);

                Object[] Result = ModbusObjects.ReadDoubleRegisters(registerW.getRegAddress(),
                        2, registerW.getRegType());

                registerW.SetRegValue(Integer.toString((int)Result[0]));
                registerF.SetRegValue(Float.toString((float)Result[1]));

                container.setRegisterW(registerW);
                container.setRegisterF(registerF);
                container.setState(3);

                setContainerByID(container, 2);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorVp(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorVp(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorVp(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorVp(container);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Marks container 17 of group 2 failed by looking it up again; setErrorVm below does the
         * same for container 20.
         */
        private void setErrorVp(MBContainer container) {
            MBContainer cur_container = getContainerByID(17, 2);
            cur_container.setState(2);
            setContainerByID(cur_container, 2);
        }

        private void setErrorVm(MBContainer container) {
            MBContainer cur_container = getContainerByID(20, 2);
            cur_container.setState(2);
            setContainerByID(cur_container, 2);
        }

        /**
         * Same steps as read_vp for container 20 of group 2, reported under READ_VM.
         */
        public void read_vm(Intent broadcastIntent) {

            MBContainer container = null;

            try {
                TaskCode = Constants.READ_VM;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                int[] array_ids = {15, 17, 20, 25, 26, 27, 42};
                container = getContainerByID(array_ids[2], 2);
                MBRegister registerW = container.getRegisterW();
                MBRegister registerF = container.getRegisterF();

                container.setState(0);
                setContainerByID(container, 2);

                Object[] Result = ModbusObjects.ReadDoubleRegisters(registerW.getRegAddress(),
                        2, registerW.getRegType());

                registerW.SetRegValue(Integer.toString((int)Result[0]));
                registerF.SetRegValue(Float.toString((float)Result[1]));

                container.setRegisterW(registerW);
                container.setRegisterF(registerF);
                container.setState(3);

                setContainerByID(container, 2);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorVm(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorVm(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorVm(container);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorVm(container);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Reads id 15 of group 2 as one float by address and type, keeps the exchange buffer and
         * reports under READ_Q. Register starts as null so the catches compile; it is assigned
         * before any call that can throw the caught types.
         */
        public void read_q(Intent broadcastIntent) {

            MBRegister Register = null;

            try {
                TaskCode = Constants.READ_Q;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                int[] array_ids = {15, 17, 20, 25, 26, 27, 42};
                Register = getRegisterByID(array_ids[0], 2);

                Register.SetRegState(1);
                setRegisterByID(Register, 2);

                float fResult = ModbusObjects.ReadFloatRegister(Register.getRegAddress(), Register.getRegType());

                Register.SetRegValue(Float.toString(fResult));
                Register.SetRegState(3);
                Register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(Register, 2);

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorReadQ(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorReadQ(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorReadQ(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorReadQ(Register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorReadQ(MBRegister Register) {
            Register.SetRegState(2);
            setRegisterByID(Register, 2);
        }

        /**
         * Reads ids 26 and 27 of group 2 as two consecutive floats from id 26's address under
         * READ_F; array_ids[i + 4] selects them.
         */
        public void read_f(Intent broadcastIntent) {

            MBRegister Register;
            int count = 2;

            int[] array_ids = {15, 17, 20, 25, 26, 27, 42};

            try {

                TaskCode = Constants.READ_F;
                SendStartStatus(broadcastIntent, TaskCode, 0);
                for(int i=0; i<count; i++) {
                    Register = getRegisterByID(array_ids[i + 4], 2);
                    Register.SetRegState(1);
                    setRegisterByID(Register, 2);
                }

                Register = getRegisterByID(array_ids[4], 2);
                float[] fResults = ModbusObjects.ReadFloatRegisters(Register.getRegAddress(), count, Register.getRegType());

                for(int i=0; i<count; i++) {
                    Register = getRegisterByID(array_ids[i + 4], 2);
                    Register.SetRegState(3);
                    Register.SetRegValue(Float.toString(fResults[i]));
                    setRegisterByID(Register, 2);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorReadF();
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorReadF();
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorReadF();
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorReadF();
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorReadF() {

            int[] array_ids = {15, 17, 20, 25, 26, 27, 42};
            int count = 2;

            for (int i = 0; i < count; i++) {
                MBRegister cur_register = getRegisterByID(array_ids[i + 4], 2);
                cur_register.SetRegState(2);
                setRegisterByID(cur_register, 2);
            }
        }

        /**
         * Reads id 42 of group 2 as an unsigned 16-bit value under READ_STATE and keeps the
         * exchange buffer; it is the last step of both readMeasures and readAllParam.
         */
        public void read_state(Intent broadcastIntent) {

            MBRegister Register = null;

            try {
                int[] array_ids = {15, 17, 20, 25, 26, 27, 42};

                TaskCode = Constants.READ_STATE;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                Register = getRegisterByID(array_ids[6], 2);
                Register.SetRegState(1);
                setRegisterByID(Register, 2);

                int iResult = ModbusObjects.ReadUnsigned16Register(Register.getRegAddress(), Register.getRegReadHandler(), Register.getRegType());

                Register.SetRegValue(Integer.toString(iResult));
                Register.SetRegState(3);
                Register.setBuf(ModbusFunctions.getModbusArray());
                setRegisterByID(Register, 2);

                ModbusFunctions.getModbusArray();

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErrorState(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorState(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorState(Register);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorState(Register);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        private void setErrorState(MBRegister Register) {

            int[] array_ids = {15, 17, 20, 25, 26, 27, 42};

            // Looked up and stored in group 2, where read_state reads it. The null check covers a
            // lookup that finds nothing.
            MBRegister cur_register = getRegisterByID(array_ids[6], 2);
            if (cur_register == null) return;
            cur_register.SetRegState(2);
            setRegisterByID(cur_register, 2);
        }

        /**
         * Composite device-information read: an outer start, eleven sub-reads in a fixed order,
         * then an outer finish. Each sub-read sets its own TaskCode, sends its own start and its
         * finish or error, and throws no checked exception, so a failed step is reported and the
         * next one still runs. The list matches the first eleven steps of readAllParam.
         */
        public void readAboutDeviceInfo() {
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);

            TaskCode = 60;
            SendStartStatus(broadcastIntent, TaskCode, 0);

            read_version(broadcastIntent);
            read_check_summ(broadcastIntent);
            read_serial(broadcastIntent);
            read_diametr(broadcastIntent);
            read_mode(broadcastIntent);
            read_diapasons(broadcastIntent, Constants.READ_DIAPASONS);
            read_koefficients(broadcastIntent, Constants.READ_KOEFFICIENT);
            readUniOutParam(broadcastIntent);
            read_kp(broadcastIntent);
            read_ots(broadcastIntent);
            read_number_of_records(broadcastIntent);

            TaskCode = 60;
            SendFinishStatus(broadcastIntent, "");
        }

        /**
         * Runs six measurement reads in order on a new intent, with no start or finish of its own;
         * run adds those. Each call catches its own Modbus and IO errors, so the declared
         * exceptions are not thrown by these calls and one failed read does not stop the rest.
         */
        public void readMeasures() throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

            Intent broadcastIntent = new Intent(BROADCAST_ACTION);

            read_time(broadcastIntent);
            read_q(broadcastIntent);
            read_vp(broadcastIntent);
            read_vm(broadcastIntent);
            read_f(broadcastIntent);
            read_state(broadcastIntent);

        }

        /**
         * NFC form of the version read: takes the tag from MainActivity.NfcVTag, reads its message
         * and keeps the first line as the device name of version 73 in group 0. A missing tag, a
         * message that cannot be split, or an IOException from the read all end with state 2, a
         * placeholder name with a zeroed version, and an error broadcast under READ_VERSION.
         */
        public void read_version1(Intent broadcastIntent) {

            MBVersion version = null;

            try {
                TaskCode = Constants.READ_VERSION;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                NfcV nfcvtag = MainActivity.NfcVTag;

                byte[] data = new byte[0];

                version = getVersionByID(73, 0);

                version.setState(1);
                setVersionByID(version);

                if (nfcvtag!=null) {

                    sMessage = DataExchange.getMessage(nfcvtag, data);

                } else {
                    if (version!=null) {
                        version.setState(2);
                        version.setDeviceName("Dorrotec 00.00.00.00");
                        setVersionByID(version);
                    }
                    // Throwing here routes the missing-tag case into the outer catch, which sets
                    // the placeholder again and broadcasts the Russian message Tag not found.
                    throw new IOException("Тэг не найден");
                }

                String sResultMessage;
                try {
                    // Pattern.compile("\\n").toString() gives back the regex source \n, which
                    // split reads as a newline, so a message "A\nB" yields ResultList[0] = "A". A
                    // null sMessage throws NullPointerException here, which the catch turns into
                    // an IOException.
                    String[] ResultList = sMessage.split(Pattern.compile("\\n").toString());
                    sResultMessage = findAndReplace("n", ResultList[0], "");
                } catch (Exception e) {
                    if (version!=null) {
                        version.setState(2);
                        version.setDeviceName("Dorrotec 00.00.00.00");
                        setVersionByID(version);
                    }
                    // The rethrown IOException carries a Russian error-reading-version text and is
                    // handled by the outer catch.
                    throw new IOException("Ошибка при чтении версии");
                }

                version.setState(3);
                version.setDeviceName(sResultMessage);
                setVersionByID(version);

                SendFinishStatus(broadcastIntent, "");

            } catch (IOException e) {
                if (version!=null) {
                    version.setState(2);
                    version.setDeviceName("Dorrotec 00.00.00.00");
                    setVersionByID(version);
                }
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Modbus version read used by the composite reads: version 73 of group 0 goes to state 1,
         * then receives the name from ModbusObjects.getVersion with state 3, or state 2 on
         * failure. It stores into the shared version field and, unlike the other sub-reads, starts
         * with the task's ComponentID instead of 0.
         */
        public void read_version(Intent broadcastIntent) {

            version = getVersionByID(73, 0);

            version.setState(1);
            setVersionByID(version);

            TaskCode = Constants.READ_VERSION;
            SendStartStatus(broadcastIntent, TaskCode, ComponentID);

            try {

                String sRes = ModbusObjects.getVersion();
                version.setState(3);
                version.setDeviceName(sRes);
                setVersionByID(version);

                SendFinishStatus(broadcastIntent, "");

            } catch (NumberFormatException e) {
                setErrorVersion(version);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusIOException e) {
                setErrorVersion(version);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorVersion(version);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorVersion(version);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorVersion(version);
                SendError(broadcastIntent, e.getMessage());
            }

        }

        /**
         * Sets state 2 on the given version without touching its name.
         */
        private void setErrorVersion(MBVersion version) {
            version.setState(2);
            setVersionByID(version);
        }

        /**
         * Reads every device parameter in sequence: the eleven device-information steps, the five
         * measurement reads other than read_state, the connection block, and finally read_state.
         * It sends only an opening start under READ_ALL; run sends the closing finish after
         * resetting TaskCode. Each step reports and handles its own errors, so these calls do not
         * throw the declared exceptions.
         */
        public void readAllParam() throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

            Intent broadcastIntent = new Intent(BROADCAST_ACTION);

            TaskCode = Constants.READ_ALL;
            SendStartStatus(broadcastIntent, TaskCode, 0);

            read_version(broadcastIntent);
            read_check_summ(broadcastIntent);
            read_serial(broadcastIntent);
            read_diametr(broadcastIntent);
            read_mode(broadcastIntent);
            read_diapasons(broadcastIntent, Constants.READ_DIAPASONS);
            read_koefficients(broadcastIntent, Constants.READ_KOEFFICIENT);
            readUniOutParam(broadcastIntent);
            read_kp(broadcastIntent);
            read_ots(broadcastIntent);
            read_number_of_records(broadcastIntent);
            read_time(broadcastIntent);
            read_q(broadcastIntent);
            read_vp(broadcastIntent);
            read_vm(broadcastIntent);
            read_f(broadcastIntent);

            readConnectionParam(broadcastIntent);
            read_state(broadcastIntent);

        }

        /**
         * Reads every register of group 14 as consecutive unsigned 8-bit values from the first
         * register's address, under READ_UNIVERSAL_OUT_PARAM. Registers show state 1 during the
         * request and 3 after; any failure sets the whole group to 2.
         */
        public void readUniOutParam(Intent broadcastIntent) {

            try {
                TaskCode = Constants.READ_UNIVERSAL_OUT_PARAM;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                MBGroup group = getGroup(project_array, 14);
                int count = group.getGroupElemCount();
                MBRegister[] RegisterArray = group.getAllRegisters();

                for(int i=0; i<count; i++) {
                    MBRegister cur_register = RegisterArray[i];
                    cur_register.SetRegState(1);
                    setRegisterByID(cur_register, 14);
                }

                MBRegister registerStart = group.getFirstRegister();
                int[] iResults = ModbusObjects.ReadUnsigned8Registers(registerStart.getRegAddress(), count, registerStart.getRegType());

                // The register array is fetched again after the request, so values go to the
                // objects getAllRegisters returns now, in the same index order as the read.
                RegisterArray = group.getAllRegisters();

                for(int i=0; i<count; i++) {
                    MBRegister cur_register = RegisterArray[i];
                    cur_register.SetRegValue(Integer.toString(iResults[i]));
                    cur_register.SetRegState(3);
                    setRegisterByID(cur_register, 14);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (ModbusIOException e) {
                setErroUniOutParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErroUniOutParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErroUniOutParam();
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErroUniOutParam();
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * Walks group 14 with the shared register field, leaving it on the group's last register.
         */
        private void setErroUniOutParam() {

            MBGroup group = getGroup(project_array, 14);
            int count = group.getGroupElemCount();
            MBRegister[] RegisterArray = group.getAllRegisters();

            for (int i = 0; i < count; i++) {
                register = RegisterArray[i];
                register.SetRegState(2);
                setRegisterByID(register, 14);
            }
        }

        /**
         * Writes the connection settings back: ids 63, 64 and 65 of group 9 as three consecutive
         * unsigned 8-bit values from id 63's address, then register 66 of group 10 as one unsigned
         * 16-bit value with the literal handler "value". Failures propagate to run. Only register
         * 66 is set to state 3 afterwards; ids 63 to 65 keep their state.
         */
        public void writeConnection(Intent broadcastIntent) throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

            int[] array_ids = {63, 64, 65};

            short[] shorts_res = {0, 0, 0};

            MBRegister cur_register = getRegisterByID(array_ids[0], 9);
            int iRegisterAddress = cur_register.getRegAddress();
            for (int i = 0; i < array_ids.length; i++) {
                cur_register = getRegisterByID(array_ids[i], 9);
                // Short.parseShort accepts -32768 to 32767, so text outside that range, or text
                // that is not an integer, throws NumberFormatException before anything is sent.
                shorts_res[i] = Short.parseShort(cur_register.getRegValue());
            }
            ModbusObjects.WriteUnsigned8Registers(iRegisterAddress, shorts_res, shorts_res.length);

            // Assigning the shared field here means a failure of the next write reaches run's
            // SendError with register 66.
            register = getRegisterByID(66, 10);

            ModbusObjects.WriteUnsigned16Register(register.getRegAddress(),
                    Integer.parseInt(register.getRegValue()), "value");
            register.SetRegState(3);
            setRegisterByID(register, 10);

        }

        /**
         * Writes ids 1 to 12 of group 1 as twelve consecutive floats from id 1's address. All
         * twelve go to state 1, every value is parsed, one block write is sent and all go to state
         * 3; any parse or Modbus failure sets all twelve to 2 and broadcasts the error under
         * WRITE_KOEFFICIENTS_TECH. The local register variable shadows the shared field, which
         * this method leaves as it was.
         */
        public void write_koefficients(Intent broadcastIntent) {

            int[] array_ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
            float[] floats_res = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            MBRegister register, cur_register;

            try {
                TaskCode = Constants.WRITE_KOEFFICIENTS_TECH;
                SendStartStatus(broadcastIntent, TaskCode, 0);

                for(int i = 0; i < array_ids.length; i++) {
                    register = getRegisterByID(array_ids[i], 1);
                    register.SetRegState(1);
                    setRegisterByID(register, 1);
                }

                register = getRegisterByID(array_ids[0], 1);
                int iRegisterAddress = register.getRegAddress();

                for(int i = 0; i < array_ids.length; i++){
                    register = getRegisterByID(array_ids[i], 1);
                    // A NumberFormatException here stops the write before anything is sent.
                    floats_res[i] = Float.parseFloat(register.getRegValue());
                }

                ModbusObjects.WriteFloatRegisters(iRegisterAddress, floats_res, floats_res.length);

                for(int i = 0; i < array_ids.length; i++){
                    cur_register = getRegisterByID(array_ids[i], 1);
                    cur_register.SetRegState(3);
                    setRegisterByID(cur_register, 1);
                }

                SendFinishStatus(broadcastIntent, "");

            } catch (NumberFormatException e) {
                setErrorKoefficients(null);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusIOException e) {
                setErrorKoefficients(null);
                SendError(broadcastIntent, e.getMessage());
            } catch (ModbusSlaveException e) {
                setErrorKoefficients(null);
                SendError(broadcastIntent, e.getMessage());
            } catch (net.wimpi.modbus.ModbusException e) {
                setErrorKoefficients(null);
                SendError(broadcastIntent, e.getMessage());
            } catch (IOException e) {
                setErrorKoefficients(null);
                SendError(broadcastIntent, e.getMessage());
            }
        }

        /**
         * number is 1-based: 1 writes id 68 and 4 writes id 71. Values outside 1 to 4 throw
         * ArrayIndexOutOfBoundsException.
         */
        public void write_diapason(Intent broadcastIntent, int number) throws ModbusIOException, ModbusSlaveException, net.wimpi.modbus.ModbusException, IOException {

            int[] array_ids = {68, 69, 70, 71};
            MBRegister Register = getRegisterByID(array_ids[number-1], 12);

            // Logs the index, address and value under the tag TestLog before each write.
            Log.d("TestLog", "count: " + (number-1) + " group_id: 12" + " address: " + Register.getRegAddress()
            + " value: " + Register.getRegValue());

            // The value is parsed with Integer.parseInt, so bad text throws NumberFormatException,
            // which reaches run's WRITE_DIAPASONS_TECH catch together with any Modbus failure.
            ModbusObjects.WriteUnsigned16Register(Register.getRegAddress(),
                    Integer.parseInt(Register.getRegValue()), "value");
            Register.SetRegState(3);
            setRegisterByID(Register, 12);
        }

		void stop() {

		}
	}

}
