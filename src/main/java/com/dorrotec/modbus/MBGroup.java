/*
 * Serializable description of a group of fields: ID, name, element count, values, raw bytes,
 * state, error, archive date and time bounds, record count and time intervals, plus aContainer, a
 * list of maps that each describe one field. Each map is read through its "fieldtype" key,
 * compared with Constants.REGISTERFIELD or Constants.CONTAINERFIELD, and the object stored under
 * "register" or "container". The four lookup methods walk that list in order and need aContainer
 * set and each map to hold an Integer "fieldtype".
 */
package com.dorrotec.modbus;

import com.dorrotec.monitorvzljoter.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MBGroup implements Serializable {
	
	private int 						iGroupID 							= 0;
    /**
     * Defaults to true, while the other flags and counters start at 0 or null.
     */
    private boolean 					bDistributed                        = true;
    private String[] 					aValues 		                        = null;
    private String 						sGroupName 							= "";
    private int 						iGroupElemCount 					= 0;
    private int 						iTimeInc                            =	0;
	/**
	 * Defaults to 3600, unlike iTimeInc, which starts at 0.
	 */
	private int 						iCustomTimeInc                      = 3600;
	private int 							iState                                   =				0;
	private String 							sState;
	private String 							sError;
	private byte[] 							aByte;	
	private Date 							iTimeFrom; 										
	private Date 							iTimeTo;         								
	private Date									iDateFrom; 										
	private Date									iDateTo;
	private int 						iRecordCount                        = 0; 
    private ArrayList<HashMap<String, Object>> 	aContainer 			                       = null; // регистры группы.
    
	public MBGroup() {
		
	}
	
	/**
	 * Assigns each argument directly with no copying, so aValues, aByte, the dates and aContainer
	 * remain shared with the caller.
	 */
	public MBGroup(int iGroupID, String sGroupName, boolean bDistributed,
			      int iGroupElemCount, String[] aValues, byte[] aByte,
			      String sState, int iState, String sError,
			      Date iTimeFrom, Date iTimeTo, Date iDateFrom, Date iDateTo, int iRecordCount,
			      int iTimeInc, int iCustomTimeInc,
			      ArrayList<HashMap<String, Object>> aContainer)
	{
		this.iGroupID 					=	iGroupID;
		this.sGroupName 				=	sGroupName;
		this.iGroupElemCount 			=	iGroupElemCount;
		this.aValues 					=	aValues;	
		this.bDistributed 				=   bDistributed;
		this.iState		    			=	iState;
		this.sError        				=   sError;
		this.sState					    =   sState;
		this.aByte					    =   aByte;
		this.iTimeFrom 					=   iTimeFrom; 										
		this.iTimeTo      		        =   iTimeTo;
		this.iDateFrom 					=   iDateFrom;
		this.iDateTo 					=   iDateTo;
		this.iRecordCount				=   iRecordCount;
		this.iTimeInc                   =   iTimeInc;
		this.iCustomTimeInc             =   iCustomTimeInc;
		this.aContainer				    =   aContainer;
	}
	
	public String getGroupName() {
		return sGroupName;
	}

	public void setGroupName(String sGroupName) {
		this.sGroupName = sGroupName;
	}

	public int getGroupID() {
		return iGroupID;
	}

	public void setGroupID(int iGroupID) {
		this.iGroupID = iGroupID;
	}
		
	public boolean getDistributed() {
		return bDistributed;
	}

	public void setDistributed(boolean bDistributed) {
		this.bDistributed = bDistributed;
	}
	
	public int getGroupElemCount() {
		return iGroupElemCount;
	}

	public void setGroupElemCount(int iGroupElemCount) {
		this.iGroupElemCount = iGroupElemCount;
	}	
	
	public String[] getGroupValues() {
		return aValues;
	}

	public void setGroupValues(String[] aValues) {
		this.aValues = aValues;
	}
	
	public int getState() {
		return iState;
	}

	public void setState(int iState) {
		this.iState = iState;
	}
	
	public String getError() {
		return sError;
	}

	public void setError(String sError) {
		this.sError = sError;
	}
	
	public String getStringState() {
		return sState;
	}

	public void setStringState(String sState) {
		this.sState = sState;
	}
	
	public byte[] getBuf()
    {
        return aByte;
    }
    
	public void setBuf( byte[] aByte )
    {
        this.aByte = aByte;
    }
	
	/**
	 * Reads and writes iRecordCount, the value the constructor takes as iRecordCount.
	 */
	public int getArchiveCount() {
		return iRecordCount;
	}

	public void setArchiveCount(int iRecordCount) {
		this.iRecordCount = iRecordCount;
	}
	
	public Date getArchTimeFrom() {
		return iTimeFrom;
	}
	
	public void setArchTimeFrom(Date iTimeFrom) {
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
	
	public ArrayList<HashMap<String, Object>> getGroupContent() {
		return aContainer;
	}

	public void setGroupContent(ArrayList<HashMap<String, Object>> aContainer) {
		this.aContainer = aContainer;
	}
	
	/**
	 * Returns the register of the first map whose fieldtype is REGISTERFIELD, or null if the list
	 * is empty or no map matches; a null aContainer throws NullPointerException.
	 */
	public MBRegister getFirstRegister() {
		ArrayList<HashMap<String, Object>> aContainer = getGroupContent();
		Map<String, Object> m=new HashMap<String, Object>();
		MBRegister fRegister = null;
		
		for(int i=0; i<aContainer.size(); i++){
		
	 	  m=aContainer.get(i);
	 	  // The cast unboxes an Integer, so a missing fieldtype throws NullPointerException and a
	 	  // non-Integer value throws ClassCastException.
	 	  if ((int)m.get("fieldtype") == Constants.REGISTERFIELD) {
		      fRegister = (MBRegister)m.get("register");
		      return fRegister;
	 	  }
		}
		    
		return fRegister;
	}
	
	/**
	 * The result has one slot per map at the same index, so slots for non-register maps stay null;
	 * for example fields [register, container, register] give [r0, null, r2]. Callers must skip
	 * null entries.
	 */
	public MBRegister[] getAllRegisters() {
		ArrayList<HashMap<String, Object>> aContainer = getGroupContent();
		Map<String, Object> m = new HashMap<String, Object>();
		MBRegister aRegisters[] = new MBRegister[aContainer.size()];
		
		for(int i=0; i<aContainer.size(); i++){
		
	 	  m=aContainer.get(i);
	 	  if ((int)m.get("fieldtype") == Constants.REGISTERFIELD) {
	 		 aRegisters[i] = (MBRegister)m.get("register");  
	 	  }
		}
		    
		return aRegisters;
	}
	
	/**
	 * Returns the container of the first map whose fieldtype is CONTAINERFIELD, or null when none
	 * matches; the same unboxing rules as getFirstRegister apply.
	 */
	public MBContainer getFirstContainer() {
		ArrayList<HashMap<String, Object>> aContainer = getGroupContent();
		Map<String, Object> m=new HashMap<String, Object>();
		MBContainer fContainer = null;
		
		for(int i=0; i<aContainer.size(); i++){
		
	 	  m=aContainer.get(i);
	 	  if ((int)m.get("fieldtype") == Constants.CONTAINERFIELD) {
	 		 fContainer = (MBContainer)m.get("container");
	 		 return fContainer;
	 	  }
		}
		    
		return fContainer;
	}
	
	/**
	 * Mirrors getAllRegisters: each container sits at its map's index and other slots stay null,
	 * so [register, container] gives [null, c1].
	 */
	public MBContainer[] getAllContainers() {
		ArrayList<HashMap<String, Object>> aContainer = getGroupContent();
		Map<String, Object> m = new HashMap<String, Object>();
		MBContainer aContainers[] = new MBContainer[aContainer.size()];
		
		for(int i=0; i<aContainer.size(); i++){
		
	 	  m=aContainer.get(i);
	 	  if ((int)m.get("fieldtype") == Constants.CONTAINERFIELD) { 
	 		 aContainers[i] = (MBContainer)m.get("container");
	 	  }
		}
		    
		return aContainers;
	}
}
