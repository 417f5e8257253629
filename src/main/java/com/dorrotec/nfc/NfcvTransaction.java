/*
 * Runs one Modbus request and response exchange over an NfcV tag, as an implementation of the
 * jamod ModbusTransaction interface. execute() first requires that a request and a tag are set. It
 * then wraps the tag in a ModbusNfcvTransport, connects the tag if it is not connected, and writes
 * the request, keeping the marker byte the transport returns. After waiting mDelay ms it polls
 * DataExchange.readModbusResponse until a reply passes the CRC check, carries that marker and
 * parses into a ModbusResponse. The tag sits in a static field shared by all instances, and the
 * retry and delay values come from MainActivity or the setters.
 */
package com.dorrotec.nfc;

import android.nfc.tech.NfcV;

import com.dorrotec.modbus.ModbusResponseEx;
import com.dorrotec.monitorvzljoter.MainActivity;
import com.dorrotec.monitorvzljoter.Nfcv_connection;

import java.io.IOException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class NfcvTransaction implements ModbusTransaction {

    private ModbusRequest mRequest;
    private ModbusResponse mResponse;
    /**
     * Static, so every instance uses the tag most recently taken from MainActivity by the no-arg
     * constructor; execute refuses to run while it is null.
     */
    private static NfcV NfcVTag;

    private ModbusNfcvTransport mTransport;
    /**
     * Extra attempts after the first: each loop in execute runs with retryCount from 0 to
     * mRetries, so 2 allows three tries.
     */
    private int mRetries = 2;
    /**
     * Milliseconds to wait after a write before reading, and between failed reads.
     */
    private int mDelay = 500;
    private int mConnectionRetries = 3;

    /**
     * Byte returned by writeMessage; a parsed response is accepted only when its first byte equals
     * it.
     */
    private byte mRequestMarker = 0x00;
    private static int iTransactionID = 0;

    /**
     * Takes delay, retries and the tag from MainActivity; setRequest must still be called before
     * execute.
     */
    public NfcvTransaction() throws IOException {
        setDelay(MainActivity.getDelay());
        setRetries((MainActivity.getRetries()));
        NfcVTag = MainActivity.getNfcvTag();
    }

    /**
     * Keeps the defaults of 500 ms and 2 retries, and relies on a tag already stored in the static
     * field.
     */
    public NfcvTransaction(ModbusRequest request) {
        setRequest(request);
    }

    private void CheckExecutable() throws ModbusException {
        if (mRequest == null || NfcVTag == null) {
            throw new ModbusException("Assertion failed, transaction not executable");
        }
    }

    @Override
    public void execute() throws ModbusException {
        try {
            CheckExecutable();
        } catch (ModbusException ex) {
            // The cause from CheckExecutable is replaced by this message, so the caller cannot
            // tell a missing request from a missing tag.
            throw new ModbusException("Невозможно запустить транзакцию");
        }
        try {
            this.mTransport = new ModbusNfcvTransport(NfcVTag);
        } catch (IOException ex) {

        }

        // Object.wait requires holding the monitor, so every timed pause below happens inside this
        // block and ends by timeout unless notified.
        synchronized (this.mTransport) {
            if ((NfcVTag != null) && (!NfcVTag.isConnected())) {
                // Up to mConnectionRetries + 1 attempts, 300 ms apart; with 3 that is four
                // connects. The first success ends the loop, the final failure throws.
                // IllegalStateException from connect() is ignored.
                for (int retryCount = 0; retryCount <= mConnectionRetries; retryCount++) {
                    try {
                        NfcVTag.connect();
                        break;
                    } catch (IOException x) {
                        if (retryCount == mConnectionRetries) {
                            throw new ModbusException("Не удалось выполнить соединение");
                        }
                        try {
                            this.mTransport.wait(300L);
                        } catch (InterruptedException ex) {
                        }
                    } catch (IllegalStateException x) {
                    }
                }
            }

            // Write loop: only a failed write reaches the counter update, because success breaks
            // out at once.
            int retryCount = 0;
            while (retryCount <= mRetries) {
                try {
                    mRequestMarker=this.mTransport.writeMessage(this.mRequest);
                    break;
                } catch (IOException ex) {
                    if (retryCount >= mRetries)
                        throw new ModbusException(ex.getMessage());
                    try {
                        this.mTransport.wait(500L);
                    } catch (InterruptedException ie) {
                        // An interrupted pause counts as an extra attempt, so a write failure can
                        // use up two tries.
                        retryCount++;
                    }
                    // a retry while block 0x60 still carries the current request marker counts too
                    try {
                        byte[] addrblck = DataExchange.readSingleBlock((byte) 0x60, NfcVTag, null);
                        if (addrblck[1] == Nfcv_connection.getModbusRequestExtend()) {
                            retryCount++;
                            continue;
                        }
                    } catch (IOException ecx) {
                    }
                }
                retryCount++;
            }

            // Gives the tag time to process the request before the first read.
            try {
                this.mTransport.wait(this.mDelay);
            } catch (InterruptedException ie) {
            }

            // The read phase starts with a fresh counter, independent of how many write attempts
            // were used.
            retryCount = 0;
            while (retryCount <= mRetries) {
                try {
                    byte[] response = DataExchange.readModbusResponse(NfcVTag, null);
                    if (response == null){
                        // A read that gave no answer fails like any other read error.
                        throw new IOException("Не удалось прочитать ответ");
                    }
                    // a zero address and function code means no answer yet, so the request is sent again
                    if ((response != null) && ((response[0] == 0) & (response[1] == 0))) {
                        if (retryCount >= mRetries) {
                            throw new ModbusIOException("Превышено количество попыток (" + retryCount + ")");
                        }
                        try {
                            mRequestMarker=this.mTransport.writeMessage(this.mRequest);
                            retryCount++;
                            try {
                                this.mTransport.wait(mDelay);
                            } catch (InterruptedException e2) {
                            }
                            continue;
                        } catch (IOException ex) {
                            if (retryCount >= mRetries)
                                throw new ModbusException(ex.getMessage());
                            try {
                                this.mTransport.wait(500L);
                            } catch (InterruptedException ie) {
                                retryCount++;
                            }
                            try {
                                byte[] addrblck = DataExchange.readSingleBlock((byte) 0x60, NfcVTag, null);
                                // In this path the retry is counted only when the second byte of
                                // block 0x60 differs from the extended marker; when it matches,
                                // control goes on to the CRC check of the same zero response.
                                if (addrblck[1] != Nfcv_connection.getModbusRequestExtend()) {
                                    retryCount++;
                                    continue;
                                }
                            } catch (IOException ecx) {
                                retryCount++;
                            }
                        }
                    }

                    // A bad CRC uses one attempt and waits a fixed 500 ms rather than mDelay.
                    if (!checkCRC(response)) {
                        if (retryCount >= this.mRetries) {
                            throw new ModbusIOException("Не совпадает CRC ответа");
                        }
                        retryCount++;
                        try {
                            this.mTransport.wait(500L);
                        } catch (InterruptedException e2) {
                        }
                        continue;
                    }

                    byte funktionCode = response[1];
                    if (funktionCode != 0) {
                        // A 256-byte buffer receives a zero unit byte, the function code and then
                        // the whole response, CRC included.
                        byte[] byteOut = new byte[256];
                        BytesInputStream bytesInputStream = new BytesInputStream(byteOut);
                        BytesOutputStream bytesOutputStream = new BytesOutputStream(byteOut);
                        bytesOutputStream.reset();
                        bytesOutputStream.writeByte(0);
                        bytesOutputStream.writeByte(funktionCode);

                        this.mResponse = ModbusResponseEx.createModbusResponse((int) funktionCode);
                        this.mResponse.setHeadless();
                        bytesOutputStream.write(response);
                        // The two header bytes are subtracted, so outSize equals response.length;
                        // for a 7-byte reply the buffer holds 9 bytes and outSize is 7.
                        int outSize = bytesOutputStream.size() - 2;
                        bytesInputStream.reset(byteOut, outSize);

                        // Parsing reads from the response array itself, limited to outSize bytes,
                        // with setHeadless meaning no transaction header is expected before it.
                        bytesInputStream.reset(response, outSize);
                        this.mResponse.setDataLength(outSize);
                        this.mResponse.readFrom(bytesInputStream);

                        // A valid reply with a different marker does not return; the loop counts
                        // it and reads again.
                        if (mRequestMarker == response[0])
                        {
                            Nfcv_connection.setModbusRequestExtend(Nfcv_connection.getModbusRequestExtend());
                            // A Modbus exception answer is the slave's refusal, not data.
                            if (this.mResponse instanceof ExceptionResponse)
                                throw new ModbusSlaveException(((ExceptionResponse) this.mResponse).getExceptionCode());
                            return;
                        }
                    } else {
                        throw new ModbusIOException("ILLEGAL FUNCTION CODE (" + (int) funktionCode + ") R(" + retryCount + ")");
                    }
                } catch (IOException ex) {
                    // Any IOException, including the one raised for a null read, ends the
                    // transaction on the last attempt; earlier ones wait mDelay before reading
                    // again.
                    if (retryCount == mRetries) {
                        throw new ModbusIOException(ex.getMessage());
                    }
                    try {
                        this.mTransport.wait(this.mDelay);
                    } catch (InterruptedException ie) {
                    }
                }
                retryCount++;
            }
            // No attempt gave the answer to this request.
            throw new ModbusIOException("Превышено количество попыток (" + retryCount + ")");
        }
    }

    /**
     * Recomputes the Modbus CRC over all but the last two bytes and compares the result with those
     * two bytes in order; for a 5-byte reply, bytes 0 to 2 are summed and checked against bytes 3
     * and 4.
     */
    private boolean checkCRC(byte[] response) {
        if (response == null) {
            throw new AssertionError();
        }
        // A response shorter than two bytes makes these indexes negative and throws
        // ArrayIndexOutOfBoundsException.
        byte firstByteCRC = response[(response.length - 2)];
        byte secondByteCRC = response[(response.length - 1)];
        byte[] responseWithoutCRC = new byte[response.length - 2];
        for (int i = 0; i < responseWithoutCRC.length; i++) {
            responseWithoutCRC[i] = response[i];
        }
        int[] responseCRC = ModbusUtil.calculateCRC(responseWithoutCRC, 0, responseWithoutCRC.length);

        // Each CRC word is cut to a byte before comparison, so only its low eight bits matter.
        return ((firstByteCRC == (byte) responseCRC[0]) & (secondByteCRC == (byte) responseCRC[1]));
    }

    @Override
    public ModbusRequest getRequest() {
        return this.mRequest;
    }

    @Override
    public void setRequest(ModbusRequest req) {
        this.mRequest = req;
    }

    @Override
    public ModbusResponse getResponse() {
        return this.mResponse;
    }

    public void setStringRequest(String req) {
    }

    @Override
    public int getRetries() {
        return this.mRetries;
    }

    @Override
    public void setRetries(int num) {
        this.mRetries = num;
    }

    @Override
    public int getTransactionID() {
        return iTransactionID;
    }

    public void setDelay(int d) {
        this.mDelay=d;
    }

    /**
     * Validity checking cannot be turned on here; this always reports false and the setter below
     * stores nothing.
     */
    @Override
    public boolean isCheckingValidity() {
        return false;
    }

    @Override
    public void setCheckingValidity(boolean b) {

    }

}
