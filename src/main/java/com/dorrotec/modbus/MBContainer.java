/*
 * Combines two MBRegister objects into one numeric value, the first holding the whole part and the
 * second the fraction, both as strings, along with caption, ID, state, data type, format and error
 * fields. getValue and setValue hold the only logic and both need the two registers set first; the
 * rest are plain accessors.
 */
package com.dorrotec.modbus;

import java.io.Serializable;

public class MBContainer implements Serializable {
	
	private MBRegister 			                w_register; // Регистр целой части значения.
	private MBRegister 			                f_register; // Регистр дробной части значения.
	private int 							    id 					= 0; // ID регистра.
	private String 								caption 		    = ""; // Название регистра.
    private int 							    iState; // Состояние регистра.
    private String 							    sState;// Строка состояния.
    private int 							    iDataType           = 0; // тип данных.
    private int 							    iDataFormat         = 0; // формат данных.
    private String 							    sFormat; // формат строки.
	private String 							    sError; // Ошибка.
    
	public MBContainer() {
		
	}
	
	public MBContainer(MBRegister w_register, MBRegister f_register, 
			          int id, int iDataType, int iDataFormat, int iState, 
			          String caption, String sError, String sState, String sFormat)
	{
		this.w_register 				= 	w_register;
		this.f_register 				= 	f_register;
		this.id 						=	id;
		this.iDataType					=	iDataType;
		this.iDataFormat				=	iDataFormat;
		this.iState		        		=	iState;
		this.caption 		            =   caption;
		this.sError         			=   sError;
		this.sState			           =   sState;
		this.sFormat                  =   sFormat;
	}
	
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
		
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}
		
	public MBRegister getRegisterW() {
		return w_register;
	}

	public void setRegisterW(MBRegister w_register) {
		this.w_register = w_register;
	}
	
	public MBRegister getRegisterF() {
		return f_register;
	}

	public void setRegisterF(MBRegister f_register) {
		this.f_register = f_register;
	}

	/**
	 * Parses the whole part as an int and the fraction as a float and adds them; for example "12"
	 * and "0.5" give 12.5. A whole part such as "12.0" does not parse as an int and throws
	 * NumberFormatException, and a null register throws NullPointerException.
	 */
	public double getValue() {
		return Integer.parseInt(w_register.getRegValue()) +  Float.parseFloat (f_register.getRegValue()); 
		
	}

	/**
	 * Splits by truncating toward zero: 12.75 gives "12" and "0.75", and -3.25 gives "-3" and
	 * "-0.25". The fraction is narrowed to float, so getValue may not return exactly the value
	 * that was set.
	 */
	public void setValue(double value) {
		int iw_value 			= (int) value;
		double fw_value 		= value - iw_value;
		
		w_register.SetRegValue(Integer.toString(iw_value));
		f_register.SetRegValue(Float.toString((float)fw_value));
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
	
	public int getDataType() {
		return iDataType;
	}

	public void setDataType(int iDataType) {
		this.iDataType = iDataType;
	}
	
	public int getDataFormat() {
		return iDataFormat;
	}

	public void setDataFormat(int iDataFormat) {
		this.iDataFormat = iDataFormat;
	}
	
	public String getError() {
		return sError;
	}

	public void setError(String sError) {
		this.sError = sError;
	}
	
	public String getFormat() {
		return sFormat;
	}

	public void setFormat(String sFormat) {
		this.sFormat = sFormat;
	}
}
