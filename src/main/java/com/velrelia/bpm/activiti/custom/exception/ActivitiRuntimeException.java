package com.velrelia.bpm.activiti.custom.exception;

/**
 * Unchecked, so it can be thrown without throws clauses; each constructor just passes its
 * arguments to RuntimeException.
 */
public class ActivitiRuntimeException  extends RuntimeException{
	public ActivitiRuntimeException(Throwable arg){
		super(arg);
	}
	public ActivitiRuntimeException(String arg0, Throwable arg1) {
		super(arg0,arg1);
	}
	public ActivitiRuntimeException(String message){
		super(message);
	}
	public ActivitiRuntimeException(){super();}
}
