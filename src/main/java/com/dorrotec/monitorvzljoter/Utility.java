/*
 * Static helpers that turn raw device data into values and text. They convert between int second
 * counts and Date, decode hex text and big-endian bytes, apply scaling expressions such as
 * "value*10" or "value/100" and a "%.Nf"-style decimal count, shift dates by calendar units, count
 * records in a span, and map type codes and device keys to numbers. getFormatedValue joins most of
 * this: it takes an MBRegister's raw value text and sends it through PrepareInt, PrepareFloat with
 * ParseUserFormatFloat, or parceBinary, depending on the register's data type and format. The one
 * piece of shared state is the static flag bFindDot, which findAndReplaceDot writes and
 * PrepareFloat(String, float) reads right afterwards.
 */
package com.dorrotec.monitorvzljoter;

import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.util.ModbusUtil;

public class Utility {

    /**
     * Set by every findAndReplaceDot call: true when the regex matched. There is one static copy
     * for all callers and threads, so its value only describes the most recent call.
     */
    private static boolean bFindDot;

    //*************************************DATA/TYME CONVERT****************************************
    public static String IntToDateTimeFormat(int dateTime, int type){
        // Any type value not listed below keeps this full time-and-date pattern.
        String strType = "HH:mm:ss dd-MM-yyyy";
        switch(type){
            case Constants.DATETIME: strType = "HH:mm:ss dd-MM-yyyy";        break;
            case Constants.DATE: strType = "dd-MM-yyyy";                 break;
            case Constants.YEAR: strType = "yyyy";                       break;
            case Constants.MOUNTH: strType = "MM";                         break;
            case Constants.DAY: strType = "dd";                         break;
            case Constants.TIME: strType = "HH:mm:ss";                   break;
            case Constants.HOUR: strType = "HH";                         break;
            case Constants.MIN: strType = "mm";                         break;
            case Constants.SEC: strType = "ss";                         break;
            case Constants.HOURMIN: strType = "HH:mm";                      break;
        }
        // SimpleDateFormat formats in the default time zone, including daylight saving.
        // IntToDateTime removes only the raw offset, so the printed digits reproduce the stored
        // wall-clock value when no daylight shift applies.
        SimpleDateFormat mdate = new SimpleDateFormat (strType);
        return mdate.format(IntToDateTime(dateTime));
    }
    public static Date IntToDateTime(int dateTime){
        // getRawOffset is in milliseconds, so dividing by 1000 gives seconds. With a +3 h offset
        // (10800 s), dateTime 10800 gives x = 0, which is the epoch instant. Multiplying by 1000L
        // keeps the millisecond product in long, so it cannot overflow int.
        int x = dateTime - TimeZone.getDefault().getRawOffset()/1000;
        return new Date(x*1000L);
    }
    public static int DateTimeToInt(Date dateTime){
        // This is the inverse of IntToDateTime: the raw zone offset is added back, so
        // DateTimeToInt(IntToDateTime(n)) returns n. The result is seconds of local standard time,
        // and the cast keeps it in int range.
        int x = TimeZone.getDefault().getRawOffset() / 1000;
        x += (int)(dateTime.getTime()/1000);
        return x;
    }

    //**********************************************************************************************
    public static int FourBytesToInt(byte[] result){
        // Reads the first four bytes as a big-endian int, and masking each with 0xFF stops sign
        // extension. For example {0x00, 0x00, 0x01, 0x02} gives 258, and {0xFF, 0xFF, 0xFF, 0xFF}
        // gives -1. The array must hold at least four bytes, and any bytes after them are ignored.
        return (result[0] & 0xFF) << 24 | (result[1] & 0xFF) << 16 | (result[2] & 0xFF) << 8 | (result[3] & 0xFF);
    }

    public static int TwoBytesToInt(byte[] result){
        // The big-endian unsigned value of the first two bytes, from 0 to 65535; {0x01, 0x02}
        // gives 258.
        return (result[0] & 0xFF) << 8 | (result[1] & 0xFF);
    }

