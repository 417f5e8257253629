/*
 * Sends Modbus requests over an NFC-V transaction and hands back each reply as a byte frame with a
 * CRC appended. Every operation follows the same path: it builds a jamod request in headless mode,
 * stamps it with the unit ID from getSlaveAddress, takes a transaction from getTransaction,
 * executes it and stores the reply in the static mResponse. Most operations then return
 * getModbusArray(mResponse). The write-register operations return nothing and leave the reply only
 * in mResponse. Failures are rethrown as new exceptions of the same type that carry only the
 * message, or the slave's exception code.
 */
package com.dorrotec.modbus;

import android.util.Log;

import com.dorrotec.monitorvzljoter.Constants;
import com.dorrotec.monitorvzljoter.Nfcv_connection;
import com.dorrotec.nfc.DataExchange;
import com.dorrotec.nfc.NfcvException;
import com.dorrotec.nfc.NfcvTransaction;

import java.io.IOException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusFunctions {

    /**
     * Holds the reply of the most recent completed transaction from any operation here; the no-arg
     * getModbusArray and getModbus read it later, so it is shared state that each call overwrites.
     */
    private static ModbusResponse mResponse;

    public ModbusFunctions() {
    }

    // Parses the space-separated hex message into raw bytes and appends the CRC
    public static byte[] getModbusArray(ModbusResponse resp) {
        byte[] tab;

        // A null reply yields the one-byte array {0}, not an empty array or an exception.
        if (resp == null) {
            return new byte[] {0};
        }
        else {
            String hexMessage = resp.getHexMessage();

            // The hex text is ASCII, so each character becomes one byte; the code expects groups
            // of three characters, two hex digits plus one separator.
            byte[] req_arr = hexMessage.getBytes();

            Log.d("LOGTAG11", "getModbusArray in: " + DataExchange.toHex(req_arr));

            byte[] temp_buf = new byte[2];
            // Only complete three-character groups count: "01 03 " (6 chars) gives 4 digit chars
            // and 2 bytes, while "01 03" (5 chars) gives only 2 digits and 1 byte.
            byte[] temp_req_form = new byte[req_arr.length / 3 * 2];
            byte[] temp_req_form1 = new byte[req_arr.length / 3];
            byte[] temp_req_form3 = new byte[temp_req_form1.length + 2];

            int inc = 0, ind = 0, pos = 0;

            // Copies two characters, then skips the third (the separator): inc counts 0,1 while
            // copying, and on 2 it resets without copying, so "01 03 " becomes "0103".
            while (ind < temp_req_form.length) {
                if (inc != 2) {
                    temp_req_form[ind] = req_arr[pos];
                    inc++;
                    ind++;
                } else {
                    inc = 0;
                }
                pos++;
            }

            // Each pair of digit characters is parsed as base 16, e.g. "0A" becomes 10 and "FF"
            // becomes 255, which is cast to (byte)-1.
            for (int i = 0; i < temp_req_form1.length; i++) {
                inc = i * 2;
                temp_buf[0] = temp_req_form[inc];
                temp_buf[1] = temp_req_form[inc + 1];

                String str = new String(temp_buf);
                temp_req_form1[i] = (byte) Integer.parseInt(str, 16);
            }

            // The CRC covers every parsed message byte; calculateCRC returns two ints, and they
            // are appended in that order after the payload.
            int[] crc_temp = ModbusUtil.calculateCRC(temp_req_form1, 0, temp_req_form1.length);

            for (int i = 0; i < temp_req_form1.length; i++) {
                temp_req_form3[i] = temp_req_form1[i];
            }
            temp_req_form3[temp_req_form3.length - 2] = (byte) crc_temp[0];
            temp_req_form3[temp_req_form3.length - 1] = (byte) crc_temp[1];

            Log.d("LOGTAG11", "getModbusArray: " + DataExchange.toHex(temp_req_form3));

            tab = temp_req_form3;
        }

        return tab;
    }

    /**
     * Performs the same conversion as the overload that takes a response, but on the stored
     * mResponse, so it reflects whichever operation finished last.
     */
    public static byte[] getModbusArray() {
        byte[] tab;

        if (mResponse == null) {
            return new byte[] {0};
        }
        else {
            String hexMessage = mResponse.getHexMessage();

            byte[] req_arr = hexMessage.getBytes();

            byte[] temp_buf = new byte[2];
            byte[] temp_req_form = new byte[req_arr.length / 3 * 2];
            byte[] temp_req_form1 = new byte[req_arr.length / 3];
            byte[] temp_req_form3 = new byte[temp_req_form1.length + 2];

            int inc = 0, ind = 0, pos = 0;

            while (ind < temp_req_form.length) {
                if (inc != 2) {
                    temp_req_form[ind] = req_arr[pos];
                    inc++;
                    ind++;
                } else {
                    inc = 0;
                }
                pos++;
            }

            for (int i = 0; i < temp_req_form1.length; i++) {
                inc = i * 2;
                temp_buf[0] = temp_req_form[inc];
                temp_buf[1] = temp_req_form[inc + 1];

                String str = new String(temp_buf);
                temp_req_form1[i] = (byte) Integer.parseInt(str, 16);
            }

            int[] crc_temp = ModbusUtil.calculateCRC(temp_req_form1, 0, temp_req_form1.length);

            for (int i = 0; i < temp_req_form1.length; i++) {
                temp_req_form3[i] = temp_req_form1[i];
            }
            temp_req_form3[temp_req_form3.length - 2] = (byte) crc_temp[0];
            temp_req_form3[temp_req_form3.length - 1] = (byte) crc_temp[1];

            tab = temp_req_form3;
        }

        return tab;

    }

    /**
     * Packs bytes big-endian: {0x01, 0x02} gives 0x0102 = 258. With more than four bytes the
     * earliest ones are shifted out of the int, and an empty array gives 0.
     */
    public static int convertByteToInt(byte[] ln) {
        int cur_ln = 0;
        for (int i = 0; i < ln.length; i++)
            cur_ln = cur_ln << 8 | (ln[i] & 0xFF);
        return cur_ln;
    }

    /**
     * Serialises an outgoing request the same way as the response overloads. There is no null
     * check here, so requestBuff must be non-null.
     */
    public static byte[] getModbusArray(ModbusRequest requestBuff) {
        String hexMessage = requestBuff.getHexMessage();

        byte[] req_arr = hexMessage.getBytes();

        byte[] temp_buf = new byte[2];
        byte[] temp_req_form = new byte[req_arr.length / 3 * 2];
        byte[] temp_req_form1 = new byte[req_arr.length / 3];
        byte[] temp_req_form3 = new byte[temp_req_form1.length + 2];


        int inc = 0, ind = 0, pos = 0;

        while (ind < temp_req_form.length) {
            if (inc != 2) {
                temp_req_form[ind] = req_arr[pos];
                inc++;
                ind++;
            } else {
                inc = 0;
            }
            pos++;
        }

        for (int i = 0; i < temp_req_form1.length; i++) {
            inc = i * 2;
            temp_buf[0] = temp_req_form[inc];
            temp_buf[1] = temp_req_form[inc + 1];

            String str = new String(temp_buf);
            temp_req_form1[i] = (byte) Integer.parseInt(str, 16);
        }

        int[] crc_temp = ModbusUtil.calculateCRC(temp_req_form1, 0, temp_req_form1.length);

        for (int i = 0; i < temp_req_form1.length; i++) {
            temp_req_form3[i] = temp_req_form1[i];
        }
        temp_req_form3[temp_req_form3.length - 2] = (byte) crc_temp[0];
        temp_req_form3[temp_req_form3.length - 1] = (byte) crc_temp[1];

        return temp_req_form3;

    }

    /**
     * Needs a completed transaction first, because mResponse is dereferenced without a null check.
     */
    public static String getModbus() {
        return mResponse.getHexMessage();
    }

    /**
     * Reads count coils starting at the 1-based coil number ref.
     */
    public static byte[] ReadCoilStatus(int ref, int count) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        ReadCoilsRequest request = new ReadCoilsRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        // Converts the 1-based coil number to the 0-based wire address, so ref 1 is sent as 0.
        request.setReference(ref - 1); // начальный адрес
        request.setBitCount(count); // число подряд идущих регистров

        ModbusTransaction trans;
        try {
            // Of the three constants that getTransaction accepts, this always passes the NFC-V
            // one.
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            // The slave exception is rebuilt with the slave's exception code.
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Reads count discrete inputs, numbered in the 10001-based input range.
     */
    public static byte[] ReadInputStatus(int ref, int count) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        ReadInputDiscretesRequest request = new ReadInputDiscretesRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        // Subtracts the base, so input 10001 is sent as address 0 and input 10005 as address 4.
        request.setReference(ref - 10001); // начальный адрес

        request.setBitCount(count); // число подряд идущих регистров

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Reads count holding registers; unlike the coil and input reads, ref is sent as-is, with no
     * base subtracted.
     */
    public static byte[] ReadHoldingRegisters(int ref, int count) throws ModbusIOException, ModbusSlaveException, NfcvException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref);
        request.setWordCount(count);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            Log.e("NFCV TRANSACTION", "ModbusIOException in ReadMultipleRegisters: " + e.getMessage());
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (NfcvException e) {
            throw new NfcvException(e.getMessage(), e.getBuffer());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Reads count input registers; ref is passed through without an offset.
     */
    public static byte[] ReadInputRegisters(int ref, int count) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        ReadInputRegistersRequest request = new ReadInputRegistersRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref);
        request.setWordCount(count);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * The coil number is 1-based, like ReadCoilStatus: ref 1 is sent as address 0.
     */
    public static byte[] ForceSingleCoil(int ref, boolean fl) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();

        WriteCoilRequest request = new WriteCoilRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref - 1); // начальный адрес
        request.setCoil(fl);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        // Returns the write-coil reply as a CRC-terminated byte frame.
        return getModbusArray(mResponse);
    }

    /**
     * Writes the bits of bv as consecutive coils starting at the 1-based coil ref.
     */
    public static byte[] ForceMultipleCoils(int ref, BitVector bv) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        WriteMultipleCoilsRequest request = new WriteMultipleCoilsRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref - 1); // начальный адрес
        request.setCoils(bv);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Unlike the other operations this is an instance method, and it returns nothing; the reply is
     * left in mResponse.
     */
    public void WriteSingleRegister(int ref, Register regi) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // Clearing mResponse first means a failed transaction leaves it null rather than holding
        // the previous operation's reply.
        mResponse = null;

        byte unitid = getSlaveAddress();
        WriteSingleRegisterRequest request = new WriteSingleRegisterRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref);
        request.setRegister(regi);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        // Only runs after a successful execute, when mResponse has just been assigned.
        Log.d("TestLog", "Response(function 06): " + mResponse.getHexMessage());
    }

    /**
     * Writes consecutive registers starting at ref without an offset. The reply is not returned
     * and can be read afterwards through the no-arg getModbusArray.
     */
    public static void WriteMultipleRegisters(int ref, Register[] regi) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setReference(ref);
        request.setRegisters(regi);

        // Logs the outgoing request before the transaction is opened, so it is recorded even if
        // sending fails.
        Log.d("TestLog", "Request(function 16): " + request.getHexMessage());

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }

        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }
    }

    /**
     * Sends a request that carries only the unit ID and no payload fields, and returns the reply
     * frame.
     */
    public static byte[] GetDevName() throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        GetDevNameRequest request = new GetDevNameRequest();

        request.setHeadless();
        request.setUnitID(unitid);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }

        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Sends a request with a diagnostic code and a data value, each written as a 16-bit field by
     * TestFunctionRequest.
     */
    public static byte[] TestFunction(int dc, int dt) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte unitid = getSlaveAddress();
        TestFunctionRequest request = new TestFunctionRequest();

        request.setHeadless();
        request.setUnitID(unitid);
        request.setDiagnosticCode(dc);
        request.setDataCode(dt);

        ModbusTransaction trans;
        try {
            trans = getTransaction(Constants.NFCVTRANSACTION);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        try {
            trans.setRequest(request);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException e) {
            throw new ModbusIOException(e.getMessage());
        } catch (net.wimpi.modbus.ModbusSlaveException e) {
            throw new ModbusSlaveException(e.getType());
        } catch (net.wimpi.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }

        return getModbusArray(mResponse);
    }

    /**
     * Each of the three recognised protocol constants yields a new NfcvTransaction; any other
     * value returns null, and callers would then fail on setRequest.
     */
    public static ModbusTransaction getTransaction(int protocol) throws IOException {
        if ((protocol == Constants.BLUETOOTHTRANSACTION) || (protocol == Constants.TCPTRANSACTION) || (protocol == Constants.NFCVTRANSACTION))
            return new NfcvTransaction();
        else
            return null;
    }

    /**
     * The unit ID is fetched from the NFC-V connection on every call, so each request uses the
     * value current at that moment.
     */
    public static byte getSlaveAddress() {
        return Nfcv_connection.getModbusRequestExtend();
    }
}
