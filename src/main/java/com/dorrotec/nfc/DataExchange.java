/*
 * Builds ISO 15693 request frames, sends them with NfcV.transceive, and on top of that exchanges
 * Modbus frames through tag memory. A request is written in 4-byte chunks to blocks from 0x50. An
 * answer is read back from blocks from 0x60, but only after blocks 0 and 1 carry the expected
 * marks. setRequest lays out each frame from the flags table, the command code, an optional UID,
 * the block number and the command-specific payload. getMessage reads a text stream from block 3
 * onward in batches and halves the batch size when a read fails. Hex formatting helpers and a
 * bitwise CRC routine complete the class.
 */
package com.dorrotec.nfc;

import android.nfc.tech.NfcV;

import com.dorrotec.monitorvzljoter.Nfcv_connection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataExchange {

    /**
     * Indexed by a 4-bit value, so bytesToHex can turn each nibble into one upper-case digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each entry is one bit of the flags byte, most significant first. With every entry "0" the
     * flags byte is 0, and entry 5 also decides whether the UID is put into requests.
     */
    static final String[] flags =
            {   //80h
                    "0",
                    //40h
                    "0",
                    //20h
                    "0",
                    //10h
                    "0",
                    //8h
                    "0",
                    //4h
                    "0",
                    //2h
                    "0",
                    //1h
                    "0",
            };

    /**
     * Callers take the block's data from index 1 of the answer onward, as readModbusResponse and
     * getMessage do.
     */
    public static byte[] readSingleBlock(byte blockNumber, NfcV tag, byte[] uid) throws IOException {
        //get a read single block request
        byte code = 0x20; //0x20 = Read Single Block
        byte[] request = setRequest(code, blockNumber, (byte)0, uid, null,false);
        return tag.transceive(request);
    }

    /**
     * The blocks byte is sent unchanged as the count field after the block number.
     */
    public static byte[] readMultipleBlock(byte blockNumber, NfcV tag, byte[] uid, byte blocks) throws IOException {
        byte code = 0x23; //0x23 = Read Multiple Block
        byte[] request = setRequest(code, blockNumber, blocks, uid, null, false);
        return tag.transceive(request);
    }

    /**
     * data must hold at least four bytes; only data[0] to data[3] are sent.
     */
    public static byte[] writeSingleBlock(byte blockNumber, NfcV tag, byte[] uid, byte[] data) throws IOException {
        byte code = 0x21; //0x21 = Write Single Block
        byte[] request = setRequest(code, blockNumber, (byte)0, uid, data, false);
        return tag.transceive(request);
    }

    /**
     * Frame layout is flags, code, UID when flags[5] is "1", block number, payload, then two CRC
     * bytes when addCRC is set. Example with all flags "0" and no CRC: reading block 5 gives the 3
     * bytes {0x00,0x20,0x05}, and a write gives 7 bytes with the data at indexes 3 to 6.
     */
    private static byte[] setRequest(byte code, byte blockNumber, byte blocks, byte[] uid, byte[] data, boolean addCRC){
        int uidLength = 0;
        int requestLength = 0;
        int crcLength = 0;
        // uid is touched only when this flag is "1", so callers may pass null while it stays "0".
        if (flags[5].equals("1"))
            uidLength = uid.length;
        if (addCRC)
            crcLength = 2;

        switch (code) {
            case (byte) 0x20: requestLength = 3 + uidLength + crcLength;
                break;
            case (byte) 0x21: requestLength = 7 + uidLength + crcLength;
                break;
            case (byte) 0x23: requestLength = 4 + uidLength + crcLength;
                break;
            case (byte) 0x2b: requestLength = 2 + uidLength + crcLength;
                break;
            default: requestLength = uidLength + crcLength;
                break;
        }

        byte[] storageArray = new byte[requestLength];
        storageArray[0] = getFlagsByte();
        storageArray[1] = code;
        if (flags[5].equals("1"))
            for (int i = 0; i < uidLength; i++)
                storageArray[i+2] = uid[i];
        // getSystemInfo passes -1, so its 2-byte frame holds only flags and code.
        if (blockNumber != -1)
            storageArray[uidLength+2] = blockNumber;

        switch (code){
            case (byte) 0x20: {
                // The CRC covers every byte before the CRC slot. Of the int holding it, bytes 2
                // and 3 (the high and low byte of the short) are stored.
                byte[] crc = ByteBuffer.allocate(4).putInt(calcCRC(storageArray, requestLength - crcLength)).array();
                if (addCRC) {
                    storageArray[requestLength - crcLength] = crc[2];
                    storageArray[requestLength - crcLength + 1] = crc[3];
                }
                break;
            }
            case (byte) 0x21: {
                storageArray[uidLength + 3] = data[0];
                storageArray[uidLength + 4] = data[1];
                storageArray[uidLength + 5] = data[2];
                storageArray[uidLength + 6] = data[3];
                byte[] crc = ByteBuffer.allocate(4).putInt(calcCRC(storageArray, requestLength - crcLength)).array();
                if (addCRC) {
                    storageArray[requestLength - crcLength] = crc[2];
                    storageArray[requestLength - crcLength + 1] = crc[3];
                }
                break;
            }
            case (byte) 0x23: {
                // The count byte sits right after the block number.
                storageArray[uidLength + 3] = blocks; //item
                byte[] crc = ByteBuffer.allocate(4).putInt(calcCRC(storageArray, requestLength - crcLength)).array();
                if (addCRC) {
                    storageArray[requestLength - crcLength] = crc[2];
                    storageArray[requestLength - crcLength + 1] = crc[3];
                }
                break;
            }
            case (byte) 0x2b: {
                byte[] crc = ByteBuffer.allocate(4).putInt(calcCRC(storageArray, requestLength - crcLength)).array();
                if (addCRC) {
                    storageArray[requestLength - crcLength] = crc[2];
                    storageArray[requestLength - crcLength + 1] = crc[3];
                }
                break;
            }
            default:break;
        }
        return storageArray;
    }

    /**
     * Example: a 6-byte request writes block 0x50 with bytes 0 to 3 and block 0x51 with bytes 4,
     * 5, 0xFF, 0xFF. The result is always null.
     */
    public static byte[] writeModbusRequest(NfcV tag, byte[] uid, byte[] modbusRequestBytes) throws IOException{
        byte[] toWrite = new byte[4];
        int length 		= modbusRequestBytes.length;
        int blocks 		= length / 4;
        if (length % 4 != 0)
            blocks++;
        for (int i = 0; i < blocks; i++){
            for (int j = 0; j < 4; j++){
                int k = i * 4 + j;
                if (length > k)
                    toWrite[j] = modbusRequestBytes[k];
                else
                    toWrite[j] = (byte) 0xff;
            }
            DataExchange.writeSingleBlock((byte)(0x50+i), tag, uid, toWrite);
        }
        return null;
    }

    /**
     * Returns null unless block 0 byte 1 is 0xE1 and block 1 byte 1 is 0x03. It returns {0,0} when
     * the mark in block 0x60 differs from the one writeMessage returned; otherwise it returns the
     * answer bytes.
     */
    public static byte[] readModbusResponse(NfcV tag, byte[] uid) throws IOException{
        byte[] blockZero 	= DataExchange.readSingleBlock((byte)0, tag, uid);
        if (blockZero != null)
            if ((blockZero[1] & 0xff) == 0xe1){	//compare the Modbus mark in 2nd byte
                byte[] blockOne 	= DataExchange.readSingleBlock((byte)1, tag, uid);
                if (blockOne[1] == 0x03){
                    byte[] block96 		= DataExchange.readSingleBlock((byte)0x60, tag, uid);
                    if ((block96[1] & 0xff) != Nfcv_connection.getModbusRequestExtend())	//compare the Modbus mark in 2nd byte
                        return new byte[]{0x00,0x00};
                    // When byte 2 is 0x10 the data length is fixed at 3, an exception answer
                    // (function with bit 0x80) has none besides its code, otherwise byte 3 holds
                    // it; 5 extra bytes cover header and trailer, so length 4 reads 9 bytes in 3
                    // blocks.
                    byte length 		= (block96[2] & 0x80) != 0 ? 0 : block96[2] != 0x10 ? block96[3] : (byte) 0x03;
                    int bytesToRead = (length & 0xFF) + 5;
                    byte[] result 	= new byte[bytesToRead];
                    int blocksToRead = bytesToRead / 4;
                    if (bytesToRead % 4 != 0)
                        blocksToRead++;
                    for (int i = 0; i < blocksToRead; i++){
                        byte[] currentBlock = DataExchange.readSingleBlock((byte)(0x60 + i), tag, uid);
                        for (int j = 1; j < 5; j++){
                            // Maps data byte j of block i to one result index, so bytes 1 to 4 of
                            // block 0x60 fill result[0] to result[3] and bytes 1 to 4 of block
                            // 0x61 fill result[4] to result[7].
                            int ofst = j + 4 * i - 1;
                            // Reading stops at the end of the answer; a data or CRC byte may be 0xFF.
                            if (ofst < result.length)
                                result[ofst] 	= currentBlock[j];
                            else
                                return result;
                        }
                    }
                    return result;
                }
            }
        return null;
    }

    private static byte[] getMultipleReadResult(ArrayList<byte[]> tempList) {
        int i = 0, position = 0;
        for (int j = 0; j < tempList.size(); j++)
            i+= tempList.size();
        byte[] result = new byte[i];
        for (int j = 0; j < tempList.size(); j++){
            byte[] temp = tempList.get(j);
            for (int k = 0; k < temp.length; k++)
                result[k + position] = temp[k];
            position += tempList.size();
        }
        return result;
    }

    /**
     * Returns "" when the block 0 or block 1 marks are absent. Otherwise block 1 byte 2 gives the
     * number of blocks to read, and text is gathered until a 0xFE or 0xFF byte appears.
     */
    public static String getMessage(NfcV tag, byte[] uid) throws IOException{
        byte[] blockZero 	= DataExchange.readSingleBlock((byte)0, tag, uid);
        String message = "";
        if (blockZero != null)
            if ((blockZero[1] & 0xff) == 0xe1){	//compare the Modbus mark in 2nd byte
                byte[] blockOne 	= DataExchange.readSingleBlock((byte)1, tag, uid);
                int blocks = blockOne[2] & 0xff;
                byte[] result 	= new byte[blocks * 4];
                if (blockOne[1] == 0x03){
                    // The data from these two single reads is discarded and their failures are
                    // ignored.
                    try { DataExchange.readSingleBlock((byte)0x02, tag, uid); }
                    catch (IOException e) { }
                    try { DataExchange.readSingleBlock((byte)0x03, tag, uid); }
                    catch (IOException e) { }
                    int bt = 32;
                    // Ceiling division gives the number of batches. Example: 70 blocks with 32 per
                    // batch gives 3 batches.
                    int tempIter = (blocks + bt - 1) / bt;
                    int i = 0, k = 0;
                    ArrayList<byte[]> tempList = new ArrayList<byte[]>();
                    for (int j = 0; j < tempIter; j++){

                        byte[] temp;
                        try {
                            temp = DataExchange.readMultipleBlock((byte)(k + 3), tag, uid, (byte)bt);
                            // The next batch starts after the blocks actually returned, not after
                            // bt. Example: a 129-byte answer advances k by 32.
                            k += (temp.length - 1) / 4;
                            // Sized for bt blocks plus four bytes; any byte not filled stays zero
                            // and becomes part of the string.
                            byte[] result1 = new byte[bt * 4 + 4];
                            for (int j3 = 1; j3 < temp.length; j3++){
                                int currentByte = temp[j3] & 0xff;
                                // A 0xFE or 0xFF byte ends the message; only the bytes before it
                                // are appended before returning.
                                if (currentByte != 0xfe & currentByte != 0xff)
                                    result1[j3 - 1] = temp[j3];
                                else{
                                    final byte[] finalsortedResult = new byte[j3 - 1];
                                    for (int ij = 0; ij < j3 - 1; ij++)
                                        finalsortedResult[ij] = result1[ij];
                                    message += new String(finalsortedResult);
                                    return message;
                                }
                            }
                            message += new String(result1);
                        } catch(IOException e){
                            // Gives up after more than 50 failed reads in total.
                            if (i > 50)
                                throw new IOException("Не удалось прочитать сообщение");
                            // on read failure retry with a smaller block count
                            if (bt != 1)
                                bt = bt / 2;
                            // Batch count is recomputed for the smaller size, and j-- repeats the
                            // same iteration index. The size goes 32, 16, 8 and so on, stopping at
                            // 1.
                            tempIter = (blocks + bt - 1) / bt;
                            i++;
                            j--;
                        }
                    }
                    return message;
                }
            }
        return message;
    }

    /**
     * With all flags "0" the request is the 2 bytes {0x00,0x2B}.
     */
    public static byte[] getSystemInfo(NfcV tag) throws IOException {
        byte[] request = setRequest((byte)0x2b, (byte)-1, (byte) 0, null, null,false);
        return tag.transceive(request);
    }

    /**
     * Example: {0x0A,(byte)0xFF} becomes "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lower-case digits after a "0x" prefix: {0x0A} gives "0x0a", and null gives just "0x".
     */
    public static String toHex(byte[] bytes) {
        String hex = String.format("0x");
        if (bytes == null)
            return hex;
        for (int i = 0, length = bytes.length; i < length; ++i) {
            hex = hex.concat(String.format("%02x", bytes[i]));
        }
        return hex;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and start value 0, taking each byte most significant
     * bit first over the first length bytes.
     */
    private static short calcCRC(byte[] data, int length){
        short crc = 0x0000;
        short polynomial = 0x1021;
        for (int i = 0; i < length; i++){
            byte b = data[i];
            for (int j = 0; j < 8; j++){
                boolean bit = ((b   >> (7-j) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * Joins the eight entries into a binary string and parses it. Example: only entry 5 set gives
     * "00000100", which is 0x04, and "10000000" casts to -128.
     */
    private static byte getFlagsByte(){
        String resultStringByte;
        Byte result = 0;
        resultStringByte = "";
        for(int i = 0; i < 8; i++)
            resultStringByte += flags[i];
        result = ((byte) Integer.parseInt(resultStringByte,2));
        return result;
    }
}
