/*
 * Prepares, without running it, a ProgramCall of JAJAC0 on the given connection, resolved through
 * the library list, with each string turned into one text parameter in the given CCSID.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import java.beans.PropertyVetoException;

import javax.enterprise.context.ApplicationScoped;

/**
 * Builds the calls to the Sme.UP program JAJAC0, one text parameter per given string.
 */
@ApplicationScoped
public class ProgramCallHandler {

	private static final QSYSObjectPathName PROGRAM_PATH_NAME = new QSYSObjectPathName("*LIBL", "JAJAC0", "PGM");

	public ProgramCall createCall(AS400 as400, Integer CCSID, String[] params) throws PropertyVetoException {
		ProgramCall call = new ProgramCall();
		call.setSystem(as400);
		call.setProgram(PROGRAM_PATH_NAME.getPath());
		call.setParameterList(createParameterList(CCSID, params));
		return call;
	}

	/**
	 * Each parameter's input byte length and output length equal the string's length; e.g. a
	 * 50-character string is sent as 50 bytes and 50 bytes are expected back. A null element or a
	 * null CCSID throws NullPointerException.
	 */
	public ProgramParameter[] createParameterList(Integer CCSID, String[] params) {
		ProgramParameter[] programParameters = new ProgramParameter[params.length];
		for (int i = 0; i < params.length; i++) {
			programParameters[i] = new ProgramParameter(new AS400Text(params[i].length(), CCSID).toBytes(params[i]),
					params[i].length());
		}
		return programParameters;
	}

}
