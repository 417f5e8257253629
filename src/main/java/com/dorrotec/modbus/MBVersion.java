/*
 * Serializable holder for a device name string, ID, data type, state, error and raw bytes, with
 * plain getters and setters and no other logic.
 */
package com.dorrotec.modbus;

import com.dorrotec.monitorvzljoter.Constants;

import java.io.Serializable;

public class MBVersion implements Serializable {
	
	/**
	 * This default name stays until setDeviceName or the full constructor replaces it.
	 */
	private String sDeviceName                   = "Acme 00.00.00.00"; // Номер прошивки.
	private int iID 					         = 0; 
    /**
     * Starts at Constants.DEVICEVERSIONTYPE rather than 0, but the full constructor overwrites it
     * with its argument.
     */
    private int iDataType        = Constants.DEVICEVERSIONTYPE; 
	private int	iState                           =				   0;
	/**
	 * Defaults to an empty string, while sError and aByte start as null.
	 */
	private String sState                        =				  "";
	private String sError;
	private byte[] aByte;
	
    public MBVersion() {		
	}
    
    /**
     * Assigns each argument directly, so aByte remains the caller's array.
     */
    public MBVersion(int iID, String sDeviceName, int iDataType, int iState, 
    		         String sError, String sState, byte[] aByte)
	{
		this.iID 					    =	iID;
		this.sDeviceName 				=	sDeviceName;
		this.iDataType 			        =	iDataType;
		this.iState		    		    =	iState;
		this.sError		    		    =	sError;
		this.sState			            =   sState;
		this.aByte         			    =   aByte;		
	}
    
	public String getDeviceName() {
		return sDeviceName;
	}

	public void setDeviceName(String sDeviceName) {
		this.sDeviceName = sDeviceName;
	}
			
	public int getVerID() {
		return iID;
	}

	public void setVerID(int iID) {
		this.iID = iID;
	}
	
	public int getVerDataType() {
		return iDataType;
	}

	public void setVerDataType(int iDataType) {
		this.iDataType = iDataType;
	}
	
	public int getState() {
		return iState;
	}

	public void setState(int iState) {
		this.iState = iState;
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

	public void setError(String sError) {
		this.sError = sError;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getBuf()
    {
        return aByte;
    }
    
	public void setBuf( byte[] aByte )
    {
        this.aByte = aByte;
    }
}
