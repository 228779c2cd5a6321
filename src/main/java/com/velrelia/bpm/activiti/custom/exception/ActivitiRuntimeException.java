/*
 * Unchecked exception for workflow errors, with constructors for a message, a cause, both or
 * neither, so callers need not declare it.
 */
package com.velrelia.bpm.activiti.custom.exception;

public class ActivitiRuntimeException  extends RuntimeException{
	public ActivitiRuntimeException(Throwable cause){
		super(cause);
	}
	public ActivitiRuntimeException(String message, Throwable cause) {
		super(message,cause);
	}
	public ActivitiRuntimeException(String message){
		super(message);
	}
	public ActivitiRuntimeException(){super();}
}
