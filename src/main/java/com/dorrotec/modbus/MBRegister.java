/*
 * Serializable record for one device register: name, ID, address, type, value kept as a string,
 * data type and format, a string list, read and write handler names, state, error, raw bytes and a
 * format string. MBContainer reads and writes the value string through getRegValue and
 * SetRegValue, and MBGroup returns these objects from its field maps. getIsSuccess is the only
 * derived value; all other members store or return a field.
 */
package com.dorrotec.modbus;

import com.dorrotec.monitorvzljoter.Constants;

import java.io.Serializable;
import java.util.ArrayList;

public class MBRegister implements Serializable {	
	
	private int 						iRegID                         = 0;
	private String 					          sRegName                       = "";
    /**
     * Defaults to 400001 until the constructor or SetRegAddress replaces it.
     */
    private int 						iRegAddress                    = 400001;
    private int 						iRegType                       = 0;
    /**
     * Defaults to "0", which both Integer.parseInt and Float.parseFloat accept, so a fresh
     * register reads as 0 in MBContainer.getValue.
     */
    private String 						sRegValue                      = "0";
    private int 						iDataType                      =               0;
    private int 						iDataFormat                    = 0;
    /**
     * Stays null until setString first adds an entry, so getString returns null on a fresh
     * register.
     */
    private ArrayList<String> 			            aString                        = null; 
    private String 					          sRegWrite; 
    private String 					          sRegRead;
    private int 						iRegState                      =               0;
    private String 					              sState;
    private String 					          sError;
    private byte[] 					          aByte;
    private String 					          sFormat;
    
	public MBRegister() {		
	}
	
	/**
	 * Takes the name before the ID and stores each argument directly, so aString and aByte remain
	 * shared with the caller.
	 */
	public MBRegister(String sRegName, int iRegID, int iRegAddress, int iRegType, String sRegValue, 
		              int iDataType, int iDataFormat, ArrayList<String> aString, String sRegWrite, 
		              String sRegRead, int iRegState, String sError, byte[] aByte, String sFormat) 
	{
		this.iRegID 					=	iRegID;
		this.sRegName 				=	sRegName;
		this.iRegAddress 			=	iRegAddress;
		this.iRegType 				=	iRegType;
		this.sRegValue 			    =	sRegValue;
		this.iDataType					=	iDataType;
		this.iDataFormat				=	iDataFormat;
		this.aString		        	=	aString;
		this.sRegWrite 		        =   sRegWrite;
		this.sRegRead                 =   sRegRead;
		this.iRegState         		=   iRegState;
		this.sError         			=   sError;
		this.aByte		        	=	aByte;
		this.sFormat                  =   sFormat;
	}
	
	public String getRegName() {
		return sRegName;
	}

	public void SetRegName(String sRegName) {
		this.sRegName = sRegName;
	}
	

	public int getRegID() {
		return iRegID;
	}
	

	public void SetRegID(int iRegID) {
		this.iRegID = iRegID;
	}
	

	public int getRegAddress() {
		return iRegAddress;
	}
	

	public void SetRegAddress(int iRegAddress) {
		this.iRegAddress = iRegAddress;
	}
	

	public int getRegType() {
		return iRegType;
	}
	

	public void SetRegType(int iRegType) {
		this.iRegType = iRegType;
	}
	

	public String getRegValue() {
		return sRegValue;
	}
	

	public void SetRegValue(String sRegValue) {
		this.sRegValue = sRegValue;
	}
	

	public int getDataType() {
		return iDataType;
	}
	

	public void SetDataType(int iDataType) {
		this.iDataType = iDataType;
	}
	

	public int getDataFormat() {
		return iDataFormat;
	}
	

	public void SetDataFormat(int iDataFormat) {
		this.iDataFormat = iDataFormat;
	}
	

	public ArrayList<String> getString()
    {
        return aString;
    }
    
	/**
	 * Appends rather than replaces: the first call creates the list with one entry and each later
	 * call adds one more, including null.
	 */
	public void setString(String sString)
    {
		if(aString == null){
			aString = new ArrayList<String>();
			aString.add(sString);
		}
		else
			aString.add(sString);
    }
	
    
	

	public String getRegWriteHandler() {
		return sRegWrite;
	}
	

	public void SetRegWriteHandler(String sRegWrite) {
		this.sRegWrite = sRegWrite;
	}
	

	public String getRegReadHandler() {
		return sRegRead;
	}
	

	public void SetRegReadHandler(String sRegRead) {
		this.sRegRead = sRegRead;
	}
	

	public int getRegState() {
		return iRegState;
	}
	

	public void SetRegState(int iRegState) {
		this.iRegState = iRegState;
	}
    
	
	public String getStringState() {
		return sState;
	}
	
	public void setStringState(String sState) {
		this.sState = sState;
	}
	
	
	public String getError() {
		return sError;
	}
	

	public void SetError(String sError) {
		this.sError = sError;
	}
	
	
	public byte[] getBuf()
    {
        return aByte;
    }
    
	public void setBuf( byte[] aByte )
    {
        this.aByte = aByte;
    }
	
	
	public String getFormat() {
		return sFormat;
	}
	
	public void setFormat(String sFormat) {
		this.sFormat = sFormat;
	}
	
	
	/**
	 * True only when iRegState equals Constants.SUCCESS; whether the default state of 0 counts as
	 * success depends on that constant's value.
	 */
	public boolean getIsSuccess()
	{
		if (getRegState() == Constants.SUCCESS)
			return true;
		else
			return false;
	}

}
