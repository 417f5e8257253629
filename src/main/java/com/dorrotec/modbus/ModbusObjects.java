/*
 * Converts typed values to and from Modbus registers for the app, sending every request through
 * ModbusFunctions and the jamod ModbusUtil byte helpers. The read and write methods take register
 * numbers in 4xxxxx or 3xxxxx form and subtract 400001 or 300001 to get a zero-based offset. For
 * reads, TableType 0 selects holding registers and 1 selects input registers. Writes split each
 * value into big-endian 16-bit words and make one WriteMultipleRegisters call; reads skip the
 * first three bytes of the returned buffer and rebuild floats, ints, shorts or bytes from the data
 * bytes, padding or zeroing short responses. Failures are re-thrown as fresh exceptions of the
 * same type with the same message, except that the multi-register reads decode the buffer an
 * NfcvException carries.
 */
package com.dorrotec.modbus;

import android.util.Log;

import com.dorrotec.monitorvzljoter.Utility;
import com.dorrotec.nfc.DataExchange;
import com.dorrotec.nfc.NfcvException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * Has no fields, so the static methods share no state here; getByteCount and getRecordCount are
 * instance methods but read nothing from the instance.
 */
public class ModbusObjects {
    /**
     * Scales f_val by an operation string of the form "value*N" or "value/N", where N is a decimal
     * integer; an op with neither sign returns f_val unchanged, so "" leaves the value as it is.
     */
    public static float PrepareFloat(String op, float f_val){
        Pattern multiply = Pattern.compile("\\*{1}");
        Pattern division = Pattern.compile("/{1}");
        Pattern multiplyOp = Pattern.compile("value\\*");
        Pattern divisionOp = Pattern.compile("value/");
        boolean mult = multiply.matcher(op).find();
        boolean div = division.matcher(op).find();
        float result = f_val;
        if(mult){
            // The text after "value*" is parsed: "value*10" with 2.5 gives 25.0. If a '*' appears
            // without the "value*" prefix, the split has one element and [1] throws
            // ArrayIndexOutOfBoundsException; a non-integer N makes parseInt throw
            // NumberFormatException.
            String number = multiplyOp.split(op)[1];
            result = Integer.parseInt(number) * f_val;
        }
        // a division takes precedence and applies to the original value
        if(div){
            // "value/4" with 10.0 gives 2.5; because the division is in float, "value/0" gives
            // Infinity, or NaN when f_val is 0.
            String number = divisionOp.split(op)[1];
            result = f_val / Integer.parseInt(number);
        }
        return result;
    }

    /**
     * Writes one float as two consecutive holding registers, after scaling it with PrepareFloat
     * using nfcv_operation.
     */
    public static void WriteFloatRegister(int register_address, float f_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] reg1 = new byte[2];
        byte[] reg2 = new byte[2];

        byte[] reg = null;
        // floatToRegisters yields the four IEEE 754 bytes, high byte first: 1.0f becomes 3F 80 00
        // 00, so the first register gets 0x3F80 and the second gets 0x0000.
        reg = ModbusUtil.floatToRegisters(PrepareFloat(nfcv_operation,f_val));
        reg1[0] = reg[0];
        reg1[1] = reg[1];
        reg2[0] = reg[2];
        reg2[1] = reg[3];

