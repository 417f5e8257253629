/*
 * A Modbus exception carrying its own message text plus a byte buffer, such as the input stream's
 * data in readResponse.
 */
package com.dorrotec.nfc;

import net.wimpi.modbus.ModbusException;

public class NfcvException extends ModbusException {
    private String sMessage;
    /**
     * Holds the given array itself, without copying it.
     */
    private byte[] mBuffer;
    public NfcvException(String message, byte[] data){
        super();
        sMessage = message;
        mBuffer = data;
    }

    @Override
    public String getMessage() {
        // Returns the message stored here, since super() is called without one.
        return sMessage;
    }

    public byte[] getBuffer(){
        return mBuffer;
    }
}
