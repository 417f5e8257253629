/*
 * Holds a diagnostics reply as a one-byte length followed by that many raw bytes, reading and
 * writing both parts in that order. The length and buffer fields are filled only by readData.
 */
package com.dorrotec.modbus;

import android.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class TestFunctionResponse extends ModbusResponse {

    int length;
    byte buf[];

    public TestFunctionResponse() {

    }

    public byte[] getBuf() {
        return buf;
    }

    public int getLength() {
        return length;
    }

    /**
     * Redeclared as public and delegating to the superclass; TestFunctionRequest.createResponse
     * calls it on the response it builds.
     */
    public void setFunctionCode(int i) {
        super.setFunctionCode(i);
    }

    public void readData(DataInput din) throws IOException {
        // The count is read as unsigned, so it ranges from 0 to 255, and a byte of 0xFF means 255
        // bytes follow.
        length = din.readUnsignedByte();
        Log.d("myLogs", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! length: " + length);

        buf = new byte[length];

        for (int i = 0; i < length; i++)
            buf[i] = din.readByte();
    }

    /**
     * Before readData has run, length is 0, so only a single 0 byte is written and the unset
     * buffer is never touched.
     */
    public void writeData(DataOutput dout) throws IOException {
        dout.writeByte(length);
        for (int i = 0; i < length; i++)
            dout.write(buf[i]);
    }
}