        sr1.setValue(reg1);
        sr2.setValue(reg2);
        val[0] = sr1;
        val[1] = sr2;
        // Holding register numbers start at 400001, so 400011 becomes offset 10; a number below
        // 400001 gives a negative offset, which is passed on unchecked.
        int write_address = register_address - 400001;
        try{
            // Each catch builds a new exception carrying only the message, so the original stack
            // trace is not passed on.
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            // The slave exception is rebuilt with code 0, so the exception code the device sent
            // does not reach the caller.
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Writes a 32-bit int as two registers, high word first: 70000 (0x00011170) becomes 0x0001
     * then 0x1170.
     */
    public static void WriteUnsigned32Register(int register_address, int u32_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] reg1 = new byte[2];
        byte[] reg2 = new byte[2];

        byte[] reg = null;
        reg = ModbusUtil.intToRegisters(u32_val);
        reg1[0] = reg[0];
        reg1[1] = reg[1];
        reg2[0] = reg[2];
        reg2[1] = reg[3];

        sr1.setValue(reg1);
        sr2.setValue(reg2);
        val[0] = sr1;
        val[1] = sr2;
        int write_address = register_address - 400001;
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Uses the same encoding as the unsigned write, since intToRegisters only lays out the bits:
     * -2 becomes 0xFFFF then 0xFFFE.
     */
    public static void WriteSigned32Register(int register_address, int s32_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] reg1 = new byte[2];
        byte[] reg2 = new byte[2];

        byte[] reg = null;
        reg = ModbusUtil.intToRegisters(s32_val);
        reg1[0] = reg[0];
        reg1[1] = reg[1];
        reg2[0] = reg[2];
        reg2[1] = reg[3];

        sr1.setValue(reg1);
        sr2.setValue(reg2);
        val[0] = sr1;
        val[1] = sr2;
        int write_address = register_address - 400001;
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Writes the low 16 bits of u16_val to one holding register.
     */
    public static void WriteUnsigned16Register(int register_address, int u16_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[1];
        SimpleRegister sr = new SimpleRegister(1);
        byte[] reg = null;
        // The cast to short keeps the same 16 bits, so 40000 becomes -25536 as a short but is
        // still sent as bytes 0x9C 0x40.
        reg = ModbusUtil.unsignedShortToRegister((short)u16_val);
        Log.d("TestLog", "buf: " + reg);
        sr.setValue(reg);
        val[0] = sr;
        int write_address = register_address - 400001;
        try{
            Log.d("TestLog", "register_address: "+ write_address);
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());

        }
    }
    /**
     * Writes one register with the two's-complement bytes of the low 16 bits: -200 is sent as 0xFF
     * 0x38.
     */
    public static void WriteSigned16Register(int register_address, int s16_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[1];
        SimpleRegister sr = new SimpleRegister(1);
        byte[] reg = null;
        reg = ModbusUtil.shortToRegister((short)s16_val);
        sr.setValue(reg);
        val[0] = sr;
        int write_address = register_address - 400001;
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Writes one register holding only the low byte of u8_val.
     */
    public static void WriteUnsigned8Register(int register_address, int u8_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[1];
        SimpleRegister sr = new SimpleRegister(1);
        // unsignedByteToInt masks to 0..255 after the byte cast: 300 becomes 44 and -1 becomes
        // 255.
        int reg = ModbusUtil.unsignedByteToInt((byte)u8_val);
        sr.setValue(reg);
        val[0] = sr;
        int write_address = register_address - 400001;
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Uses the same masking as the unsigned 8-bit write, so the sign is not extended into the high
     * byte: -5 is written as 251 (0x00FB), not 0xFFFB.
     */
    public static void WriteSigned8Register(int register_address, int s8_val, String nfcv_operation) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[1];
        SimpleRegister sr = new SimpleRegister(1);
        int reg = ModbusUtil.unsignedByteToInt((byte)s8_val);
        sr.setValue(reg);
        val[0] = sr;
        int write_address = register_address - 400001;
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Reads two registers and decodes them as a big-endian IEEE 754 float.
     */
    public static float ReadFloatRegister(int register_address, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        // Only TableType 0 (holding, 400001 base) and 1 (input, 300001 base) change the address
        // and issue a read.
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,2);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,2);
                    break;
            }