    /**
     * msg holds ASCII hex digits, two per output byte. An odd trailing digit is dropped because
     * length/2 rounds down.
     */
    public static byte[] getByteArray(byte[] msg){
        int length;
        byte[] resultMsg, tmpMsg;
        length = msg.length / 2;
        resultMsg = new byte[length];
        for(int i = 0; i < length; i++){
            tmpMsg = new byte[2];
            tmpMsg[0] = msg[2*i];
            tmpMsg[1] = msg[2*i+1];
            // The two characters are read as hex from 0 to 255, and the byte cast keeps the low 8
            // bits. So "1A" becomes 26 and "FF" becomes -1. A character that is not hex throws
            // NumberFormatException.
            resultMsg[i] = (byte)Short.parseShort(new String(tmpMsg), 16);
        }
        return resultMsg;
    }

    public static byte getByteCount(byte[] msg){
        int length;
        byte resultMsg = 0;
        byte[] tmpMsg;
        length = msg.length;
        for(int i = 0; i < length / 2; i++){
            tmpMsg = new byte[2];
            tmpMsg[0] = msg[2*i];
            tmpMsg[1] = msg[2*i+1];
            // Each pass overwrites resultMsg, so only the last digit pair counts: "0A1F" gives
            // 0x1F = 31. The byte cast turns "FF" into -1, and empty or one-character input
            // returns 0.
            resultMsg = (byte) Integer.parseInt(new String(tmpMsg), 16);
        }
        return resultMsg;
    }

    public static int getByteCount1(byte[] msg){
        int length;
        int resultMsg = 0;
        byte[] tmpMsg;
        length = msg.length;
        for(int i = 0; i < length / 2; i++){
            tmpMsg = new byte[2];
            tmpMsg[0] = msg[2*i];
            tmpMsg[1] = msg[2*i+1];
            // Same last-pair rule as getByteCount(byte[]), but without narrowing, so "FF" gives
            // 255 here.
            resultMsg = Integer.parseInt(new String(tmpMsg), 16);
        }
        return resultMsg;
    }

    public static byte[] ConvertStringToByte(String msg){
        // Same hex-pair decoding as getByteArray, taken from a String through substring. For
        // example "1AFF" becomes {26, -1}, and an odd last character is ignored.
        byte [] resultMsg = new byte[msg.length()/2];
        for (int i =0;i<resultMsg.length; i++){
            resultMsg[i] = (byte) Integer.parseInt((msg.substring(i*2, i*2+2)), 16);
        }
        return resultMsg;
    }

    /**
     * count is in seconds. Integer division drops any partial period, and an unrecognised nkPeriod
     * gives 0. MONTHTYPE divides by the same SEC_IN_DAY as DAYTYPE.
     */
    public static long getRecordCount(long count, int nkPeriod){
        long iRecord=0;
        switch(nkPeriod){
            case Constants.HOURTYPE:iRecord = count/Constants.SEC_IN_HOUR;                     //часовые записи
                break;
            case Constants.DAYTYPE:iRecord = count/Constants.SEC_IN_DAY;                    //суточные записи
                break;
            case Constants.MONTHTYPE:iRecord = count/Constants.SEC_IN_DAY;                    //суточные записи
                break;
        }
        return iRecord;
    }

    public static String ParseUserFormatDouble(String userFormat, double dValue){
        // The regex splits on "%" plus any one character, or on "f". For "%.2f" this yields ["",
        // "2"], and element 1 is the decimal count. The format must have digits between "%." and
        // "f", or parseInt and the index fail.
        String[] strTypeFormat = Pattern.compile("%.|f").split(userFormat);
        int p = Integer.parseInt(strTypeFormat[1]);	//Количество символов после запятой
        String strSign = "0.";
        for (int k = 1; k < p+1; k++)				//Маска для формата числа, количество нулей равно p
            strSign += "0";
        // With p = 2 the mask is "0.00", so 3.14159 prints as "3.14". DecimalFormat rounds
        // half-even and takes the decimal mark from the default locale, which may be a comma.
        DecimalFormat df = new DecimalFormat(strSign);
        return df.format(dValue);
    }

    public static String ParseUserFormatFloat(String userFormat, float fValue){
        String[] strTypeFormat = Pattern.compile("%.|f").split(userFormat);
        // Same "%.Nf" parsing and mask as ParseUserFormatDouble, applied to a float.
        int p = Integer.parseInt(strTypeFormat[1]);//Количество символов после запятой
        String strSign = "0.";
        for (int k = 1; k < p+1; k++)				//Маска для формата числа, количество нулей равно p
            strSign += "0";
        DecimalFormat df = new DecimalFormat(strSign);
        return df.format(fValue);
    }

