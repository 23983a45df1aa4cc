/*
 * Drives an input panel's exchanges with the server. init, setup, check and exit each send a FUN
 * through the injected gateway and merge the InputPanelResponse into the form or component; init,
 * setup and exit build that FUN with getFun, while check receives it ready-made. Static helpers
 * compare a form's current and old values into a change response, turn it into InputPanelRequest
 * objects and XML, and copy accepted values back into old values. getFun gives a component a
 * service instance id on first use, which later calls reuse.
 */
package com.telbetix.updater;

import com.telbetix.comp.api.TelbetixServiceGateway;
import com.telbetix.fun.FunHelper;
import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;
import com.telbetix.util.RemappingCharactersUtils;
import com.telbetix.util.TelbetixToXMLUtils;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.UpdaterComponent;
import it.zenviro.comp.inputpanel.InputPanel;
import it.zenviro.comp.she.SpreadSheet;
import it.zenviro.transformer.smeupobj.input.InputDataContext;
import it.zenviro.transformer.smeupobj.input.InputField;
import it.zenviro.transformer.smeupobj.input.InputFieldPlaceHolder;
import it.zenviro.transformer.table.form.InputPanelRequest;
import it.zenviro.transformer.table.form.InputPanelResponse;
import it.zenviro.transformer.table.form.TelbetixForm;
import it.zenviro.transformer.table.form.TelbetixFormUtils;
import it.zenviro.util.TelbetixID;
import it.zenviro.util.StringReplacer;
import it.zenviro.webapp.telbetix.model.dao.impl.conf.FUNProvider;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelbetixUpdater {
    
    @Inject
    private FUNProvider funProvider;
    
    @Inject
    private TelbetixServiceGateway telbetixServiceGateway;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixUpdater.class);
    
    // Adjust load fun by adding the instance id and the CGr parameters
    public static String adjustLoadFun(String funToLaunch, UpdaterComponent comp) {
        FUNParser fp = new FUNParser();
        FUN funToModify = fp.parse(funToLaunch);
        String ss = funToModify.getSetupSetup();
        funToModify.setSetupSetup(ss);
        
        // The instance id is wrapped in braces, e.g. id 42 gives ID {42}; if getFun has not yet
        // assigned one, string concatenation yields {null}.
        String fun = AssigmentExecutor.addToSetupSetup(funToLaunch, "ID", "{" + comp.getServiceInstanceId() + "}");
        fun = AssigmentExecutor.addToSetupSetup(fun, "CGr", comp.getCgr());
        return fun;
    }
    
    /**
     * Copies the change response's row index, operation, before and after lists and form id into a
     * request, along with the caller's operation index.
     */
    public static InputPanelRequest getRequest(TelbetixFormChangedResponse res, Integer opIndex) {
        InputPanelRequest req = new InputPanelRequest();
        req.setRowIndex(res.getIndex());
        req.setOpIndex(opIndex);
        req.setOperation(res.getOperation());
        req.setBefore(res.getBefore());
        req.setAfter(res.getAfter());
        req.setIde(res.getForm().getMdvId());
        
        return req;
    }
    
    /**
     * Returns null if conversion throws; the exception is printed, not rethrown, so callers must
     * cope with a null XML.
     */
    public static String getXml(InputPanelRequest req) {
        String xml = null;
        try {
            xml = TelbetixToXMLUtils.requestToTelbetixXML(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.debug("*** Resulting xml is: {}", xml);
        return xml;
    }
    
    /**
     * Same null-on-failure behaviour as getXml, but puts all requests in one XML.
     */
    public static String getXmlFromList(List<InputPanelRequest> reqs) {
        String xml = null;
        try {
            xml = TelbetixToXMLUtils.requestsToTelbetixXML(reqs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.debug("*** Resulting xml is: {}", xml);
        return xml;
    }
    
    /**
     * The before list gets every field with its old value; the after list gets only modified
     * fields allowed to change. The operation is set to I, A or V by form mode, checked in that
     * order, so the last true mode wins. If no mode is true, the operation stays unset.
     */
    public static TelbetixFormChangedResponse telbetixFormChanged(TelbetixForm form) {
        TelbetixFormChangedResponse resp = new TelbetixFormChangedResponse();
        resp.setForm(form);
        resp.setAfter(new LinkedList<>());
        resp.setBefore(new LinkedList<>());
        
        LOGGER.info("checking for modified fields...", form);
        if (form.isInInsertMode()) {
            resp.setOperation("I");
        }
        if (form.isInDeleteMode()) {
            resp.setOperation("A");
        }
        if (form.isInUpdateMode()) {
            resp.setOperation("V");
        }
        
        form.getInputFieldList().stream().forEach(ifi -> {
            InputField fieldBefore = new InputFieldPlaceHolder();
            InputField fieldAfter = new InputFieldPlaceHolder();
            fieldBefore.setName(ifi.getName());
            fieldBefore.setValue(ifi.getOldValue());
            fieldBefore.setAutoEnter(ifi.getAutoEnter());
            resp.getBefore().add(fieldBefore);
            
            if (ifi.isModified()) {
                // disabled fields with no idc or a SpreadSheet idc
                // must not be considered as modified fields
                if (!ifi.isDisabled() || !(ifi.getInputDataContext() == null || ifi.getInputDataContext() instanceof SpreadSheet)) {
                    fieldAfter.setName(ifi.getName());
                    // After values pass through RemappingCharactersUtils.checkString, while before
                    // values are sent as they are.
                    fieldAfter.setValue(RemappingCharactersUtils.checkString(ifi.getValue()));
                    fieldAfter.setAutoEnter(ifi.getAutoEnter());
                    resp.getAfter().add(fieldAfter);
                } else {
                    LOGGER.info("Field " + ifi.getName() + " modified but disabled! Change is not possible!");
                }
            }
        });
        
        if (!resp.isChanged()) {
            LOGGER.info("...no modified fields.", form);
        }
        return resp;
    }
    
    /**
     * Never forces, so it returns null for responses that are neither updates nor refresh updates.
     */
    public static List<InputField> updateFieldValue(InputPanelResponse response, TelbetixForm form) {
        return updateFieldValue(response, form, false);
    }
    
    // Updates values field by field without rebuilding the entire form
    public static List<InputField> updateFieldValue(InputPanelResponse response, TelbetixForm form, boolean forceUpdate) {
        // Unless forced, non-update responses return null. Otherwise, each field whose old value
        // differs from its current value gets its old value and object text set to the current
        // value, and those fields are returned; the list is empty when nothing differs.
        if (!forceUpdate) {
            if (!response.isUpdate() && !response.isRefreshUpdate()) {
                return null;
            }
        }
        return form.getInputFieldList().stream().filter(ifi -> !ifi.getOldValue().equals(ifi.getValue())).map(ifi -> {
            ifi.setOldValue(ifi.getValue());
            ifi.getTelbetixObject().setTesto(ifi.getValue());
            return ifi;
        }).collect(Collectors.toList());
    }
    
    /**
     * Sends the given FUN. For an InputPanel, it forces a view update when any returned field's
     * message differs, ignoring case, from the form field's current message; a missing message
     * counts as "". The check runs before completeForm, so it compares against the messages the
     * form held before this call.
     */
    public InputPanelResponse check(String fun, TelbetixForm form, InputDataContext idc) {
        InputPanelResponse response = getTelbetixServiceGateway().get(InputPanelResponse.class, fun);
        if (idc instanceof InputPanel) {
            // view update forced again when the response changes a message on fields
            if (response.getUpdateResponse() != null && response.getUpdateResponse().getFields() != null) {
                for (InputField field : response.getUpdateResponse().getFields()) {
                    String responseMessage = field.getMessage() != null ? field.getMessage().getMessage() : "";
                    String fieldMessage = form.getInputFieldByName(field.getName()) != null && form.getInputFieldByName(field.getName()).getMessage() != null
                            ? form.getInputFieldByName(field.getName()).getMessage().getMessage() : "";
                    if (!responseMessage.equalsIgnoreCase(fieldMessage)) {
                        ((InputPanel) idc).setForceViewUpdate(true);
                        break;
                    }
                }
            }
        }
        TelbetixFormUtils.completeForm(response, form, idc);
        
        if (idc instanceof BasicTelbetixUIComponent) {
            // extended debug
            ((BasicTelbetixUIComponent) idc).addExtendedDebug("Response for *CHECK is: " + response.getDebugInfo());
            ((BasicTelbetixUIComponent) idc).addExtendedDebug("Resulting component is: " + idc);
        }
        
        return response;
    }
    
    /**
     * Sends INIT with empty XML and no field, then copies each returned value into the form field
     * of the same name. Names the form lacks are logged as errors and skipped.
     */
    public InputPanelResponse init(UpdaterComponent comp, TelbetixForm form) {
        LOGGER.info("*INIT called on {}", comp);
        
        String fun = getFun(null, comp, "", Operation.INIT.getType(), null);
        
        InputPanelResponse response = getTelbetixServiceGateway().get(InputPanelResponse.class, fun);
        // A null response or null field list leaves the form unchanged.
        if (response != null && response.getFields() != null) {
            response.getFields().stream().forEach(f -> {
                InputField formField = form.getInputFieldByName(f.getName());
                if (formField == null) {
                    LOGGER.error("Field {} not found in original input panel", f.getName());
                } else {
                    formField.setValue(f.getValue());
                }
            });
        }
        
        // extended debug
        if (comp instanceof BasicTelbetixUIComponent && null != response) {
            BasicTelbetixUIComponent c = (BasicTelbetixUIComponent) comp;
            c.addExtendedDebug("*INIT called on : " + c.getKey());
            c.addExtendedDebug("Using fun: " + fun);
            c.addExtendedDebug("Resolved as: " + fun);
            c.addExtendedDebug("Response from server: " + response.getDebugInfo());
            c.addExtendedDebug("Read as: " + response);
            c.addExtendedDebug("Resulting input panel is: " + comp);
        }
        
        return response;
    }
    
    /**
     * Sends EXIT with empty XML and returns the response without changing any form.
     */
    public InputPanelResponse exit(UpdaterComponent comp) {
        LOGGER.info("*EXIT called on {}", comp);
        String fun = getFun(null, comp, "", Operation.EXIT.getType(), null);
        InputPanelResponse resp = getTelbetixServiceGateway().get(InputPanelResponse.class, fun);
        String xml = resp.getDebugInfo();
        
        // for debugging purposes
        if (comp instanceof BasicTelbetixUIComponent) {
            ((BasicTelbetixUIComponent) comp).addExtendedDebug("Resolved fun: " + fun);
            ((BasicTelbetixUIComponent) comp).addExtendedDebug("Response is: " + xml);
            ((BasicTelbetixUIComponent) comp).addExtendedDebug("Resulting comp is: " + comp);
        }
        
        return resp;
    }
    
    /**
     * Sends SETUP carrying the form's XML and merges the response's setup part into the form.
     */
    public InputPanelResponse setup(UpdaterComponent comp, TelbetixForm form) {
        String fun = getFun(null, comp, form.getXml(), Operation.SETUP.getType(), null);
        InputPanelResponse resp = getTelbetixServiceGateway().get(InputPanelResponse.class, fun);
        TelbetixFormUtils.completeForm(form, resp.getSetupResponse());
        return resp;
    }
    
    // builds the input panel fun, assigning a service instance id to the component if missing
    public String getFun(InputField inputField, UpdaterComponent comp, String xml, String operation, String rid) {
        // The field name is sent only for a non-null field whose auto-enter is TRUE; a null or
        // false auto-enter sends "".
        String fld = null != inputField && Boolean.TRUE.equals(inputField.getAutoEnter()) ? inputField.getName() : "";
        
        // The first call for a component creates and stores a UUID, so every later FUN for that
        // component carries the same instance id.
        String instanceId = comp.getServiceInstanceId();
        if (instanceId == null) {
            instanceId = TelbetixID.nextUUID();
            comp.setServiceInstanceId(instanceId);
        }
        
        // Null service, parameter, extension and rid values become "" so MessageFormat does not
        // insert the text "null"; CGr gets no such default.
        String updSvc = Optional.ofNullable(comp.getUpdSvc()).orElse("");
        String updPar = Optional.ofNullable(comp.getUpdPar()).orElse("");
        String updExt = Optional.ofNullable(comp.getUpdExt()).orElse("");
        String ridPar = Optional.ofNullable(rid).orElse("");
        // Argument positions 0 to 8 must match the INPUT_PANEL template: operation, service,
        // parameter, instance id, escaped XML, extension, field, CGr, rid.
        String fun = MessageFormat.format(FunHelper.INPUT_PANEL.getFun(), operation, updSvc, updPar, instanceId, StringReplacer.getEscapedString(xml), updExt, fld,
                comp.getCgr(), ridPar);
        
        LOGGER.debug("*** returning fun: {}", fun);
        // extended debug
        if (comp instanceof BasicTelbetixUIComponent) {
            ((BasicTelbetixUIComponent) comp).addExtendedDebug(operation + ": Updating with FUN: " + fun);
        }
        
        return fun;
    }
    
    FUNProvider getFunProvider() {
        return funProvider;
    }
    
    /**
     * The instance methods reach the gateway only through this package-private accessor.
     */
    TelbetixServiceGateway getTelbetixServiceGateway() {
        return telbetixServiceGateway;
    }
}
