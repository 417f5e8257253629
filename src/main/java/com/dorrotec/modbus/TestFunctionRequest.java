/*
 * Builds a diagnostics request with function code 8 whose payload is two 16-bit values, a
 * diagnostic code and a data value, and creates the matching TestFunctionResponse. The setters
 * must run before the request is written, since writeData sends whatever the fields hold, which is
 * 0 if nothing was set.
 */
package com.dorrotec.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class TestFunctionRequest extends ModbusRequest {

    private int diagnostic_code;
    private int data_code;
    public TestFunctionRequest() {

        setFunctionCode(8);
    }

    /**
     * The reply mirrors this request's framing. A headless request gets a headless reply with no
     * transaction or protocol ID; otherwise those IDs are copied. The unit ID and function code
     * are always copied.
     */
    public ModbusResponse createResponse() {
        TestFunctionResponse response = new TestFunctionResponse();
        if (isHeadless()) {
            response.setHeadless();
        } else {
            response.setTransactionID(getTransactionID());
            response.setProtocolID(getProtocolID());
        }
        response.setUnitID(getUnitID());
        response.setFunctionCode(getFunctionCode());
        return response;
    }

    public void setDiagnosticCode(int dc) {
        diagnostic_code = dc;
    }

    public void setDataCode(int dt) {
        data_code = dt;
    }

    /**
     * writeShort sends the low 16 bits high byte first, so diagnostic 0 and data 0x1234 go out as
     * 00 00 12 34.
     */
    public void writeData(DataOutput dout) throws IOException {
        dout.writeShort(diagnostic_code);
        dout.writeShort(data_code);
    }

    public void readData(DataInput din) throws IOException {

    }
}