    public static String ParseUserFormatInteger(String userFormat, int iValue){
        String[] strTypeFormat = Pattern.compile("%.|f").split(userFormat);
        int p = Integer.parseInt(strTypeFormat[1]);	//Количество символов после запятой
        String strSign = "0.";
        for (int k = 1; k < p+1; k++)				//Маска для формата числа, количество нулей равно p
            strSign += "0";
        DecimalFormat df = new DecimalFormat(strSign);
        // An int is printed with p decimals too, so 5 with "%.2f" gives "5.00".
        return df.format(iValue);
    }

    public static float PrepareFloat(String sign1, int value){
        float fResult = value;
        Pattern p1 = Pattern.compile("\\*{1}");
        Pattern p2 = Pattern.compile("/{1}");
        Pattern p3 = Pattern.compile("value\\*");
        Pattern p4 = Pattern.compile("value/");
        Matcher m1 = p1.matcher(sign1);
        Matcher m2 = p2.matcher(sign1);
        // If sign1 contains any "*", it must also contain "value*" followed by an integer, because
        // Result[1] is the text after "value*". For example "value*10" applied to 25 gives 250.0.
        if(m1.find()){
            String[] Result = p3.split(sign1);
            fResult *= Integer.parseInt(Result[1]);
        }
        if(m2.find()){
            String[] Result = p4.split(sign1);
            // The value is cast to float before dividing, so "value/4" applied to 10 gives 2.5 and
            // not 2. This branch starts again from the raw value, so when both signs appear the
            // quotient replaces the product.
            fResult = (float) value / Integer.parseInt(Result[1]);
        }
        return fResult;
    }

    public static float PrepareFloat(String sign1, float value){
        float fResult = value;
        Pattern p1 = Pattern.compile("\\*{1}");
        Pattern p2 = Pattern.compile("/{1}");
        Pattern p3 = Pattern.compile("value\\*");
        Pattern p4 = Pattern.compile("value/");
        Matcher m1 = p1.matcher(sign1);
        // The operand after "value*" may use a comma or a dot as decimal mark; a comma is turned
        // into a dot first. For example, "value*0,5" applied to 4.0 gives 2.0. An operand without a
        // separator is parsed as an integer.
        if(m1.find()){
            String[] strResult = p3.split(sign1);
            strResult[1] = findAndReplaceDot("[,.]", strResult[1], ".");
            // bFindDot is read straight after the findAndReplaceDot call above, which sets it.
            // Moving that call, or calling it elsewhere in between, would change which parser
            // runs.
            if(bFindDot) fResult *= Float.parseFloat(strResult[1]);
            else fResult *= Integer.parseInt(strResult[1]);
        }
        Matcher m2 = p2.matcher(sign1);
        if(m2.find()){
            // As with multiplication, a comma or dot in the divisor switches to float parsing, so
            // "value/2,5" applied to 10.0 gives 4.0. The quotient is taken from the original
            // value, so it replaces any product computed above.
            String[] strResult = p4.split(sign1);
            strResult[1] = findAndReplaceDot("[,.]", strResult[1], ".");
            if(bFindDot) fResult = value / Float.parseFloat(strResult[1]);
            else fResult = value / Integer.parseInt(strResult[1]);
        }
        return fResult;
    }

    public static String BytesToString(byte[] messageText) {
        // Decodes with the platform default charset.
        return new String(messageText);
    }

    /**
     * msg needs at least 8 bytes. Bytes 0 to 3 form a big-endian int, bytes 4 to 7 are decoded by
     * ModbusUtil.registersToFloat, and the two are added. An int of 12 and a float of 0.5 give
     * 12.5.
     */
    public static double ByteArrayToDouble(byte[] msg){
        byte[] bIntTemp = new byte[4];
        byte[] bFloatTemp = new byte[4];
        for(int i = 0; i < 4; i++){
            bIntTemp[i] = msg[i];
            bFloatTemp[i] = msg[i + 4];
        }
        return (double)FourBytesToInt(bIntTemp) + (double) ModbusUtil.registersToFloat(bFloatTemp);
    }

