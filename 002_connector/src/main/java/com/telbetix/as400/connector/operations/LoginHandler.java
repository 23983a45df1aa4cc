/*
 * Logs a user into the host by running a fixed sequence of program calls over a new unpooled
 * connection, then packs the outcome into a LoginResponse. Each call takes nine fixed-width text
 * parameters in PCP order. The sequence is an init call, then either an environment-list lookup
 * followed by a DATAMB call or, for an env starting with "/", the DATAMB call alone, and finally a
 * DATSES call whose output yields the session id. The init* methods rebuild each parameter array,
 * updateParam writes a value at a character offset inside one field, and execProgramCall runs a
 * call and reads back its receipt and data. The user fields and finishEnvList are instance state
 * shared across these steps, and login sets them before use.
 */
package com.telbetix.as400.connector.operations;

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

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHandler {
    /**
     * Character positions inside the 512-character input field; each offset is the previous offset
     * plus the previous length, for example 10 + 9 = 19 for OFFSET_GRIGLIA, and the last field
     * ends at 465 + 5 = 470, inside the 512 limit.
     */
    public static final int OFFSET_CONTESTO = 0; // 10 LUNG
    public static final int OFFSET_NR_RECORD = 10; // 9 LUNG
    public static final int OFFSET_GRIGLIA = 19; // 3 LUNG
    public static final int OFFSET_TIPO_1 = 22; // 3 LUNG
    public static final int OFFSET_PARAMETRO_1 = 25; // 10 LUNG
    public static final int OFFSET_CODICE_1 = 35; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_1 = 50; // 15 LUNG
    public static final int OFFSET_DESCRIZIONE_1 = 65; // 35 LUNG
    public static final int OFFSET_TIPO_2 = 100; // 3 LUNG
    public static final int OFFSET_PARAMETRO_2 = 103; // 10 LUNG
    public static final int OFFSET_CODICE_2 = 113; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_2 = 128; // 15 LUNG
    public static final int OFFSET_DESCRIZIONE_2 = 143; // 35 LUNG
    public static final int OFFSET_TIPO_3 = 178; // 3 LUNG
    public static final int OFFSET_PARAMETRO_3 = 181; // 10 LUNG
    public static final int OFFSET_CODICE_3 = 191; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_3 = 206; // 15 LUNG
    public static final int OFFSET_DESCRIZIONE_3 = 221; // 34 LUNG
    public static final int OFFSET_CODICE_4 = 255; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_4 = 270; // 15 LUNG
    public static final int OFFSET_CODICE_5 = 285; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_5 = 300; // 15 LUNG
    public static final int OFFSET_CODICE_6 = 315; // 15 LUNG
    public static final int OFFSET_INTESTAZIONE_6 = 330; // 15 LUNG
    public static final int OFFSET_PARAMETRO_PASSAGGIO = 345; // 1 LUNG
    public static final int OFFSET_TABELLA_NSC = 346; // 3 LUNG
    public static final int OFFSET_PARAM_TAB_C_LIRA_E = 349; // 3 LUNG
    public static final int OFFSET_NON_UTILIZZATO = 352; // 80 LUNG
    public static final int OFFSET_INDICATORE_35 = 432; // 1 LUNG
    public static final int OFFSET_INDICATORE_36 = 433; // 1 LUNG
    public static final int OFFSET_DATA = 434; // 8 LUNG
    public static final int OFFSET_QUANTITA = 442; // 15 LUNG
    public static final int OFFSET_SOTTOSETT_B_LIRA_J = 457; // 2 LUNG
    public static final int OFFSET_ELEMENTO_B_LIRA_J = 459; // 5 LUNG
    public static final int OFFSET_PARAM_PER_COLL_JAC = 464; // 1 LUNG
    public static final int OFFSET_VINCOLO_1_B_LIRA_J__ = 465; // 5 LUNG

    /**
     * Field widths paired with the OFFSET_ constants of the same suffix; login passes them to
     * updateParam as recordLen, the width a value is padded to.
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
     * Width of the numeric code at the start of each environment-list entry; the same 15
     * characters hold the CCSID in the init input and the code in the DATAMB input.
     */
    private static final int ENVIRONMENT_CODE_LENGTH = 15;
    /**
     * Width of one environment-list entry, so a 1000-character response splits into 20 entries of
     * 15 code characters followed by 35 characters of text.
     */
    private static final int ENVIRONMENT_ENTRIES_LENGTH = 50;

    /**
     * Nine parameters for the init call, rebuilt by initInitParam on each login and then edited in
     * place by updateInitParam.
     */
    private String[] initParam;

    /**
     * Parameters for the environment-list call; extractEnvCodeFromProgramCall edits this same
     * array between pages, so each later call sees the new input.
     */
    private String[] environmentsParam;

    private String[] datAmbVerParam;

    /**
     * Parameters for the DATSES call whose output carries the session id.
     */
    private String[] creationParam;

    /**
     * Created on first use by getProgramCallHandler.
     */
    private ProgramCallHandler programCallHandler;

    /**
     * Set by execProgramCall when a receipt starts with FINE and read by the environment-list loop
     * to stop paging; login clears it first, and a successful lookup clears it again.
     */
    private boolean finishEnvList;

    private String user;

    /**
     * Optional application user; when non-empty it replaces user in every input field and is sent
     * as USER(...) to the init call.
     */
    private String applicationUser;

    /**
     * Widths of the nine call parameters; each constant's ordinal is the parameter's index in
     * every String[] parameter array, so updateParam depends on this order, and indexes 7 and 8
     * are the two outputs execProgramCall reads back.
     */
    enum PCP {
        // @formatter:off
        TIPO_MESSAGGIO_10(10),
        MESSAGGIO_10(10),
        FUNZIONE_10(10),
        METODO_10(10),
        MITTENTE_15(15),
        DESTINTATARIO_15(15),
        CAMPI_DI_INPUT_512(512),
        RICEVUTA_RITORNO_128(128),
        RISPOSTA_1024(1024);
        // @formatter:on

        private int fieldLen;

        public int getFieldLen() {
            return fieldLen;
        }

        PCP(int len) {
            this.fieldLen = len;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginHandler.class);

    /**
     * Supplies the connection pool and is handed to every LoginResponse.
     */
    private FunHandler funHandler;

    public LoginHandler(FunHandler funHandler) {
        this.funHandler = funHandler;
    }

    /**
     * Returns a response holding the session id, the CCSID and either the numeric environment code
     * or the upper-cased env string. A null server, user, password, env or CCSID skips all calls
     * and ends in a CommunicationException; applicationUser and loginSessionId may be null.
     */
    public LoginResponse login(String server, String user, String password, String env, Integer CCSID, String applicationUser, String loginSessionId) throws CommunicationException {
        if (server != null && user != null && password != null && env != null && CCSID != null) {
            setUser(user);

            setApplicationUser(applicationUser);

            // Opened for this login only and closed in the finally block below on success and
            // failure alike.
            AS400 as400 = getFunHandler().getPool().provideUnpooledConnection(server, user, password);
            // Stays null on the "/" branch, which later decides whether the response carries a
            // code or the env string.
            Optional<Integer> environmentCode = null;

            String sessionId = null;

            finishEnvList = false;

            try {
                initInitParam();
                // Writes the CCSID as text at characters 35-49 of the input field: 35 spaces, the
                // CCSID padded to 15, then 462 spaces to reach 512.
                updateInitParam(PCP.CAMPI_DI_INPUT_512, CCSID.toString(), 35, ENVIRONMENT_CODE_LENGTH);
                // Builds for example USER(ABC) IDSESS(S1) from applicationUser ABC and
                // loginSessionId S1, or only one part when only one is non-empty, and writes it as
                // the whole 1024-character index 8 field.
                if((applicationUser != null && !applicationUser.isEmpty()) || (loginSessionId != null && !loginSessionId.isEmpty())) {
                    StringBuilder userParams = new StringBuilder();
                    if (applicationUser != null && !applicationUser.isEmpty()) {
                        userParams.append("USER(").append(applicationUser).append(")");
                    }
                    
                    if (loginSessionId != null && !loginSessionId.isEmpty()) {
                        if (userParams.length() > 0) {
                            userParams.append(" ");
                        }
                        userParams.append("IDSESS(").append(loginSessionId).append(")");
                    }
                    updateInitParam(PCP.RISPOSTA_1024,
                            userParams.toString());
                }
                // The init output is discarded; only a failure, raised as an exception, matters
                // here.
                execProgramCall(as400, CCSID, getInitParam());

                if (!env.startsWith("/")) { // env is a code
                    initEnvironmentsParam();
                    updateEnvironmentsParam(PCP.CAMPI_DI_INPUT_512, getCorrectUser(),
                            LoginHandler.OFFSET_CODICE_1, LoginHandler.LUN_CODICE_1);
                    // Never empty here, since the lookup loops until a code is found or throws.
                    environmentCode = extractEnvCodeFromProgramCall(as400, CCSID, getEnvironmentsParam(), env);
                    initDatAmbVerParam();
                    // Writes 28 characters at offset 22, covering the TIPO_1, PARAMETRO_1 and
                    // CODICE_1 slots.
                    updateDatAmbVerParam(PCP.CAMPI_DI_INPUT_512, getFixedStringDataAmbVerParm.apply(getCorrectUser(), environmentCode.get()),
                            LoginHandler.OFFSET_TIPO_1, LoginHandler.LUN_TIPO_1 + LoginHandler.LUN_PARAMETRO_1 + LoginHandler.LUN_CODICE_1);
                    execProgramCall(as400, CCSID, getDatAmbVerParam());
                } else {
                    // The upper-cased env is sent as given and also returned in the response.
                    env = env.toUpperCase();
                    initDatAmbVerParam();
                    updateDatAmbVerParam(PCP.CAMPI_DI_INPUT_512, getDataAmbVerParm.apply(getCorrectUser(), env),
                            LoginHandler.OFFSET_TIPO_1, LoginHandler.LUN_TIPO_1 + LoginHandler.LUN_PARAMETRO_1 + LoginHandler.LUN_CODICE_1);
                    execProgramCall(as400, CCSID, getDatAmbVerParam());
                }

                initCreationParam();
                // The DATSES input carries the user in the 10 characters at offset 181.
                updateCreationParam(PCP.CAMPI_DI_INPUT_512, getCorrectUser(),
                        LoginHandler.OFFSET_PARAMETRO_3, LoginHandler.LUN_PARAMETRO_3);
                String data = execProgramCall(as400, CCSID, getCreationParam());

                if (data != null) {
                    // The session id is the six characters at positions 30-35 of the returned
                    // data.
                    sessionId = data.substring(30, 36);
                }

            } catch (AS400SecurityException | ErrorCompletingRequestException | IOException | InterruptedException
                    | ObjectDoesNotExistException | PropertyVetoException | NullPointerException
                    | ExtendedIllegalArgumentException e) {
                // Library failures are wrapped here; a CommunicationException from
                // execProgramCall, a NumberFormatException from toFixedMap or an
                // IllegalStateException from duplicate codes is not in this list and propagates
                // unwrapped.
                throw new CommunicationException(e);
            } finally {
                if (as400 != null) // Ensure that the created connection is closed
                    as400.disconnectAllServices();
            }

            LoginResponse loginResponse = new LoginResponse();
            // A non-null code means the code branch ran.
            if (environmentCode != null) {
                loginResponse.setUserIngress(environmentCode.get());
            } else {
                loginResponse.setEnvironment(env);
            }
            loginResponse.setSessionId(sessionId);
            loginResponse.setCCSID(CCSID);
            loginResponse.setFunHandler(getFunHandler());
            LOGGER.debug("session id: " + sessionId);
            return loginResponse;
        }
        throw new CommunicationException("Not all parameters has been set! Check user, password, environment, CCSID");
    }

    /**
     * Same login without a session id, so IDSESS(...) is never sent.
     */
    public LoginResponse login(String server, String user, String password, String env, Integer CCSID, String applicationUser)
            throws CommunicationException {
        return login(server, user, password, env, CCSID, applicationUser, null);
    }

    /**
     * The application user wins when non-empty; for example user U1 and application user A1 give
     * A1, while an empty or null application user gives U1.
     */
    private String getCorrectUser() {
        if(null != getApplicationUser() && !getApplicationUser().isEmpty()) {
            return getApplicationUser();
        } else {
            return getUser();
        }
    }

    private void updateEnvironmentsParam(PCP fieldType, String msg, int offset, int recordLen) {
        updateParam(getEnvironmentsParam(), fieldType, msg, offset, recordLen);
    }

    private void updateInitParam(PCP fieldType, String msg) {
        // Zero offset and length make updateParam fill the whole field with msg.
        updateInitParam(fieldType, msg, 0, 0);
    }

    private void updateInitParam(PCP fieldType, String msg, int offset, int recordLen) {
        updateParam(getInitParam(), fieldType, msg, offset, recordLen);
    }

    private String execProgramCall(AS400 as400, Integer CCSID, String[] params)
            throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
            ObjectDoesNotExistException, PropertyVetoException, CommunicationException {
        // A null parameter array skips setting a parameter list on the call.
        return execProgramCall(as400, CCSID, params, null);
    }

    private void updateDatAmbVerParam(PCP fieldType, String msg, int offset, int recordLen) {
        updateParam(getDatAmbVerParam(), fieldType, msg, offset, recordLen);
    }

    private void updateCreationParam(PCP fieldType, String msg, int offset, int recordLen) {
        updateParam(getCreationParam(), fieldType, msg, offset, recordLen);
    }

    /**
     * Returns the index 8 output decoded with the CCSID at the length of params[8], so a
     * 1000-character input yields 1000 characters back. When programParameters is non-null, a
     * parameter list built from params is set on the call before it runs. A receipt starting with
     * ERROR throws with the data, or with the receipt when the data is blank; one starting with
     * FINE sets finishEnvList; a false result from run also throws.
     */
    protected String execProgramCall(AS400 as400, Integer CCSID, String[] params,
            ProgramParameter[] programParameters)
            throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
            ObjectDoesNotExistException, PropertyVetoException {
        ProgramCall call = getProgramCallHandler().createCall(as400, CCSID, params);

        if (programParameters != null) {
            call.setParameterList(getProgramCallHandler().createParameterList(CCSID, params));
        }

        LOGGER.trace("Calling program: {}", call.getProgram());
        if (call.run()) { // Run the program call
            // Show output from call
            String returnReceipt = new AS400Text(params[7].length(), CCSID)
                    .toObject(call.getParameterList()[7].getOutputData()).toString();
            String data = new AS400Text(params[8].length(), CCSID)
                    .toObject(call.getParameterList()[8].getOutputData()).toString();
            if (returnReceipt.startsWith("ERROR")) {
                throw new CommunicationException("Program call to: " + call.getProgram() + " failed: "
                        + (data == null || data.trim().equals("") ? returnReceipt : data));
            } else if (returnReceipt.startsWith("FINE")) {
                finishEnvList = true;
            }
            return data;
        } else {
            throw new CommunicationException("Program call to: " + call.getProgram() + " failed");
        }
    }

    private ProgramCallHandler getProgramCallHandler() {
        // Created lazily once and reused for every later call on this instance.
        if (programCallHandler != null) {
            return programCallHandler;
        }
        programCallHandler = new ProgramCallHandler();
        return programCallHandler;
    }

    /**
     * Replaces the entry at fieldType's ordinal with a string of the field's width. With offset or
     * recordLen zero, msg is left-aligned and padded to the whole width; otherwise it is padded to
     * recordLen and placed after offset spaces, with spaces to the end. Example: the user at
     * offset 181 with recordLen 10 in the 512 field gives 181 spaces, the user padded to 10, then
     * 321 spaces.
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
     * Fetches the environment list page by page until env is matched, searching the first 1000
     * characters of each page. On a miss, characters 950-953 of the page replace the user in the
     * CODICE_1 slot of the input and the call is repeated with a parameter list. The loop ends
     * with a code, or with a CommunicationException once a page with a FINE receipt held no match.
     */
    private Optional<Integer> extractEnvCodeFromProgramCall(AS400 as400, Integer CCSID, String[] params, String env) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException, PropertyVetoException {
        Optional<Integer> code = null;
        String response = execProgramCall(as400, CCSID, params);
        while (code == null) {
            Optional<Integer> temp = extractCode(response.substring(0, 1000), env);
            if (!temp.isPresent()) {
                if (finishEnvList) {
                    throw new CommunicationException("Program call failed: Environment not found!");
                }
                // params is this same array, so the edit reaches the next call.
                updateEnvironmentsParam(PCP.CAMPI_DI_INPUT_512,
                        response.substring(950, 954),
                        LoginHandler.OFFSET_CODICE_1,
                        LoginHandler.LUN_CODICE_1);
                ProgramParameter[] programParameters = getProgramCallHandler().createParameterList(CCSID, getEnvironmentsParam());
                response = execProgramCall(as400, CCSID, params, programParameters);
            } else {
                code = temp;
                // Cleared after a match so the flag does not outlive this lookup, even when the
                // matching page was the last.
                finishEnvList = false;
            }
        }
        return code;
    }

    /**
     * A numeric env is matched against the codes by value, so 0012 and 12 both match code 12; any
     * other env is compared, trimmed and ignoring case, with the first ten characters of each
     * entry's text, and any matching code is returned. Returns empty when nothing matches.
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
            result = map.entrySet().stream().map(
                    e -> e.getValue().substring(0, 10)
                            .trim().equalsIgnoreCase(env) ? e.getKey() : null)
                    .filter(v -> v != null).findAny();
        }
        return result;
    }

    /**
     * Splits envs into 50-character entries, drops blank ones and maps the number in the first 15
     * characters to the remaining 35; a trailing part shorter than 50 is ignored, and two entries
     * with the same code make Collectors.toMap throw IllegalStateException.
     */
    private Map<Integer, String> toFixedMap(String envs) {
        Map<Integer, String> map = IntStream
                .range(0, envs.length() / LoginHandler.ENVIRONMENT_ENTRIES_LENGTH).mapToObj(i -> envs
                        .substring(i * LoginHandler.ENVIRONMENT_ENTRIES_LENGTH, (i + 1) * LoginHandler.ENVIRONMENT_ENTRIES_LENGTH))
                .filter(s -> !s.trim().isEmpty())
                .collect(Collectors.toMap(s -> Integer.valueOf(s.substring(0, LoginHandler.ENVIRONMENT_CODE_LENGTH).trim()),
                        s -> s.substring(LoginHandler.ENVIRONMENT_CODE_LENGTH, LoginHandler.ENVIRONMENT_ENTRIES_LENGTH)));
        return map;
    }

    /**
     * Index 8 is 1000 characters rather than 1024, which sets how much output execProgramCall
     * decodes and matches the 1000-character search in extractEnvCodeFromProgramCall.
     */
    private void initEnvironmentsParam() {
        String[] env = new String[9]; // 9 is the number of parameters of the program call
        env[0] = String.format("%1$-" + PCP.TIPO_MESSAGGIO_10.getFieldLen() + "s", "JA");
        env[1] = String.format("%1$-" + PCP.MESSAGGIO_10.getFieldLen() + "s", "LISAMB");

        env[2] = String.format("%1$-" + PCP.FUNZIONE_10.getFieldLen() + "s", "LET");
        env[3] = String.format("%1$-" + PCP.METODO_10.getFieldLen() + "s", "IU");

        env[4] = String.format("%1$-" + PCP.MITTENTE_15.getFieldLen() + "s", "");
        env[5] = String.format("%1$-" + PCP.DESTINTATARIO_15.getFieldLen() + "s", "");
        env[6] = String.format("%1$-" + PCP.CAMPI_DI_INPUT_512.getFieldLen() + "s", "");
        env[7] = String.format("%1$-" + PCP.RICEVUTA_RITORNO_128.getFieldLen() + "s", "");
        env[8] = String.format("%1$-1000s", "");

        setEnvironmentsParam(env);
    }

    private void setEnvironmentsParam(String[] param) {
        this.environmentsParam = param;
    }

    /**
     * All fields but the first two start blank; login then writes the CCSID and, when given, the
     * user and session id.
     */
    private void initInitParam() {
        String[] init = new String[9]; // 9 is the number of parameters of the program call
        init[0] = String.format("%1$-" + PCP.TIPO_MESSAGGIO_10.getFieldLen() + "s", "JA");
        init[1] = String.format("%1$-" + PCP.MESSAGGIO_10.getFieldLen() + "s", "INZJAC");
        init[2] = String.format("%1$-" + PCP.FUNZIONE_10.getFieldLen() + "s", "");
        init[3] = String.format("%1$-" + PCP.METODO_10.getFieldLen() + "s", "");

        init[4] = String.format("%1$-" + PCP.MITTENTE_15.getFieldLen() + "s", "");
        init[5] = String.format("%1$-" + PCP.DESTINTATARIO_15.getFieldLen() + "s", "");
        init[6] = String.format("%1$-" + PCP.CAMPI_DI_INPUT_512.getFieldLen() + "s", "");
        init[7] = String.format("%1$-" + PCP.RICEVUTA_RITORNO_128.getFieldLen() + "s", "");
        init[8] = String.format("%1$-" + PCP.RISPOSTA_1024.getFieldLen() + "s", "");

        setInitParam(init);
    }

    private void setInitParam(String[] param) {
        this.initParam = param;
    }

    /**
     * As in the list call, index 8 is 1000 characters, so this call's output is decoded at that
     * length.
     */
    private void initDatAmbVerParam() {
        String[] datAmbVer = new String[9];
        datAmbVer[0] = String.format("%1$-" + PCP.TIPO_MESSAGGIO_10.getFieldLen() + "s", "JA");
        datAmbVer[1] = String.format("%1$-" + PCP.MESSAGGIO_10.getFieldLen() + "s", "DATAMB");
        datAmbVer[2] = String.format("%1$-" + PCP.FUNZIONE_10.getFieldLen() + "s", "VER");
        datAmbVer[3] = String.format("%1$-" + PCP.METODO_10.getFieldLen() + "s", "");

        datAmbVer[4] = String.format("%1$-" + PCP.MITTENTE_15.getFieldLen() + "s", "");
        datAmbVer[5] = String.format("%1$-" + PCP.DESTINTATARIO_15.getFieldLen() + "s", "");
        datAmbVer[6] = String.format("%1$-" + PCP.CAMPI_DI_INPUT_512.getFieldLen() + "s", "");
        datAmbVer[7] = String.format("%1$-" + PCP.RICEVUTA_RITORNO_128.getFieldLen() + "s", "");
        datAmbVer[8] = String.format("%1$-1000s", "");

        setDatAmbVerParam(datAmbVer);
    }

    private void setDatAmbVerParam(String[] param) {
        this.datAmbVerParam = param;
    }

    /**
     * Index 8 keeps the full 1024 characters, so the data read back covers positions 30-35 used
     * for the session id.
     */
    private void initCreationParam() {
        String[] creationParamValues = new String[9]; // 9 is the number of parameters of the program call
        creationParamValues[0] = String.format("%1$-" + PCP.TIPO_MESSAGGIO_10.getFieldLen() + "s", "JA");
        creationParamValues[1] = String.format("%1$-" + PCP.MESSAGGIO_10.getFieldLen() + "s", "DATSES");
        creationParamValues[2] = String.format("%1$-" + PCP.FUNZIONE_10.getFieldLen() + "s", "CON");
        creationParamValues[3] = String.format("%1$-" + PCP.METODO_10.getFieldLen() + "s", "MAS");

        creationParamValues[4] = String.format("%1$-" + PCP.MITTENTE_15.getFieldLen() + "s", "");
        creationParamValues[5] = String.format("%1$-" + PCP.DESTINTATARIO_15.getFieldLen() + "s", "");
        creationParamValues[6] = String.format("%1$-" + PCP.CAMPI_DI_INPUT_512.getFieldLen() + "s", "");
        creationParamValues[7] = String.format("%1$-" + PCP.RICEVUTA_RITORNO_128.getFieldLen() + "s", "");
        creationParamValues[8] = String.format("%1$-" + PCP.RISPOSTA_1024.getFieldLen() + "s", "");

        setCreationParam(creationParamValues);
    }

    /**
     * Example: user U1 and code 7 give IU plus one space, U1 padded to 10, then 0007 padded to 15,
     * for 28 characters, the width login writes at offset 22.
     */
    private BiFunction<String, Integer, String> getFixedStringDataAmbVerParm = (userName, envCode) -> {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%1$-" + LoginHandler.LUN_TIPO_3 + "s", "IU"));
        sb.append(String.format("%1$-" + LoginHandler.LUN_PARAMETRO_3 + "s", userName));
        sb.append(String.format("%1$-" + LoginHandler.ENVIRONMENT_CODE_LENGTH + "s", String.format("%04d", envCode))); // zero-pad the code to 4 digits, then pad to 15 chars
        return sb.toString();
    };

    // same as above but with the environment code given as a string
    private BiFunction<String, String, String> getDataAmbVerParm = (userName, envCode) -> {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%1$-" + LoginHandler.LUN_TIPO_3 + "s", "IU"));
        sb.append(String.format("%1$-" + LoginHandler.LUN_PARAMETRO_3 + "s", userName));
        sb.append(String.format("%1$-" + LoginHandler.ENVIRONMENT_CODE_LENGTH + "s", envCode));
        return sb.toString();
    };

    private String[] getInitParam() {
        return initParam;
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

    private String[] getEnvironmentsParam() {
        return this.environmentsParam;
    }

    private String[] getDatAmbVerParam() {
        return datAmbVerParam;
    }

    private void setCreationParam(String[] param) {
        this.creationParam = param;
    }

    private String[] getCreationParam() {
        return this.creationParam;
    }

    private FunHandler getFunHandler() {
        return funHandler;
    }
}
