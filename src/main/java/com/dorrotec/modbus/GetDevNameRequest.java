/*
 * Builds a Modbus request with function code 0x11 that carries no data bytes, and creates the
 * matching GetDevNameResponse with the same unit ID and function code.
 */
package com.dorrotec.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class GetDevNameRequest extends ModbusRequest {
    
    public GetDevNameRequest() {
        super();
	setFunctionCode(0x11);
    }

    @Override
    public ModbusResponse createResponse() {
	GetDevNameResponse res = new GetDevNameResponse();
        
	// Only framed requests copy the transaction and protocol IDs; a headless request has none, so
	// its response is just marked headless.
	if (!isHeadless()) {
	    res.setTransactionID(this.getTransactionID());
	    res.setProtocolID(this.getProtocolID());
	}
        else
	     res.setHeadless();
	res.setUnitID(getUnitID());
	res.setFunctionCode(getFunctionCode());
	
        return res;
    }

    /**
     * The request has no payload, so reading and writing its data do nothing.
     */
    @Override
    public void readData(DataInput dataInput) throws IOException {
        
    }

    @Override
    public void writeData(DataOutput dataOutput) throws IOException {
        
    }

}