            byte[] newBuf = new byte[4];
            for(int i = 0; i <= 3; i++){
                // Data starts at buf[3], so the float comes from buf[3..6]. Each missing byte is
                // replaced by zero on its own: a 5-byte buffer gives buf[3], buf[4], 0, 0, which
                // keeps only the high word.
                newBuf[i] = (buf.length <= i+3) ? 0 : buf[i+3];
            }
            return ModbusUtil.registersToFloat(newBuf);
        }catch(ModbusIOException ex){
            Log.e("NFCV TRANSACTION",  "ModbusIOException in ReadFloatRegister: " + ex.getMessage());
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Reads two registers and returns them as a 32-bit int, high word first.
     */
    public static int ReadUnsigned32Register(int start_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                start_address -= 400001;
                break;
            case 1:
                start_address -= 300001;
                break;
        }

        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(start_address,2);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(start_address,2);
                    break;
                case 3:
                    break;
                case 4:
                    break;

            }
            byte[] newBuf = new byte[4];
            for(int i = 0; i <= 3; i++){
                // a short response yields zero
                if(buf.length <= i+3){
                    newBuf = new byte[] {0,0,0,0};
                    break;
                }
                newBuf[i] = buf[i+3];
            }
            // The result is a signed int, so device values of 2^31 and above come back negative:
            // 0xFFFFFFFF returns -1, and a caller can recover the unsigned value with &
            // 0xFFFFFFFFL.
            return ModbusUtil.registersToInt(newBuf);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    public static int ReadSigned32Register(int register_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,2);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,2);
                    break;
                case 3:
                    break;
                case 4:
                    break;

            }
            byte[] newBuf = new byte[4];
            for(int i = 0; i <= 3; i++){
                newBuf[i] = (buf.length <= i+3) ? 0 : buf[i+3];
            }
            return ModbusUtil.registersToInt(newBuf);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Reads one register and returns its 16 bits as a Java short.
     */
    public static short ReadUnsigned16Register(int register_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch (TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,1);
                    break;

                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,1);
                    break;
                case 3:
                    break;
                case 4:
                    break;

            }
            byte[] newBuf = new byte[4];
            // The index i-2+3 is i+1, so newBuf takes buf[1..4]; a buffer shorter than 5 bytes
            // sets the whole result to 0.
            for(int i = 0; i <= 3; i++){
                // a short response yields zero
                if(buf.length <= i-2+3){
                    newBuf = new byte[] {0,0,0,0};
                    break;
                }
                newBuf[i] = buf[i-2+3];
            }
            // The short cast keeps only buf[3] and buf[4], the two data bytes. A register of
            // 0x9C40 returns -25536, and a caller gets 40000 back with & 0xFFFF.
            short i_res = (short)ModbusUtil.registersToInt(newBuf);
            Log.d("TestLog", "Value of u16: " + Integer.toString(i_res));
            return i_res;
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Reads one register and returns it as a signed short. Unlike the u16 read, there is no length
     * check, so a response under five bytes throws ArrayIndexOutOfBoundsException, which none of
     * the catch blocks handles.
     */
    public static short ReadSigned16Register(int register_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,1);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,1);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }

            // As for u16, newBuf takes buf[1..4] and the cast to short keeps buf[3] and buf[4],
            // the register's two data bytes, read as signed: 0xFF 0x38 gives -200.
            byte[] newBuf = new byte[4];
            for(int i = 0; i < 2; i++){
                switch(i){
                    case 0:
                        newBuf[0] = buf[1];
                        newBuf[1] = buf[2];
                        break;
                    case 1:
                        newBuf[2] = buf[3];
                        newBuf[3] = buf[4];
                        break;
                }
            }

            short s_res = (short)ModbusUtil.registersToInt(newBuf);
            Log.d("TestLog", "Value of s16: " + Integer.toString(s_res));

            return s_res;
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Reads one register and returns only its low data byte.
     */
    public static byte ReadUnsigned8Register(int register_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,1);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,1);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
            byte[] newBuf = new byte[4];
            for(int i = 0; i <= 3; i++){
                // Same buf[1..4] window as the u16 read, but each missing byte becomes 0
                // separately; a 4-byte buffer leaves newBuf[3], the byte that is kept, at 0.
                newBuf[i] = (buf.length <= i-2+3) ? 0 : buf[i-2+3];
            }
            // The byte cast keeps newBuf[3], which is buf[4]. A register of 0x00C8 returns -56,
            // and a caller gets 200 back with & 0xFF.
            return (byte)ModbusUtil.registersToInt(newBuf);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Same decoding as ReadUnsigned8Register; here the byte cast is read as signed, so a register
     * of 0x00FB logs and returns -5.
     */
    public static byte ReadSigned8Register(int register_address, String nfcv_operation, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,1);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,1);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
            byte[] newBuf = new byte[4];
            for(int i = 0; i <= 3; i++){
                newBuf[i] = (buf.length <= i-2+3) ? 0 : buf[i-2+3];
            }
            byte s_res = (byte)ModbusUtil.registersToInt(newBuf);
            Log.d("TestLog", "Value of s8: " + Integer.toString(s_res));

            return s_res;
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Builds a text value from the GetDevName response, starting at buf[3] and stopping at the
     * first zero byte or at the end of the buffer.
     */
    public static String getVersion() throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        byte[] buf = null;
        String result = "";
        try{
            buf = ModbusFunctions.GetDevName();
            byte[] newBuf = new byte[1];
            for(int i = 3; i < buf.length; i++){
                if(buf[i] == 0)
                    break;
                newBuf[0] = buf[i];
                // Each byte is decoded alone with the platform default charset, so only
                // single-byte characters come through as they were sent.
                result += new String(newBuf);
            }
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        return (result == "") ? "00.00.00.00" : result;
    }
    /**
     * Reads count registers and turns each one into a 4-character String taken from fixed
     * positions in the response.
     */
    public static String[] ReadRegisters(int register_address, int count, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        String[] result = new String[count];
        byte[] buf = null;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }

        try{
            switch(TableType){
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address,count);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address,count);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }

            // The value from Utility.getByteCount1 is only logged here and plays no part in the
            // result.
            int number_of = Utility.getByteCount1(new byte[] {buf[6], buf[7]});
            Log.d("TestLog", "NUMBER OF : " + Integer.toString(number_of));
            Log.d("TestLog", "NUMBER OF : " + Integer.toString((number_of / count)));

            for(int x = 0; x < count; x++){
                byte[] bData = new byte[4];
                for(int i = 0; i < 2; i++){
                    switch(i){
                        // Register x uses the byte pairs at 6x+9, 6x+10 and 6x+12, 6x+13, skipping
                        // 6x+11: x=0 takes 9, 10, 12, 13 and x=1 takes 15, 16, 18, 19. The buffer
                        // must hold at least 6*count+8 bytes, or indexing throws.
                        case 0: bData[0] = buf[x*6+9]; bData[1] = buf[x*6+10]; break;
                        case 1: bData[2] = buf[x*6+12]; bData[3] = buf[x*6+13]; break;
                    }
                }
                // new String uses the platform default charset on the four bytes.
                result[x] = new String(bData);
                Log.d("myLogs", "bData: " + new String(bData));
            }

        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
        return result;
    }
    /*
    *   class: float[]
    *   count: count all floats
    *   number_of_read = count_of_float * 2;
    * */
    public static float[] ReadFloatRegisters(int register_address, int count, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // array which will be return
        float fResult[] = new float[count];
        // buffer of bytes
        byte[] buf = null;
        // Each float spans two registers, so 3 floats need 6 registers, which is 12 data bytes.
        int number_of_read = count * 2;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try {
            switch (TableType) {
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address, number_of_read);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address, number_of_read);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
            // The hex dump happens inside the try, so a NfcvException skips it.
            Log.d("MULTI_READ", "buf: " + DataExchange.toHex(buf));
        } catch(NfcvException ex) {
            // A failed NFC transfer still supplies the bytes it received, which are decoded below;
            // missing floats then come out as 0 instead of the call failing.
            buf = ex.getBuffer();
        } catch(ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch(ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch(ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch(IOException ex) {
            throw new IOException(ex.getMessage());
        }

        for(int x = 0; x < count; x++){
            byte[] bData = new byte[4];
            for(int i = 0; i <= 3; i++){
                // a short response yields zero
                if(buf.length <= i+3+(x*4)){
                    bData = new byte[] {0,0,0,0};
                    break;
                }
                // Float x uses buf[3+4x .. 6+4x]: with count 2, float 0 is buf[3..6] and float 1
                // is buf[7..10]. If any of the four bytes is missing, that float becomes 0.0.
                bData[i] = buf[i+3 + x*4];
            }

            fResult[x] = ModbusUtil.registersToFloat(bData);
            Log.d("MULTI_READ", "read float registers i: " + x + " fResult[i]: " + fResult[x]);
        }
        return fResult;
    }
    /**
     * Reads count / 2 pairs of (int, float), four registers per pair.
     * The result holds the int and the float of each pair one after the other.
     */
    public static Object[] ReadDoubleRegisters(int register_address, int count, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // array which will be return
        // contains 2 values per element
        // element[x] = int, float
        int[] iResult = new int[count / 2];
        float[] fResult = new float[count / 2];
        // Only 2*(count/2) slots get filled, so an odd count leaves the last slot null: count 3
        // reads 6 registers, fills result[0] and result[1], and leaves result[2] null.
        Object[] result = new Object[count];


        // buffer of bytes
        byte[] buf = null;
        // count*2 registers equals four registers per pair, eight data bytes per int-float pair.
        int number_of_read = count * 2;
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        try {
            switch (TableType) {
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address, number_of_read);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address, number_of_read);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        } catch(NfcvException ex) {
            // As in ReadFloatRegisters, a failed NFC transfer's partial buffer is decoded, and any
            // missing value becomes 0.
            buf = ex.getBuffer();
        } catch(ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch(ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch(ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch(IOException ex) {
            throw new IOException(ex.getMessage());
        }

        // index = x*8
        int length = count / 2;
        int index = 0;
        int buf_index = 0;

        while(index < length){
            // Pair index moves 8 bytes per step: index 1 decodes the int from buf[11..14] and the
            // float from buf[15..18].
            buf_index = index*8;

            // conver first part in integer
            byte[] iData = new byte[4];
            for(int i = 0; i <= 3; i++){
                // A missing byte zeroes only this int; the float that follows is checked on its
                // own.
                if(buf.length <= i+3+buf_index){
                    iData = new byte[] {0,0,0,0};
                    break;
                }
                iData[i] = buf[i+3 + buf_index];
            }
            int iRes = ModbusUtil.registersToInt(iData);
            Log.d("ModbusObjects", "iRes: " + iRes);
            iResult[index] = iRes;

            // convert secont part to float
            byte[] fData = new byte[4];
            for(int i = 0; i <= 3; i++){
                // The float sits right after the int, at buf[7..10] plus buf_index.
                if(buf.length <= i+7+buf_index){
                    fData = new byte[] {0,0,0,0};
                    break;
                }
                fData[i] = buf[i+7 + buf_index];
            }

            float fRes = ModbusUtil.registersToFloat(fData);
            Log.d("ModbusObjects", "fRes: " + fRes);
            fResult[index] = fRes;

            // The int and float are autoboxed, so callers read result[2k] as Integer and
            // result[2k+1] as Float.
            result[(index*2)] = iResult[index];
            result[(index*2)+1] = fResult[index];

            buf_index = 0;
            index = index + 1;
        }

        return result;
    }
    /**
     * length of array will receiving equal word count
     */
    public static int[] ReadUnsigned16Registers(int register_address, int count, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // Reads count registers and returns each one as an int from 0 to 65535.
        int[] result = new int[count];
        // convert table type to register address
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        // byte buffer of read function
        byte[] buf = null;
        try {
            switch (TableType) {
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address, count);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address, count);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        } catch(NfcvException ex) {
            // A failed NFC transfer's buffer is decoded anyway; any register past its end reads as
            // 0.
            buf = ex.getBuffer();
        } catch(ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch(ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch(ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch(IOException ex) {
            throw new IOException(ex.getMessage());
        }
        Log.d("READ_RESPONSE", "ReadUnsigned8Registers: " + DataExchange.toHex(buf) + " number: " + count);
        for(int x = 0; x < count; x++){
            Log.d("READ_RESPONSE", " i: " + x);
            byte[] bData = new byte[4];
            bData[0] = 0; bData[1] = 0;
            // the two bytes of each register go into the low half of bData
            for(int i = 2; i < 4; i++){
                if(buf.length <= i-2+3+(x*2)){
                    bData = new byte[] {0,0,0,0};
                    break;
                }
                // i-2+3+2x places register x at buf[3+2x] and buf[4+2x] in bData[2..3], with the
                // high half zero: for x=1 that is buf[5] and buf[6], and bytes 0x9C 0x40 give
                // 40000.
                bData[i] = buf[i-2+3+(x*2)];
            }
            Log.d("READ_RESPONSE", " i: " + x + " bData: " + DataExchange.toHex(bData));

            // Because the high two bytes are zero, registersToInt never yields a negative value
            // here.
            result[x] = (ModbusUtil.registersToInt(bData));
        }
        return result;
    }
    /**
     * length of array will receiving equal word count
     */
    public static int[] ReadUnsigned8Registers(int register_address, int count, int TableType) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // Same request and decoding as ReadUnsigned16Registers: each result holds the register's
        // full 16 bits, 0 to 65535.
        int[] result = new int[count];
        // convert table type to register address
        switch(TableType) {
            case 0:
                register_address -= 400001;
                break;
            case 1:
                register_address -= 300001;
                break;
        }
        // byte buffer of read function
        byte[] buf = null;
        try {
            switch (TableType) {
                case 0:
                    buf = ModbusFunctions.ReadHoldingRegisters(register_address, count);
                    break;
                case 1:
                    buf = ModbusFunctions.ReadInputRegisters(register_address, count);
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        } catch(NfcvException ex) {
            // The partial buffer from a failed NFC transfer is decoded, so registers beyond its
            // end come out 0.
            buf = ex.getBuffer();
        } catch(ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch(ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch(ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch(IOException ex) {
            throw new IOException(ex.getMessage());
        }
        Log.d("READ_RESPONSE", "ReadUnsigned8Registers: " + DataExchange.toHex(buf) + " number: " + count);
        for(int x = 0; x < count; x++){
            Log.d("READ_RESPONSE", " i: " + x);
            byte[] bData = new byte[4];
            bData[0] = 0; bData[1] = 0;
            // the two bytes of each register go into the low half of bData
            for(int i = 2; i < 4; i++){
                if(buf.length <= i-2+3+(x*2)){
                    bData = new byte[] {0,0,0,0};
                    break;
                }
                bData[i] = buf[i-2+3+(x*2)];
            }
            Log.d("READ_RESPONSE", " i: " + x + " bData: " + DataExchange.toHex(bData));

            // Nothing masks the result to one byte, so a register of 0x0123 returns 291.
            result[x] = ModbusUtil.registersToInt(bData);
        }
        return result;
    }
    /**
     * Writes the first number floats of df_val as 2*number consecutive holding registers in one
     * call; df_val must hold at least number elements.
     */
    public static void WriteFloatRegisters(int register_address, float[] df_val, int number) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[number*2];
        int write_address = register_address - 400001;
        for(int i = 0; i < number; i++){
            SimpleRegister sr1 = new SimpleRegister(1);
            SimpleRegister sr2 = new SimpleRegister(1);
            byte[] reg1 = new byte[2];
            byte[] reg2 = new byte[2];
            // Unlike WriteFloatRegister, no PrepareFloat scaling is applied; the value is sent as
            // given.
            byte[] reg = ModbusUtil.floatToRegisters(df_val[i]);
            reg1[0] = reg[0];
            reg1[1] = reg[1];
            reg2[0] = reg[2];
            reg2[1] = reg[3];
            sr1.setValue(reg1);
            sr2.setValue(reg2);

            // Float i fills slots 2i (high word) and 2i+1 (low word), so floats land back to back
            // starting at write_address.
            val[(i*2)+0] = sr1;
            val[(i*2)+1] = sr2;
        }

        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Writes the first number entries of ui8_val, one register each, holding only the low byte of
     * each.
     */
    public static void WriteUnsigned8Registers(int register_address, short[] ui8_val, int number) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[number];
        int write_address = register_address - 400001;

        for(int i = 0; i < number; i++){
            SimpleRegister sr = new SimpleRegister(1);
            // The byte cast and mask keep 0..255: 300 is written as 44 and -1 as 255.
            sr.setValue(ModbusUtil.unsignedByteToInt((byte)ui8_val[i]));
            val[i] = sr;
        }
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }
    /**
     * Writes the first number shorts of ui16_val, one register each, as their raw 16 bits.
     */
    public static void WriteUnsigned16Registers(int register_address, short[] ui16_val, int number) throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        Register[] val = new Register[number];
        int write_address = register_address - 400001;

        for(int i = 0; i < number; i++){
            SimpleRegister sr = new SimpleRegister(1);
            // The short is widened and its low 16 bits are sent big-endian, so -1 is written as
            // 0xFFFF, which is 65535.
            sr.setValue(ModbusUtil.unsignedShortToRegister(ui16_val[i]));
            val[i] = sr;
        }
        try{
            ModbusFunctions.WriteMultipleRegisters(write_address, val);
        }catch(ModbusIOException ex){
            throw new ModbusIOException(ex.getMessage());
        }catch(ModbusSlaveException ex){
            throw new ModbusSlaveException(0);
        }catch(ModbusException ex){
            throw new ModbusException(ex.getMessage());
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Parses a decimal value spread over fixed positions of a text frame: characters 6 and 7 give
     * the number of two-character groups, and the groups are joined and parsed as one decimal
     * number.
     */
    public int getByteCount(String ADUeng) {
        byte[] count = new byte[2];
        byte[] buff = ADUeng.getBytes();
        count[0] = buff[6]; count[1] = buff[7];
        // The two characters at 6 and 7 must be decimal digits, or parseInt throws
        // NumberFormatException.
        int iCount = Integer.parseInt(new String(count));
        byte[] byteCount = new byte[iCount * 2];
        // Only i from 0 to 3 has a case, so at most four groups, taken from 9-10, 12-13, 15-16 and
        // 18-19, are copied into byteCount.
        for(int i = 0; i <= iCount-1; i++){
            switch(i){
                case 0: byteCount[0] = buff[9]; byteCount[1] = buff[10]; break;
                case 1: byteCount[2] = buff[12]; byteCount[3] = buff[13]; break;
                case 2: byteCount[4] = buff[15]; byteCount[5] = buff[16]; break;
                case 3: byteCount[6] = buff[18]; byteCount [7] = buff[19]; break;
            }
        }
        // The groups are joined before parsing: a count of "02" with groups "12" and "34" gives
        // "1234", which returns 1234.
        iCount = Integer.parseInt(new String(byteCount));
        return iCount;
    }

    /**
     * Adds two time spans and asks Utility.getRecordCount how many records they cover for
     * TableType. begin_date1 pairs with end_date1 and begin_date2 with end_date2, although the
     * parameters come in the order 2, 1, 2, 1.
     */
    public int getRecordCount(Date begin_date2, Date begin_date1, Date end_date2, Date end_date1, int TableType)
    {

        Calendar calBDate1 = Calendar.getInstance();
        Calendar calEDate1 = Calendar.getInstance();
        Calendar calBDate2 = Calendar.getInstance();
        Calendar calEDate2 = Calendar.getInstance();

        calBDate1.setTime(begin_date1);
        calEDate1.setTime(end_date1);
        calBDate2.setTime(begin_date2);
        calEDate2.setTime(end_date2);

        // A one-hour first span and a 30-minute second span give 3600000 + 1800000 ms, which is
        // 5400 s. Leftover milliseconds are truncated, and a span that ends before it begins
        // subtracts from the total.
        long totalSeconds = ((calEDate1.getTimeInMillis() - calBDate1.getTimeInMillis()) + (calEDate2.getTimeInMillis() - calBDate2.getTimeInMillis())) / 1000;
        Log.d("myLogs", "differense: " + totalSeconds);

        // The long returned by the helper is narrowed to int, so only its low 32 bits are kept.
        return (int)Utility.getRecordCount(totalSeconds, TableType);
    }
}
