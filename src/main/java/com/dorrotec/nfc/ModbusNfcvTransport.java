/*
 * Carries Modbus requests and answers over an NfcV tag using DataExchange. writeMessage turns a
 * request into bytes, remembers them as lastRequest and writes them to tag blocks. readResponse
 * waits 300 ms, reads the answer, picks a response object by function code and lets it parse the
 * answer through a byte input stream. The tag is held in a static field, so every instance uses
 * the tag given to the most recent constructor. Read failures surface as ModbusIOException, whose
 * message comes from byte 2 of the shared buffer.
 */
package com.dorrotec.nfc;

import android.nfc.tech.NfcV;

import com.dorrotec.modbus.ModbusFunctions;
import com.dorrotec.modbus.ModbusResponseEx;
import com.dorrotec.monitorvzljoter.Nfcv_connection;

import java.io.IOException;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusNfcvTransport {

    /**
     * Static and overwritten by each constructor, so all instances share the last tag.
     */
    private static NfcV NfcVTag;
    public static String sLogRequest;

    private byte[] inputBytes;

    /*- ModBus Transport Fields -*/
    private BytesInputStream mByteIn;
    private BytesOutputStream mByteInOut;
    private byte[] mInBuffer;

    private String sHex;

    public ModbusNfcvTransport(NfcV tag) throws IOException {
        prepareStreams(tag);
    }

    private void prepareStreams(NfcV tag) throws IOException {
        NfcVTag = tag;
        // One 256-byte array backs both streams: the output stream assembles the answer and the
        // input stream is first reset over it.
        mInBuffer = new byte[256];
        mByteIn = new BytesInputStream(mInBuffer);
        mByteInOut = new BytesOutputStream(mInBuffer);
    }

    public ModbusResponse readResponse() throws ModbusIOException, InterruptedException, NfcvException {
        ModbusResponse response = null;
        try {
            synchronized (mByteIn) {
                int dlength;
                // wait gives the device 300 ms to answer, on mByteIn, whose monitor is held here.
                mByteIn.wait(300);
                // A null result has no index 0, so the NullPointerException falls to the generic
                // handler below.
                inputBytes = DataExchange.readModbusResponse(NfcVTag, null);

                // A first byte of -1 (0xFF) is treated as a failed read. This IOException and the
                // function-code ModbusIOException are both caught below and replaced.
                if (inputBytes[0] != -1) {//id slave
                    if (inputBytes[1] == 0) {
                        throw new ModbusIOException("ILLEGAL FUNCTION CODE (" + inputBytes[1] + ")");
                    } else {//Function code
                        mByteInOut.reset();
                        mByteInOut.writeByte(inputBytes[0]);
                        mByteInOut.writeByte(inputBytes[1]);
                        response = ModbusResponseEx.createModbusResponse(inputBytes[1]);
                        response.setHeadless();
                        // The buffer holds unit and function bytes followed by the whole answer,
                        // so dlength equals the answer length. Example: a 9-byte answer gives size
                        // 11 and dlength 9.
                        mByteInOut.write(inputBytes);
                        dlength = mByteInOut.size() - 2;
                        if (Modbus.debug)
                            System.out.println("Response: " + ModbusUtil.toHex(mByteInOut.getBuffer(), 0, dlength + 2));
                        mByteIn.reset(mInBuffer, dlength);
                        sHex = ModbusUtil.toHex(mByteInOut.getBuffer(), 0, dlength + 2);
                        // The input stream is re-pointed at the answer array itself, so readFrom
                        // parses from its index 0 over dlength bytes; sHex was captured from the
                        // shared buffer just before.
                        mByteIn.reset(inputBytes, dlength);
                    }
                    if ( response != null ) {
                        response.setDataLength(dlength);
                        try {
                            response.readFrom(mByteIn); // if problem with reading the response....
                            return response;
                        }
                        catch (IOException ex) {
                            throw new NfcvException("Не удалось сформировать ответ", mByteIn.getBuffer());
                        }
                    }
                } else {
                    throw new IOException("Error reading response");
                }
            }
            return response;
        }
        catch (NfcvException ex){
            // This handler comes before the generic one so an NfcvException keeps its own message
            // and buffer instead of becoming a ModbusIOException.
            throw new NfcvException(ex.getMessage(), ex.getBuffer());
        }
        catch (Exception ex) {
            // Every other failure prints the last written request and is reported as a
            // ModbusIOException.
            System.err.println("Last request: " + ModbusUtil.toHex(lastRequest));
            if (ex.getMessage() != "Превышено время ожидания ответа")
                throw new ModbusIOException(getErrorCode(sHex));
            else
                throw new ModbusIOException("Превышено время ожидания ответа");
        }
    }

    /**
     * Set by writeMessage and printed when a read fails.
     */
    private byte[] lastRequest     = null;

    /**
     * The sHex argument is not used. The code comes from index 2 of the shared buffer, which after
     * a full fill is inputBytes[0]. If the failure came before the buffer was refilled, the byte
     * is left from an earlier answer, or is zero, which gives "UNKNOWN ERROR".
     */
    private String getErrorCode(String sHex) throws ModbusIOException{
        int aNfcErrorCode = mByteInOut.getBuffer()[2] & 0xff;
        String errorMessage;
        switch (aNfcErrorCode){
            case 0x01: errorMessage = "ILLEGAL FUNCTION (1)"; break;
            case 0x02: errorMessage = "ILLEGAL DATA ADDRESS (2)"; break;
            case 0x03: errorMessage = "ILLEGAL DATA VALUE (3)"; break;
            case 0x04: errorMessage = "FAILURE IN ASSOCIATED DEVICE (4)"; break;
            case 0x05: errorMessage = "ACKNOWLEDGE (5)"; break;
            case 0x06: errorMessage = "BUSY, REJECTED MESSAGE (6)"; break;
            case 0x07: errorMessage = "NAK-NEGATIVE ACKNOWLEDGMENT (7)"; break;
            default:   errorMessage = "UNKNOWN ERROR";
        }
        return errorMessage;
    }

    /**
     * Always returns null.
     */
    public ModbusRequest readRequest() throws ModbusIOException, NumberFormatException {
        return null;
    }

    public byte writeMessage(ModbusRequest modbusRequest) throws IOException{
        try{
            byte[] message = ModbusFunctions.getModbusArray(modbusRequest);
            lastRequest = message;
            DataExchange.writeModbusRequest(NfcVTag, null, message);
            // Returns the mark that readModbusResponse later compares with byte 1 of block 0x60.
            return Nfcv_connection.getModbusRequestExtend();
        } catch (IOException e){
            // Only the message is kept; the cause is not attached.
            throw new IOException(e.getMessage());
        }
    }
}
