/*
 * Serializable holder for the settings and read progress of one device archive: its ID, name,
 * type, intervals, record pointer and counts, byte total, date and time bounds, raw byte buffers,
 * parsed fields and string list. It has no logic beyond storing values; the full constructor and
 * the getters and setters read and write fields directly, and setString appends to a list it
 * creates on first use. Serializing an instance writes the field maps, arrays and Date objects
 * too, so every value placed in mArchiveFields must itself be serializable or writing fails.
 */
package com.dorrotec.modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MBArchive implements Serializable {
	
	private String 							sError;
	private int 							iArchID                   = 0; // Номер архива
	private String 							sArchName               = ""; // Название архива
	private int 							iArchType              = 0; // Тип архива
	private int 							iTimeInc                =	0;	// Интервал
	/**
	 * Defaults to 3600, unlike iTimeInc, which starts at 0.
	 */
	private int 							iCustomTimeInc          = 3600;
	private int 							iArchNum               	= 0;	// Содержит указатель записей
	private int 							iArchFirst             	= 0; // Содержит первую запись
	/**
	 * Starts at 0 and changes only through the constructor or SetArchCount.
	 */
	private int 							iArchCount             	= 0;
	private int 							iArchTotalBytes       	= 0;	// Содержит кол-во байт для дозапроса
	private ArrayList<HashMap<String, Object>> 	mArchiveFields; // Хранит поля счетчика 
	/**
	 * A separate buffer from aByte; setting one never changes the other.
	 */
	private byte[] 							aArchByteArray;	
	/**
	 * The four Date bounds stay null until the constructor or their setters assign them.
	 */
	private Date 							iTimeFrom; 										
	private Date 							iTimeTo;      								
	private Date						    iDateFrom; 										
	private Date 							iDateTo; 										
	/**
	 * Starts at 0 and is changed only by the constructor or SetArchReadState.
	 */
	private int 							iArchReadState			=	0;
	private String 							sArchSaveState;
	private byte[] 							aByte;
	private int[]							aStructure;
	/**
	 * Stays null until setString first adds an entry, so getString returns null on a fresh
	 * archive.
	 */
	private ArrayList<String>				aString = null;
	/**
	 * Starts at 0 and is changed only by the constructor or setMaxRecordCount.
	 */
	private int								iMaxRecordCount = 0;
	
	/**
	 * Leaves every field at its declared default, so sError, sArchSaveState, the dates, arrays and
	 * mArchiveFields are null.
	 */
	public MBArchive() {
		
	}
	
	/**
	 * Assigns each argument to its field with no checks or copies, so the caller's lists, arrays
	 * and Date objects stay shared with this archive. Passing null for aString leaves setString to
	 * create the list later.
	 */
	public MBArchive(int iArchID, String sArchName, int iArchType, int iTimeInc,
			 int iCustomTimeInc, int iArchNum, int iArchFirst, int iArchCount, int iArchReadState,
			 String sArchSaveState, String sError, ArrayList<HashMap<String, Object>> mArchiveFields, 
			 byte[] aArchByteArray, Date iTimeFrom, Date iTimeTo, Date iDateFrom, Date iDateTo, 
			 int iArchTotalBytes, byte[] aByte, int[] aStructure, ArrayList<String> aString, 
			 int iMaxRecordCount)
	{
		this.iArchID					=	iArchID;
		this.sArchName					=	sArchName;
		this.iArchType				=	iArchType;
		this.iTimeInc   		        =	iTimeInc;
		this.iCustomTimeInc 			=   iCustomTimeInc;
		this.iArchNum   				= 	iArchNum ; 
		this.iArchFirst   				= 	iArchFirst;
		this.iArchCount 				= 	iArchCount;
		this.iArchReadState				=	iArchReadState;
		this.iMaxRecordCount			=   iMaxRecordCount;
		this.sArchSaveState				=   sArchSaveState;
		this.sError  		            =   sError;
		this.mArchiveFields			    =   mArchiveFields;
		this.aArchByteArray			    =   aArchByteArray;
		this.iTimeFrom 					=   iTimeFrom; 										
		this.iTimeTo      		        =   iTimeTo;
		this.iDateFrom 					=   iDateFrom;
		this.iDateTo 					=   iDateTo;
		this.iArchTotalBytes			=   iArchTotalBytes;
		this.aByte						=   aByte;
		this.aStructure					=   aStructure;
		this.aString					=   aString;
	}
	
	public String getArchName() {
		return sArchName;
	}

	/**
	 * Some setters here start with a capital S and others with a lowercase s, so callers must use
	 * each exact name.
	 */
	public void SetArchName(String sArchName) {
		this.sArchName = sArchName;
	}

	public int getArchID() {
		return iArchID;
	}

	public void SetArchID(int iArchID) {
		this.iArchID = iArchID;
	}
    
	public int getArchType() {
		return iArchType;
	}

	public void setArchType(int iArchType) {
		this.iArchType = iArchType;
	}

	public int getTimeInc() {
		return iTimeInc;
	}

	public void setTimeInc(int iTimeInc) {
		this.iTimeInc = iTimeInc;
	}

	public int getCustomTimeInc() {
		return iCustomTimeInc;
	}

	public void setCustomTimeInc(int iCustomTimeInc) {
		this.iCustomTimeInc = iCustomTimeInc;
	}

	public int getArchNum() {
		return iArchNum;
	}

	public void SetArchNum(int iArchNum) {
		this.iArchNum = iArchNum;
	}

	public int getArchFirst() {
		return iArchFirst;
	}

	public void SetArchFirst(int iArchFirst) {
		this.iArchFirst = iArchFirst;
	}

	public int getArchCount() {
		return iArchCount;
	}

	public void SetArchCount(int iArchCount) {
		this.iArchCount = iArchCount;
	}
	
	public int getArchTotalBytes() {
		return iArchTotalBytes;
	}

	public void SetArchTotalBytes(int iArchTotalBytes) {
		this.iArchTotalBytes = iArchTotalBytes;
	}
	
	public int getArchReadState() {
		return iArchReadState;
	}

	public void SetArchReadState(int iArchReadState) {
		this.iArchReadState = iArchReadState;
	}
	
	public String getArchSaveState() {
		return sArchSaveState;
	}

	public void SetArchSaveState(String sArchSaveState) {
		this.sArchSaveState = sArchSaveState;
	}
	
	public String getError() {
		return sError;
	}

	public void SetError(String sError) {
		this.sError = sError;
	}
	
	/**
	 * Stores the list itself, so later changes made through the caller's reference show up in
	 * getArchFields.
	 */
	public void SetArchFields(ArrayList<HashMap<String, Object>> mArchiveFields) {
		this.mArchiveFields = mArchiveFields;
	}
	
	public ArrayList<HashMap<String, Object>> getArchFields() {
		return mArchiveFields;
	}
	
	public void SetArchByteArray(byte[] aArchByteArray) {
		this.aArchByteArray = aArchByteArray;
	}
	
	public byte[] getArchByteArray() {
		return aArchByteArray;
	}
	
	public Date getArchTimeFrom() {
		return iTimeFrom;
	}
	
	public void setArchTimeFrom( Date iTimeFrom ) {
		this.iTimeFrom = iTimeFrom;
	}
	
	public Date getArchTimeTo() {
		return iTimeTo;
	}
	
	public void setArchTimeTo(Date iTimeTo) {
		this.iTimeTo = iTimeTo;
	}
	
	public Date getArchDateFrom() {
		return iDateFrom;
	}
	
	public void setArchDateFrom( Date iDateFrom ) {
		this.iDateFrom = iDateFrom;
	}
	
	public Date getArchDateTo() {
		return iDateTo;
	}
	
	public void setArchDateTo( Date iDateTo ) {
		this.iDateTo = iDateTo;
	}
	
	/**
	 * Returns aByte, not aArchByteArray; the two buffers are kept separately.
	 */
	public byte[] getBuf()
    {
        return aByte;
    }
    
	public void setBuf( byte[] aByte )
    {
        this.aByte = aByte;
    }
    
	/**
	 * Returns the stored array itself, so changes by the caller also change this archive's copy.
	 */
	public int[] getStructure()
    {
        return aStructure;
    }
    
	public void setStructure(int[] aStructure)
    {
        this.aStructure = aStructure;
    }
	
	public ArrayList<String> getString()
    {
        return aString;
    }
    
	/**
	 * Appends rather than replaces: the first call creates the list with one entry, and each later
	 * call adds one more; a null argument is added as an element.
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

	public int getMaxRecordCount() {
		return iMaxRecordCount;
	}

	public void setMaxRecordCount(int iMaxRecordCount) {
		this.iMaxRecordCount = iMaxRecordCount;
	}
}