    public static Date incHour(Date currentTime){
        // All the inc/dec helpers work in the default time zone through Calendar.add on a fresh
        // instance, so the Date passed in is never changed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        calendar.add(Calendar.HOUR, 1);
        return calendar.getTime();
    }

    public static Date incDay(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static Date incMonth(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // Calendar.add clamps to the month's length, so January 31 plus one month gives the last
        // day of February.
        calendar.add(Calendar.MONTH ,1);
        return calendar.getTime();
    }

    public static Date decHour(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        calendar.add(Calendar.HOUR, -1);
        return calendar.getTime();
    }

    public static Date decDay(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    public static Date decMonth(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // Clamping works here as well: March 31 minus one month gives the last day of February.
        calendar.add(Calendar.MONTH ,-1);
        return calendar.getTime();
    }

    public static Date resetTime(Date currentTime){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("mm");
        calendar.setTime(currentTime);
        // Moves back to the start of the day by subtracting the formatted hour (0 to 23) and
        // minute. Seconds and milliseconds are kept, so 14:37:20 becomes 00:00:20 of the same day.
        int iMin = Integer.parseInt(format.format(currentTime));
        calendar.add(Calendar.HOUR, -Integer.parseInt(new SimpleDateFormat("HH").format(currentTime)));
        calendar.add(Calendar.MINUTE, -iMin);
        return calendar.getTime();
    }

    public static int getRecordCount(Date startDate, Date startTime, Date endDate, Date endTime, int nkPeriod){
        Calendar startTimeCalendar = Calendar.getInstance(), endTimeCalendar = Calendar.getInstance();
        Calendar startDateCalendar = Calendar.getInstance(), endDateCalendar = Calendar.getInstance();

        startTimeCalendar.setTime(startTime);
        endTimeCalendar.setTime(endTime);
        startDateCalendar.setTime(startDate);
        endDateCalendar.setTime(endDate);
        // The time span and the date span are measured separately and then added. So a date and a
        // time of day can come from different Date objects, and only the sum of the two
        // differences matters.
        long lTotalMillis = (endTimeCalendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis()) +
                (endDateCalendar.getTimeInMillis() - startDateCalendar.getTimeInMillis());
        // Elapsed seconds are divided by the period length, and one is added so both ends count.
        // An unrecognised nkPeriod therefore yields 0 + 1 = 1.
        return (int) getRecordCount(lTotalMillis / 1000, nkPeriod) + 1;
    }


    public static String findAndReplace(String regex, String input, String replace){
        Pattern pReplace = Pattern.compile(regex);
        Matcher mReplace = pReplace.matcher(input);
        // replaceAll treats "$" and backslash in replace as group references and escapes.
        return mReplace.replaceAll(replace);
    }

    public static String findAndReplaceDot(String regex, String input, String replace){
        Pattern pReplace = Pattern.compile(regex);
        Matcher mReplace = pReplace.matcher(input);
        // bFindDot is written on both paths before returning. For example "0,5" gives "0.5" with
        // the flag true, while "2" is returned unchanged with the flag false.
        if(mReplace.find()){
            bFindDot = true;
            return mReplace.replaceAll(replace);
        }
        bFindDot = false;
        return input;
    }

    //*************************DRIVER CODE**********************************************************
    public static int getByteCount(int[] pattern, int patternLength) {
        int loadSize = 0;
        int countBytes = 0;
        // patternLength must not exceed pattern.length, or the array index fails.
        for (int i = 0; i < patternLength; i++) {
            switch (pattern[i]) {
                case 0:
                case 1:
                    loadSize = 1;
                    break;

                case 2:
                    loadSize = 2;
                    break;

                case 3:
                case 4:
                    loadSize = 4;
                    break;

                case 10:
                    loadSize = 8;
                    break;

                case 18:
                    loadSize = 2;
                    break;

                case 19:
                    loadSize = 4;
                    break;
                case 7:
                case 8:
                case 9:
                    //размер предыдущего элемента сохраняется
                    break;
                default:
                    loadSize = 0;
                    break;
            }
            // Codes 7, 8 and 9 add the size left over from the previous element, and at index 0
            // that size is 0. So {2, 7, 7, 4} sums to 2+2+2+4 = 10. An unknown code adds 0 and
            // also resets what a following 7 adds.
            countBytes += loadSize;
        }
        return countBytes;
    }

    public static int getDriverCode(String strVersionFirmware)
    {
        // Keys are matched exactly and case-sensitively, and the first match returns. Any other
        // string gives 0, and a null argument throws NullPointerException because equals is called
        // on it. The returned numbers are not consecutive.
        if(strVersionFirmware.equals("961"))		return 1;
        else if(strVersionFirmware.equals("761"))	return 2;
        else if(strVersionFirmware.equals("763"))	return 3;
        else if(strVersionFirmware.equals("762"))	return 4;
        else if(strVersionFirmware.equals("941"))	return 5;
        else if(strVersionFirmware.equals("741"))	return 6;
        else if(strVersionFirmware.equals("TSR10"))	return 7;
        else if(strVersionFirmware.equals("MT200"))     return 8;
        else if(strVersionFirmware.equals("TSRV020"))   return 9;
        else if(strVersionFirmware.equals("TSRV030"))   return 10;
        else if(strVersionFirmware.equals("URSV020_2c")) return 11;
        else if(strVersionFirmware.equals("URSV020_2l")) return 12;
        else if(strVersionFirmware.equals("URSV010M"))   return 13;
        else if(strVersionFirmware.equals("URSV110"))  return 14;
        else if(strVersionFirmware.equals("RSL"))  return 15;
        else if(strVersionFirmware.equals("942"))  return 17;
        else if(strVersionFirmware.equals("TSRV011"))  return 20;
        else if(strVersionFirmware.equals("URSV5XX"))  return 22;
        else if(strVersionFirmware.equals("TSRV022"))  return 23;
        else if(strVersionFirmware.equals("URSV010M_v_1_43"))  return 24;
        else if(strVersionFirmware.equals("KG"))  return 26;
        else if(strVersionFirmware.equals("941_11"))  return 28;
        else if(strVersionFirmware.equals("943"))  return 29;
        else if(strVersionFirmware.equals("EXPERT"))  return 30;
        else if(strVersionFirmware.equals("VKT7"))  return 31;
        else if(strVersionFirmware.equals("KM5"))  return 32;
        else if(strVersionFirmware.equals("TSRV024")) return 33;
        else if(strVersionFirmware.equals("IVK102")) return 35;
        else if(strVersionFirmware.equals("RSLC")) return 37;
        else if(strVersionFirmware.equals("UR2XX")) return 38;
        else if(strVersionFirmware.equals("MERCURIY230")) return 39;
        else if(strVersionFirmware.equals("ELF")) return 40;
        else if(strVersionFirmware.equals("TSRV034")) return 41;
        else if(strVersionFirmware.equals("SET4TM")) return 42;
        else if(strVersionFirmware.equals("TSRV026")) return 44;
        else if(strVersionFirmware.equals("TSRV027")) return 45;
        else if(strVersionFirmware.equals("SPG761")) return 47;
        else if(strVersionFirmware.equals("IM2300")) return 48;
        else if(strVersionFirmware.equals("TSRV024M")) return 49;
        else if(strVersionFirmware.equals("TSRV026M")) return 50;
        else if(strVersionFirmware.equals("943_12")) return 51;
        else if(strVersionFirmware.equals("URSV5XXD")) return 52;
        else if(strVersionFirmware.equals("URSV311")) return 54;
        else if(strVersionFirmware.equals("961_1")) return 55;
        else if(strVersionFirmware.equals("URSV322")) return 56;
        else if(strVersionFirmware.equals("IVK101")) return 57;
        else if(strVersionFirmware.equals("IVK103")) return 58;
        else if(strVersionFirmware.equals("ESKO_T")) return 59;
        else if(strVersionFirmware.equals("ESKO_MTP06")) return 60;
        else if(strVersionFirmware.equals("TEM104")) return 61;
        else if(strVersionFirmware.equals("URSV1XX")) return 62;
        else if(strVersionFirmware.equals("TSRV025")) return 63;
        else if(strVersionFirmware.equals("TSRV024Mplus")) return 64;
        else if(strVersionFirmware.equals("TB7")) return 65;
        else if(strVersionFirmware.equals("PS4_3APT")) return 66;
        else if(strVersionFirmware.equals("VKT5")) return 68;
        else if(strVersionFirmware.equals("VKT_TER")) return 69;
        else if(strVersionFirmware.equals("VKT_TER_prof")) return 70;
        else if(strVersionFirmware.equals("EXPERT9XX")) return 71;
        else if(strVersionFirmware.equals("RO2M")) return 72;
        return 0;
    }

    //**************************Получить номер версии*********************************************
    public static int getDriverVersion(String strVersionFirmware){

        // Uses the same keys as getDriverCode and returns the same numbers, except two: the key
        // that getDriverCode maps to 49 gives 11 here, and the one mapped to 63 gives 1.
        if(strVersionFirmware.equals("961"))		return 1;
        else if(strVersionFirmware.equals("761"))	return 2;
        else if(strVersionFirmware.equals("763"))	return 3;
        else if(strVersionFirmware.equals("762"))	return 4;
        else if(strVersionFirmware.equals("941"))	return 5;
        else if(strVersionFirmware.equals("741"))	return 6;
        else if(strVersionFirmware.equals("TSR10"))	return 7;
        else if(strVersionFirmware.equals("MT200"))     return 8;
        else if(strVersionFirmware.equals("TSRV020"))   return 9;
        else if(strVersionFirmware.equals("TSRV030"))   return 10;
        else if(strVersionFirmware.equals("URSV020_2c")) return 11;
        else if(strVersionFirmware.equals("URSV020_2l")) return 12;
        else if(strVersionFirmware.equals("URSV010M"))   return 13;
        else if(strVersionFirmware.equals("URSV110"))  return 14;
        else if(strVersionFirmware.equals("RSL"))  return 15;
        else if(strVersionFirmware.equals("942"))  return 17;
        else if(strVersionFirmware.equals("TSRV011"))  return 20;
        else if(strVersionFirmware.equals("URSV5XX"))  return 22;
        else if(strVersionFirmware.equals("TSRV022"))  return 23;
        else if(strVersionFirmware.equals("URSV010M_v_1_43"))  return 24;
        else if(strVersionFirmware.equals("KG"))  return 26;
        else if(strVersionFirmware.equals("941_11"))  return 28;
        else if(strVersionFirmware.equals("943"))  return 29;
        else if(strVersionFirmware.equals("EXPERT"))  return 30;
        else if(strVersionFirmware.equals("VKT7"))  return 31;
        else if(strVersionFirmware.equals("KM5"))  return 32;
        else if(strVersionFirmware.equals("TSRV024")) return 33;
        else if(strVersionFirmware.equals("IVK102")) return 35;
        else if(strVersionFirmware.equals("RSLC")) return 37;
        else if(strVersionFirmware.equals("UR2XX")) return 38;
        else if(strVersionFirmware.equals("MERCURIY230")) return 39;
        else if(strVersionFirmware.equals("ELF")) return 40;
        else if(strVersionFirmware.equals("TSRV034")) return 41;
        else if(strVersionFirmware.equals("SET4TM")) return 42;
        else if(strVersionFirmware.equals("TSRV026")) return 44;
        else if(strVersionFirmware.equals("TSRV027")) return 45;
        else if(strVersionFirmware.equals("SPG761")) return 47;
        else if(strVersionFirmware.equals("IM2300")) return 48;
        else if(strVersionFirmware.equals("TSRV024M")) return 11;
        else if(strVersionFirmware.equals("TSRV026M")) return 50;
        else if(strVersionFirmware.equals("943_12")) return 51;
        else if(strVersionFirmware.equals("URSV5XXD")) return 52;
        else if(strVersionFirmware.equals("URSV311")) return 54;
        else if(strVersionFirmware.equals("961_1")) return 55;
        else if(strVersionFirmware.equals("URSV322")) return 56;
        else if(strVersionFirmware.equals("IVK101")) return 57;
        else if(strVersionFirmware.equals("IVK103")) return 58;
        else if(strVersionFirmware.equals("ESKO_T")) return 59;
        else if(strVersionFirmware.equals("ESKO_MTP06")) return 60;
        else if(strVersionFirmware.equals("TEM104")) return 61;
        else if(strVersionFirmware.equals("URSV1XX")) return 62;
        else if(strVersionFirmware.equals("TSRV025")) return 1;
        else if(strVersionFirmware.equals("TSRV024Mplus")) return 64;
        else if(strVersionFirmware.equals("TB7")) return 65;
        else if(strVersionFirmware.equals("PS4_3APT")) return 66;
        else if(strVersionFirmware.equals("VKT5")) return 68;
        else if(strVersionFirmware.equals("VKT_TER")) return 69;
        else if(strVersionFirmware.equals("VKT_TER_prof")) return 70;
        else if(strVersionFirmware.equals("EXPERT9XX")) return 71;
        else if(strVersionFirmware.equals("RO2M")) return 72;
        return 0;
    }
    //********************************************************************************
    //Конвертировать десятичное значение в двоичное с дополнениями "0"
    public static String parceBinary(int number, int lenBinary) throws NumberFormatException
    {
        String strReturn = "0";
        // Integer.toBinaryString gives no leading zeros. For negative numbers it gives all 32
        // bits.
        if(Integer.toBinaryString(number).length() < lenBinary)
        {
            strReturn = "0";
            // The loop adds lenBinary minus the binary length zeros onto the starting "0". So 5
            // with lenBinary 8 gives "0" plus 5 zeros plus "101" = "000000101", 9 characters. If
            // the binary form is already lenBinary long or longer, only the single "0" is put in
            // front.
            for(int i = 0; i < lenBinary - Integer.toBinaryString(number).length(); i++)
                strReturn += "0";
        }

        return strReturn + Integer.toBinaryString(number);
    }

    public static String getFormatedValue(MBRegister reg){
        String strValue;
        // getRegValue must hold decimal text for every path that parses it. A
        // NumberFormatException propagates from all of them except the type 18, format 1 path.
        switch(reg.getDataType()){
            case 0:
                int iResult = 0;
                if(reg.getDataFormat() == 2){
                    strValue = parceBinary(Integer.parseInt(reg.getRegValue()), 8);
                }else if(reg.getDataFormat() == 4){
                    // The register value is used as an index into reg.getString(), so it must be
                    // within that list's range.
                    strValue = reg.getString().get(Integer.parseInt(reg.getRegValue()));
                }else{
                    iResult = PrepareInt(reg.getRegReadHandler(), Integer.parseInt(reg.getRegValue()));
                    strValue = Integer.toString(iResult);
                }
                break;
            case 4:
                // A comma in the stored value becomes a dot before Float.parseFloat. The scaled
                // result is then printed with the register's "%.Nf" format.
                float fResult = PrepareFloat(reg.getRegReadHandler(), Float.parseFloat(findAndReplace(",", reg.getRegValue(), ".")));
                strValue = ParseUserFormatFloat(reg.getFormat(), fResult);
                break;
            case 1:
            case 2:
            case 3:
                strValue = reg.getRegValue();
                break;
            case 19:
                strValue = reg.getRegValue();
                break;
            case 18:
                String strFormat = reg.getRegReadHandler();
                String strValue1 = reg.getRegValue();
                switch(reg.getDataFormat()){
                    case 1:
                        int v;
                        try{
                            // The try covers parsing the value and parsing the handler's operand
                            // inside PrepareInt. A failure in either prints "0".
                            v = PrepareInt(strFormat, Integer.parseInt(strValue1)) & 0xFFFF;
                        }catch(NumberFormatException e){
                            v = 0;
                        }

                        // Only the low 16 bits are kept, and toHexString writes lowercase with no
                        // leading zeros. So "-1" becomes "ffff" and "10" becomes "a".
                        strValue = Integer.toHexString(v);
                        break;
                    default:
                        strValue = Integer.toString(
                                PrepareInt(strFormat, Integer.parseInt(strValue1)));
                }

                break;
            default:
                // Any data type not listed above is shown as "0".
                strValue = "0";
        }
        return strValue;
    }

    public static int PrepareInt(String sign1, int value){
        int iResult = value;
        Pattern p1 = Pattern.compile("\\*{1}");
        Pattern p2 = Pattern.compile("/{1}");
        Pattern p3 = Pattern.compile("value\\*");
        Pattern p4 = Pattern.compile("value/");
        Matcher m1 = p1.matcher(sign1);
        Matcher m2 = p2.matcher(sign1);
        // Integer scaling with the same preconditions as PrepareFloat(String, int). "value*10"
        // applied to 25 gives 250, and a product beyond int range wraps around.
        if(m1.find()){
            String[] Result = p3.split(sign1);
            iResult *= Integer.parseInt(Result[1]);
        }
        if(m2.find()){
            String[] Result = p4.split(sign1);
            // Integer division truncates toward zero, so "value/100" applied to 2537 gives 25. A
            // divisor of 0 throws ArithmeticException. As in PrepareFloat, the quotient replaces
            // any product computed above.
            iResult = value / Integer.parseInt(Result[1]);
        }
        return iResult;
    }

    public static int getDataLength(int deviceCode, int dataTypeCode){
        switch (deviceCode){
            // 49 and 63 are the numbers getDriverCode returns for the keys named in these case
            // comments. getDriverVersion returns different numbers for those keys, so deviceCode
            // must come from getDriverCode.
            case 49: //TSRV024M
                return 637;
            case 63: //TSRV025
                // A dataTypeCode other than 0 or 1 leaves the inner switch with no match. Nothing
                // follows case 63, so control drops to the final return of 0.
                switch (dataTypeCode){
                    case 0:     //451 Byte
                        return 451;
                    case 1:     //502 Byte
                        return 502;
                }
        }
        return 0;
    }

    public static String getFolderByVersion(String folder){
        return folder;
    }

    public static int getGroupReadTask(boolean bID64, MBGroup group){
        if(bID64){
            return 29;
        }else{
            return 22;
        }
    }

    public static String getLogicOutParam(int uiData){
        String strLogicOut = "";
        // Codes 0 to 5 each get a fixed label, and any other code returns the empty string.
        switch (uiData){
            case 0:
                strLogicOut = "Обратное направление потока";
                break;
            case 1:
                strLogicOut = "Ошибка Q > Qмакс ";
                break;
            case 2:
                strLogicOut = "Любая ошибка";
                break;
            case 3:
                strLogicOut = "Пустая труба";
                break;
            case 4:
                strLogicOut = "Обр.направ.потока для теплоучета";
                break;
            case 5:
                strLogicOut = "Флаг наличия питания (Высокий)";
                break;
        }
        return strLogicOut;
    }

    public static int getReadTask(int nkData, int nkTypeData){
        // A container field maps to READ_CONTAINER whatever its type code. A register field with
        // an unlisted type, or any other field kind, gives -1.
        switch (nkData){
            case Constants.CONTAINERFIELD:
                return Constants.READ_CONTAINER;
            case Constants.REGISTERFIELD:
                switch (nkTypeData){
                    case Constants.UNSIGNED8TYPE: return Constants.READ_UNSIGNED8;
                    case Constants.SIGNED8TYPE: return Constants.READ_SIGNED8;
                    case Constants.SIGNED16TYPE: return Constants.READ_SIGNED16;
                    case Constants.SIGNED32TYPE: return Constants.READ_SIGNED32;
                    case Constants.FLOATTYPE: return Constants.READ_FLOAT;
                    case Constants.UNSIGNED16TYPE: return Constants.READ_UNSIGNED16;
                    case Constants.UNSIGNED32TYPE: return Constants.READ_UNSIGNED32;
                }
                return -1;
        }
        return -1;
    }

    public static int getWriteTask(int nkData, int nkTypeData){
        // Only register fields have write tasks. Container fields, other field kinds and unlisted
        // types all fall through to -1.
        switch (nkData){
            case Constants.REGISTERFIELD:
                switch (nkTypeData){
                    case Constants.UNSIGNED8TYPE: return Constants.WRITE_UNSIGNED8;
                    case Constants.SIGNED8TYPE: return Constants.WRITE_SIGNED8;
                    case Constants.SIGNED16TYPE: return Constants.WRITE_SIGNED16;
                    case Constants.SIGNED32TYPE: return Constants.WRITE_SIGNED32;
                    case Constants.FLOATTYPE: return Constants.WRITE_FLOAT;
                    case Constants.UNSIGNED16TYPE: return Constants.WRITE_UNSIGNED16;
                    case Constants.UNSIGNED32TYPE: return Constants.WRITE_UNSIGNED32;
                }
        }
        return -1;
    }
}
