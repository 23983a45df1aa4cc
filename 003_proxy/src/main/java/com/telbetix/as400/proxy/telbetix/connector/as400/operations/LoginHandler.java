/*
 * Logs a user into the remote system by running a chain of four program calls over one AS400
 * connection: an init call, an environment lookup (a paged list search or a fixed name), an
 * environment verification, and a session creation whose reply yields the session id. Each call
 * takes a nine-string parameter array that an initXxx method builds. updateParam then edits that
 * array in place at positions given by PCP ordinals, and execProgramCall sends it. Fields hold the
 * user names, the four arrays and the finishEnvList flag, which execProgramCall sets and
 * extractEnvCodeFromProgramCall reads, so the steps must run in login's order. The bean is request
 * scoped, so this state belongs to one request.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.google.common.base.Splitter;
import com.google.common.collect.Streams;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.connector.exceptions.CommunicationException;
import com.telbetix.qylog.event.QylogEvent;
import com.telbetix.qylog.event.QylogEventAttribute;
import com.telbetix.qylog.event.QylogEventType;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;

@RequestScoped
@QylogEvent
public class LoginHandler {
	
	// PCP - Programma esterno
	// PCP - Parametri comuni a tutti i programmi
	public static final int OFFSET_CONTESTO = 0;
	/**
	 * Offsets are character positions inside the 512-wide input field, and each equals the
	 * previous offset plus the previous width: OFFSET_NR_RECORD 10 = 0 + LUN_CONTESTO 10, and
	 * OFFSET_GRIGLIA 19 = 10 + LUN_NR_RECORD 9.
	 */
	public static final int OFFSET_NR_RECORD = 10;
	public static final int OFFSET_GRIGLIA = 19;
	public static final int OFFSET_TIPO_1 = 22;
	public static final int OFFSET_PARAMETRO_1 = 25;

	public static final int OFFSET_CODICE_1 = 35;
	public static final int OFFSET_INTESTAZIONE_1 = 50;
	public static final int OFFSET_DESCRIZIONE_1 = 65;
	public static final int OFFSET_TIPO_2 = 100;
	public static final int OFFSET_PARAMETRO_2 = 103;
	
	public static final int OFFSET_CODICE_2 = 113;
	public static final int OFFSET_INTESTAZIONE_2 = 128;
	public static final int OFFSET_DESCRIZIONE_2 = 143;
	public static final int OFFSET_TIPO_3 = 178;
	public static final int OFFSET_PARAMETRO_3 = 181;
	
	public static final int OFFSET_CODICE_3 = 191;
	public static final int OFFSET_INTESTAZIONE_3 = 206;
	public static final int OFFSET_DESCRIZIONE_3 = 221;
	public static final int OFFSET_CODICE_4 = 255;
	public static final int OFFSET_INTESTAZIONE_4 = 270;
	
	public static final int OFFSET_CODICE_5 = 285;
	public static final int OFFSET_INTESTAZIONE_5 = 300;
	public static final int OFFSET_CODICE_6 = 315;
	public static final int OFFSET_INTESTAZIONE_6 = 330;
	
	public static final int OFFSET_PARAMETRO_PASSAGGIO = 345;
	public static final int OFFSET_TABELLA_NSC = 346;
	public static final int OFFSET_PARAM_TAB_C_LIRA_E = 349;
	public static final int OFFSET_NON_UTILIZZATO = 352;
	
	public static final int OFFSET_INDICATORE_35 = 432;
	public static final int OFFSET_INDICATORE_36 = 433;
	public static final int OFFSET_DATA = 434;
	public static final int OFFSET_QUANTITA = 442;
	
	public static final int OFFSET_SOTTOSETT_B_LIRA_J = 457;
	public static final int OFFSET_ELEMENTO_B_LIRA_J = 459;
	public static final int OFFSET_PARAM_PER_COLL_JAC = 464;
	public static final int OFFSET_VINCOLO_1_B_LIRA_J__ = 465;
	
	/**
	 * Widths paired with the OFFSET_ constants; only the TIPO_1, PARAMETRO_1, CODICE_1 and
	 * PARAMETRO_3 widths are read in this class.
	 */
	public static final int LUN_CONTESTO = 10;
	public static final int LUN_NR_RECORD = 9;
	public static final int LUN_GRIGLIA = 3;
	public static final int LUN_TIPO_1 = 3;
	public static final int LUN_PARAMETRO_1 = 10;
	
	public static final int LUN_CODICE_1 = 15;
	public static final int LUN_INTESTAZIONE_1 = 15;
	public static final int LUN_DESCRIZIONE_1 = 35;
	public static final int LUN_TIPO_2 = 3;
	public static final int LUN_PARAMETRO_2 = 10;
	
	
	public static final int LUN_CODICE_2 = 15;
	public static final int LUN_INTESTAZIONE_2 = 15;
	public static final int LUN_DESCRIZIONE_2 = 35;
	public static final int LUN_TIPO_3 = 3;
	public static final int LUN_PARAMETRO_3 = 10;
	
	public static final int LUN_CODICE_3 = 15;
	public static final int LUN_INTESTAZIONE_3 = 15;
	public static final int LUN_DESCRIZIONE_3 = 34;
	public static final int LUN_CODICE_4 = 15;
	public static final int LUN_INTESTAZIONE_4 = 15;
	
	public static final int LUN_CODICE_5 = 15;
	public static final int LUN_INTESTAZIONE_5 = 15;
	public static final int LUN_CODICE_6 = 15;
	public static final int LUN_INTESTAZIONE_6 = 15;
	
	public static final int LUN_PARAMETRO_PASSAGGIO = 1;
	public static final int LUN_TABELLA_NSC = 3;
	public static final int LUN_PARAM_TAB_C_LIRA_E = 3;
	public static final int LUN_NON_UTILIZZATO = 80;
	
	public static final int LUN_INDICATORE_35 = 1;
	public static final int LUN_INDICATORE_36 = 1;
	public static final int LUN_DATA = 8;
	public static final int LUN_QUANTITA = 15;
	
	public static final int LUN_SOTTOSETT_B_LIRA_J = 2;
	public static final int LUN_ELEMENTO_B_LIRA_J = 5;
	public static final int LUN_PARAM_PER_COLL_JAC = 1;
	public static final int LUN_VINCOLO_1_B_LIRA_J = 5;

    /**
     * Each environment-list entry is 50 characters: a 15-character numeric code followed by a
     * 35-character description, whose first 10 characters are compared with a name.
     */
    private static final int ENVIRONMENT_CODE_LENGTH = 15;
    private static final int ENVIRONMENT_ENTRIES_LENGTH = 50;

	/**
	 * Parameter arrays for the four program calls. Each is rebuilt by its initXxx method before
	 * use, and execProgramCall decodes outputs 7 and 8 at the lengths of the strings held here.
	 */
	private String[] initParam;
	private String[] environmentsParam;
	private String[] datAmbVerParam;
	private String[] creationParam;
	/**
	 * Set by execProgramCall when a receipt starts with FINE, which means the environment listing
	 * has no further pages. login clears it at the start, and extractEnvCodeFromProgramCall clears
	 * it once a code is found.
	 */
	private boolean finishEnvList;

	private String user;
	private String applicationUser;

	@Inject
	private ProgramCallHandler programCallHandler;
	@Inject
	private DataQueueWriter dataQueueWriter;
	@Inject
	private FunHandler funHandler;
	@Inject
	private DataQueueReader dataQueueReader;

	@Inject
	private AS400Producer as400Producer;

	/**
	 * Fields of the program-call parameter block in array order. ordinal() is the index into each
	 * String[] and getFieldLen is the padded width, so reordering the constants would misplace
	 * every parameter.
	 */
	enum PCP {
		TIPO_MESSAGGIO_10(10), 
		MESSAGGIO_10(10), 
		FUNZIONE_10(10), 
		METODO_10(10), 
		MITTENTE_15(15), 
		DESTINTATARIO_15(15), 
		CAMPI_DI_INPUT_512(512), 
		RICEVUTA_RITORNO_128(128), 
		RISPOSTA_1024(1024);
		private int fieldLen;

		public int getFieldLen() {
			return fieldLen;
		}

		PCP(int length) {
			this.fieldLen = length;
		}
	}

	/**
	 * Throws CommunicationException when user, password, env or CCSID is null. It also wraps any
	 * AS400, I/O, interrupt or NullPointerException failure from the calls; once the connection is
	 * obtained, its services are disconnected on success and on failure alike.
	 */
	@QylogEventType("LOGIN")
	public @QylogEventAttribute("sessionId") LoginResponse login(@QylogEventAttribute("user") String user,
			String password, @QylogEventAttribute("env") String env, Integer CCSID, String applicationUser) {
		if (user != null && password != null && env != null && CCSID != null) {

			String environment = env;
			String sessionId = null;

			finishEnvList = false;

			setUser(user);
			setApplicationUser(applicationUser);

    		AS400 as400 = getAs400Producer().provideForUser(user, password);
			// Stays null on the fixed-environment path, and that null is what later picks
			// setEnvironment over setUserIngress.
			Optional<Integer> environmentCode = null;
			try {
				initInitParam();
				// The CCSID text goes into the 15-character CODICE_1 slot at position 35 of the
				// input field: 35 spaces, then the value left-justified to 15, then 462 spaces,
				// for 512 in total.
				updateInitParam(PCP.CAMPI_DI_INPUT_512, CCSID.toString(), OFFSET_CODICE_1, LUN_CODICE_1);

                // An application user is sent as USER(name) in the response field, padded to 1024.
                if (null != applicationUser && !applicationUser.isEmpty()) {
                    updateInitParam(PCP.RISPOSTA_1024, "USER(" + applicationUser + ")");
                }

				execProgramCall(as400, CCSID, getInitParam());

				// An env value starting with '/' names an environment directly; any other value is
				// looked up in the paged environment list, as a number or as a name.
				if (!environment.startsWith("/")) {
					
					initEnvironmentsParam();
					updateEnvironmentsParam(PCP.CAMPI_DI_INPUT_512, getCorrectUser(), OFFSET_CODICE_1, LUN_CODICE_1);
					
					// Never empty when returned, because the lookup loops until a code is found or
					// throws, so the get() below does not fail.
					environmentCode = extractEnvCodeFromProgramCall(as400, CCSID, getEnvironmentsParam(), environment);
					
					initDatAmbVerParam();
					// Writes 'IU', the user and the zero-padded code as one 28-character record
					// (3+10+15) at offset 22. For example, user USR1 and code 7 give "IU " + "USR1
					// " + "0007" padded to 15.
					updateDatAmbVerParam(PCP.CAMPI_DI_INPUT_512,
							getFixedStringDataAmbVerParm.apply(getCorrectUser(), environmentCode.get()),
							OFFSET_TIPO_1, LUN_TIPO_1 + LUN_PARAMETRO_1 + LUN_CODICE_1);

					execProgramCall(as400, CCSID, getDatAmbVerParam());
					
				} else {
					
					// For fixed environments (es. '/[ENV]') we use Uppercase environment.
					// Case Insensitive not supported
					environment = environment.toUpperCase();

					// Same record as the list path, but the code slot holds the uppercased
					// environment text, leading slash included.
					initDatAmbVerParam();
					updateDatAmbVerParam(PCP.CAMPI_DI_INPUT_512,
							getDataAmbVerParm.apply(getCorrectUser(), environment),
							OFFSET_TIPO_1, LUN_TIPO_1 + LUN_PARAMETRO_1 + LUN_CODICE_1);
					
					execProgramCall(as400, CCSID, getDatAmbVerParam());
				}

				initCreationParam();
				// The user goes into the 10-character PARAMETRO_3 slot at position 181.
				updateCreationParam(PCP.CAMPI_DI_INPUT_512, getCorrectUser(), OFFSET_PARAMETRO_3, LUN_PARAMETRO_3);

				String data = execProgramCall(as400, CCSID, getCreationParam());

				// The session id is the six characters at positions 30 to 35 of the decoded
				// response; a null response leaves sessionId null.
				if (data != null)
					sessionId = data.substring(30, 36);

			} catch (AS400SecurityException | ErrorCompletingRequestException | IOException | InterruptedException
					| ObjectDoesNotExistException | PropertyVetoException
					| NullPointerException
					| ExtendedIllegalArgumentException e) {
				throw new CommunicationException(e);
			} finally {
				if (as400 != null)
					as400.disconnectAllServices();
			}
			
			LoginResponse loginResponse = new LoginResponse();
			// Non-null only when the environment list was searched, so a list login reports the
			// found code and a fixed login reports the uppercased name.
			if(environmentCode != null) {
				loginResponse.setUserIngress(environmentCode.get());
			} else {
				loginResponse.setEnvironment(environment);
			}
			loginResponse.setSessionId(sessionId);
			return loginResponse;
		} else {
			throw new CommunicationException(
					"Not all parameters has been set! Check user, password, environment, CCSID");
		}
	}

	/**
	 * An offset of 0 makes updateParam fill the whole field, left-justified to its PCP width.
	 */
	private void updateInitParam(PCP fieldType, String msg) {
		updateInitParam(fieldType, msg, 0, 0);
	}

	private void updateInitParam(PCP fieldType, String msg, int offset, int recordLen) {
		updateParam(getInitParam(), fieldType, msg, offset, recordLen);
	}

	private void updateEnvironmentsParam(PCP fieldType, String msg, int offset, int recordLen) {
		updateParam(getEnvironmentsParam(), fieldType, msg, offset, recordLen);
	}

	private void updateDatAmbVerParam(PCP fieldType, String msg, int offset, int recordLen) {
		updateParam(getDatAmbVerParam(), fieldType, msg, offset, recordLen);
	}

	private void updateCreationParam(PCP fieldType, String msg, int offset, int recordLen) {
		updateParam(getCreationParam(), fieldType, msg, offset, recordLen);
	}

	/**
	 * Replaces one field of the array in place. With a zero offset or length, msg is
	 * left-justified to the field width. Otherwise msg sits in a recordLen-wide slot after offset
	 * spaces, followed by spaces up to the field width: offset 22 and length 28 on a 512 field
	 * give 22 + 28 + 462 characters. A msg longer than its slot is not cut, so the field grows
	 * past its width.
	 */
	private void updateParam(String[] paramType, PCP fieldType, String msg, int offset, int recordLen) {
		if (offset == 0 || recordLen == 0) {
			paramType[fieldType.ordinal()] = String.format("%1$-" + fieldType.getFieldLen() + "s", msg);
		} else {
			paramType[fieldType.ordinal()] = String.format("%1$-" + offset + "s", "")
					+ String.format("%1$-" + recordLen + "s", msg)
					+ String.format("%1$-" + (fieldType.getFieldLen() - offset - recordLen) + "s", "");
		}

	}

	/**
	 * Builds the verify record from a numeric code, zero-padded to four digits, so code 7 gives
	 * "0007", left-justified in the 15-character code slot.
	 */
	private BiFunction<String, Integer, String> getFixedStringDataAmbVerParm = (userName, envCode) -> {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%1$-" + LUN_TIPO_1 + "s", "IU"));
		sb.append(String.format("%1$-" + LUN_PARAMETRO_1 + "s", userName));
		sb.append(String.format("%1$-" + LUN_CODICE_1 + "s", String.format("%04d", envCode)));
		return sb.toString();
	};
	
	/**
	 * Same layout as the numeric form, but copies the environment text as given.
	 */
	private BiFunction<String, String, String> getDataAmbVerParm = (userName, envCode) -> {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%1$-" + LUN_TIPO_1 + "s", "IU"));
		sb.append(String.format("%1$-" + LUN_PARAMETRO_1 + "s", userName));
		sb.append(String.format("%1$-" + LUN_CODICE_1 + "s", envCode));
		return sb.toString();
	};
	
	/**
	 * Runs the call with the parameter list the handler builds at creation.
	 */
	private String execProgramCall(AS400 as400, Integer CCSID, String[] params)
			throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
            ObjectDoesNotExistException, PropertyVetoException, CommunicationException {
		return execProgramCall(as400, CCSID, params, null);
	}

	/**
	 * Builds the call from params through the handler. A non-null programParameters only signals
	 * that the list should be rebuilt from params, whose contents may have changed since an
	 * earlier call. Output 7 (the receipt) and output 8 (the response) are decoded in the CCSID at
	 * the widths of params[7] and params[8].
	 */
	protected String execProgramCall(AS400 as400, Integer CCSID, String[] params, ProgramParameter[] programParameters)
            throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
            ObjectDoesNotExistException, PropertyVetoException {
		ProgramCall call = getProgramCallHandler().createCall(as400, CCSID, params);

		if (programParameters != null) {
			call.setParameterList(getProgramCallHandler().createParameterList(CCSID, params));
		}

		if (call.run()) {

			// RISPOSTA - MESSAGGIO DI ERRORE
			String returnReceipt = new AS400Text(params[7].length(), CCSID)
					.toObject(call.getParameterList()[7].getOutputData()).toString();
			String data = new AS400Text(params[8].length(), CCSID).toObject(call.getParameterList()[8].getOutputData())
					.toString();

			// A receipt starting with ERROR fails the call and reports the response text if it is
			// non-blank, else the receipt. A receipt starting with FINE marks the last page but
			// still returns data.
			if (returnReceipt.startsWith("ERROR")) {
				// TODO - indicare il parametro che da' errore ma serve il parametro di
				// ritorno!

                throw new CommunicationException("Program call to: " + call.getProgram() + " failed: "
                        + (null != data && !data.trim().equals("") ? data : returnReceipt));
			} else if (returnReceipt.startsWith("FINE")) {
				finishEnvList = true;
			}

			return data;
		} else {
            throw new CommunicationException("Program call to: " + call.getProgram() + " failed");
		}
	}
	
	/**
	 * Searches the environment list page by page until env matches an entry. The first 1000
	 * characters of each response hold 20 entries of 50. On no match, while pages remain,
	 * characters 950 to 953 (the first four of the last entry's code) are copied into the CODICE_1
	 * input slot and the call is repeated. params is the same array that updateEnvironmentsParam
	 * edits, so the repeat sends the new value. A page flagged FINE is still searched before the
	 * not-found error.
	 */
	private Optional<Integer> extractEnvCodeFromProgramCall(AS400 as400, Integer CCSID, 
			String[] params, String env) 
					throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
                    ObjectDoesNotExistException, PropertyVetoException {
		
		Optional<Integer> code = null;
		
		String response = execProgramCall(as400,CCSID, params);

		while (code == null) {
			Optional<Integer> temp = extractCode(response.substring(0, 1000), env);
			
			if(!temp.isPresent()) {
				if(finishEnvList) throw new CommunicationException("Program call failed: Environment not found!");
				updateEnvironmentsParam(PCP.CAMPI_DI_INPUT_512, response.substring(950, 954), OFFSET_CODICE_1, LUN_CODICE_1);

                ProgramParameter[] programParameters = getProgramCallHandler()
                        .createParameterList(CCSID, getEnvironmentsParam());
                response = execProgramCall(as400, CCSID, params, programParameters);
			} else {
				code = temp;
				finishEnvList = false;
			}
		}
		
		return code;
	}

    /**
     * A numeric env is matched as a map key, so "12" and "0012" both find code 12, and a number
     * that is not listed gives empty with no name search. Any other env is compared
     * case-insensitively with the trimmed first 10 characters of each description, and any
     * matching code is returned.
     */
    protected Optional<Integer> extractCode(String environments, String env) {
        Optional<Integer> result = Optional.ofNullable(null);

        Map<Integer, String> map = toFixedMap(environments);

        try {
            Integer envAsInteger = Integer.valueOf(env);
            if (map.containsKey(envAsInteger)) {
                result = Optional.of(envAsInteger);
            }
        } catch (NumberFormatException numberFormatException) {
            result =
                    map.entrySet()
                            .stream()
                            .map(e -> e.getValue().substring(0, 10).trim().equalsIgnoreCase(env) ? e.getKey() : null)
                            .filter(v -> null != v).findAny();
        }

        return result;
    }

	/**
	 * Cuts the text into 50-character entries, skips all-blank ones, and maps the trimmed
	 * 15-character code to the 35-character rest. A non-numeric code throws NumberFormatException,
	 * and a repeated code makes toMap throw IllegalStateException.
	 */
	private Map<Integer, String> toFixedMap(String envs) {
        Map<Integer, String> map =
                Streams.stream(Splitter.fixedLength(ENVIRONMENT_ENTRIES_LENGTH).split(envs))
                        .filter(s -> !s.trim().isEmpty()).collect(Collectors
                                .toMap(s -> Integer.valueOf(s.substring(0, ENVIRONMENT_CODE_LENGTH).trim()),
                                        s -> s.substring(ENVIRONMENT_CODE_LENGTH, ENVIRONMENT_ENTRIES_LENGTH)));

        return map;
    }
	
	/**
	 * Each element is padded to its PCP width, and these widths fix the decoded output lengths in
	 * execProgramCall.
	 */
	private void initInitParam() {

		String init[] = {
				// Titolo TIPO MESSAGGIO
				String.format("%1$-10s", "JA"),
				// Titolo MESSAGGIO
				String.format("%1$-10s", "INZJAC"),
				// Titolo FUNZIONE
				String.format("%1$-10s", ""),
				// Titolo METODO
				String.format("%1$-10s", ""),
				// MITTENTE
				String.format("%1$-15s", ""),
				// DESTINATARIO
				String.format("%1$-15s", ""),
				// CAMPI DI INPUT
				String.format("%1$-512s", ""),
				// RICEVUTA DI RITORNO
				String.format("%1$-128s", ""),
				// RISPOSTA
				String.format("%1$-1024s", ""), };

		setInitParam(init);
	}

	/**
	 * The response field here is 1000 wide, not 1024, which matches the 1000 characters that
	 * extractEnvCodeFromProgramCall reads.
	 */
	private void initEnvironmentsParam() {
		String[] env = {
				// Titolo TIPO MESSAGGIO
				String.format("%1$-10s", "JA"),
				// Titolo MESSAGGIO
				String.format("%1$-10s", "LISAMB"),
				// Titolo FUNZIONE
				String.format("%1$-10s", "LET"),
				// Titolo METODO
				String.format("%1$-10s", "IU"),
				// MITTENTE
				String.format("%1$-15s", ""),
				// DESTINATARIO
				String.format("%1$-15s", ""),
				// CAMPI DI INPUT
				String.format("%1$-512s", ""),
				// RICEVUTA DI RITORNO
				String.format("%1$-128s", ""),
				// RISPOSTA
				String.format("%1$-1000s", ""), };
		setEnvironmentsParam(env);
	}

	/**
	 * The response field here is also 1000 wide.
	 */
	private void initDatAmbVerParam() {
		String datAmbVer[] = {
				// Titolo TIPO MESSAGGIO
				String.format("%1$-10s", "JA"),
				// Titolo MESSAGGIO
				String.format("%1$-10s", "DATAMB"),
				// Titolo FUNZIONE
				String.format("%1$-10s", "VER"),
				// Titolo METODO
				String.format("%1$-10s", ""),
				// MITTENTE
				String.format("%1$-15s", ""),
				// DESTINATARIO
				String.format("%1$-15s", ""),
				// CAMPI DI INPUT
				String.format("%1$-512s", ""),
				// RICEVUTA DI RITORNO
				String.format("%1$-128s", ""),
				// RISPOSTA
				String.format("%1$-1000s", ""), };
		setDatAmbVerParam(datAmbVer);
	}

	private void initCreationParam() {
		String creationParamValues[] = {
				// Titolo TIPO MESSAGGIO
				String.format("%1$-10s", "JA"),
				// Titolo MESSAGGIO
				String.format("%1$-10s", "DATSES"),
				// Titolo FUNZIONE
				String.format("%1$-10s", "CON"),
				// Titolo METODO
				String.format("%1$-10s", "MAS"),
				// MITTENTE
				String.format("%1$-15s", ""),
				// DESTINATARIO
				String.format("%1$-15s", ""),
				// CAMPI DI INPUT
				String.format("%1$-512s", ""),
				// RICEVUTA DI RITORNO
				String.format("%1$-128s", ""),
				// RISPOSTA
				String.format("%1$-1024s", ""), };
		setCreationParam(creationParamValues);
	}

	/**
	 * Returns the application user when it is non-empty, else the login user; the list, verify and
	 * session calls all send this name.
	 */
	private String getCorrectUser() {
		if (getApplicationUser() != null && !getApplicationUser().isEmpty())
			return getApplicationUser();
		else
			return getUser();
	}

	public ProgramCallHandler getProgramCallHandler() {
		return programCallHandler;
	}

	public void setProgramCallHandler(ProgramCallHandler programCallHandler) {
		this.programCallHandler = programCallHandler;
	}

	private void setUser(String user) {
		this.user = user;
	}

	private String getUser() {
		return user;
	}

	private void setApplicationUser(String appUser) {
		applicationUser = appUser;
	}

	private String getApplicationUser() {
		return applicationUser;
	}

	private void setInitParam(String[] param) {
		initParam = param;
	}

	private String[] getInitParam() {
		return initParam;
	}

	private void setEnvironmentsParam(String[] param) {
		this.environmentsParam = param;
	}

	private String[] getEnvironmentsParam() {
		return this.environmentsParam;
	}
	
	private void setDatAmbVerParam(String[] param) {
		this.datAmbVerParam = param;
	}

	private String[] getDatAmbVerParam() {
		return this.datAmbVerParam;
	}
	
	private void setCreationParam(String[] param) {
		creationParam = param;
	}

	private String[] getCreationParam() {
		return creationParam;
	}

	public DataQueueWriter getDataQueueWriter() {
		return dataQueueWriter;
	}

	public void setDataQueueWriter(DataQueueWriter dataQueueWriter) {
		this.dataQueueWriter = dataQueueWriter;
	}

	public DataQueueReader getDataQueueReader() {
		return dataQueueReader;
	}

	public void setDataQueueReader(DataQueueReader dataQueueReader) {
		this.dataQueueReader = dataQueueReader;
	}

	AS400Producer getAs400Producer() {
	    return as400Producer;
	}

	void setAs400Producer(AS400Producer as400Producer) {
	    this.as400Producer = as400Producer;
	}

	FunHandler getFunHandler() {
		return funHandler;
	}

	void setFunHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}

}
