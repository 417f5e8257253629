/*
 * Holds the payload of the response made by GetDevNameRequest: one length byte followed by that
 * many raw bytes. readData fills length and buf, writeData emits them in the same layout, and the
 * getters expose them.
 */
package com.dorrotec.modbus;

import android.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class GetDevNameResponse extends ModbusResponse {
      
    byte[] buf;
    int length;
    
    public GetDevNameResponse() {
    }
    
    public byte[] getBuf()
    {
        return buf;
    }
    
    public int getLength()
    {
        return length;
    }

    @Override
    public void readData(DataInput dataInput) throws IOException {
        // readUnsignedByte yields 0 to 255, so buf never exceeds 255 bytes, and a length of 0
        // gives an empty array.
        length = dataInput.readUnsignedByte(); 
        Log.d("myLogs","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! length: " + length);
        
        buf = new byte[length];
        
        for( int i = 0; i < length; i++ ){
            buf[i] = dataInput.readByte();
        }
    }

    @Override
    public void writeData(DataOutput dataOutput) throws IOException {
        // writeByte keeps only the low 8 bits of length, which is the single length byte readData
        // expects back.
        dataOutput.writeByte(length);
      
        for( int i = 0; i < length; i++ ){
            dataOutput.write(buf[i]);           
        }        
    }

    @Override
    public void setFunctionCode(int functionCode) {
	super.setFunctionCode(functionCode);
    }
}
