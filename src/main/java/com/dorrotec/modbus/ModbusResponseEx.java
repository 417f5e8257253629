/*
 * Maps a numeric Modbus function code to an empty jamod response object of the matching type. This
 * includes the TestFunctionResponse and GetDevNameResponse types from this package. The class
 * itself carries no payload: its serialisation methods are empty and readFrom only logs.
 */
package com.dorrotec.modbus;

import android.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;

public class ModbusResponseEx extends ModbusResponse {

    public ModbusResponseEx() {
    }

    /**
     * Empty, so an instance of this class serialises no data bytes.
     */
    @Override
    public void writeData(DataOutput dout) throws IOException {

    }

    @Override
    public void readData(DataInput din) throws IOException {
    }

    public void readFrom(DataOutput dout) {
        Log.d("MODBUS_RESPONSE", "readFrom");
    }

    /**
     * Codes 1–6, 8, 15, 16 and 17 get their matching response type. Code 65 returns null, so
     * callers must check for it. Any other code, such as 7, gets a jamod ExceptionResponse.
     */
    public static ModbusResponse createModbusResponse(int functionCode) {
        Log.d("MODBUS_RESPONSE", "functionCode: " + functionCode);
        ModbusResponse response;
        switch (functionCode) {
            case 1:
                response = new ReadCoilsResponse();
                break;
            case 2:
                response = new ReadInputDiscretesResponse();
                break;
            case 3:
                response = new ReadMultipleRegistersResponse();
                break;
            case 4:
                response = new ReadInputRegistersResponse();
                break;
            case 5:
                response = new WriteCoilResponse();
                break;
            case 6:
                response = new WriteSingleRegisterResponse();
                break;
            case 8:
                response = new TestFunctionResponse();
                break;
            case 15:
                response = new WriteMultipleCoilsResponse();
                break;
            case 16:
                response = new WriteMultipleRegistersResponse();
                break;
            case 17:
                response = new GetDevNameResponse();
                break;
            case 65:
                response = null;
                break;

            default:
                response = new ExceptionResponse();
        }

        return response;
    }
}
