/*
 * Declares the operations an input panel needs beyond the generic component contract:
 * initialisation, checking a single field, decoding fields, insert mode, exit, configuring a
 * multiple field, submitting an object and checking a field-group layout for errors. check and
 * submit return an InputPanelResponse, while decodeFields and checkLayoutErrors report their
 * outcome as a boolean.
 */
package com.telbetix.comp.inputpanel.dao;

import com.telbetix.comp.api.ComponentDAO;

import it.zenviro.comp.inputpanel.InputPanel;
import it.zenviro.comp.inputpanel.MultipleConfiguratorField;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.smeupobj.input.InputField;
import it.zenviro.transformer.smeupobj.input.InputFieldGroup;
import it.zenviro.transformer.table.form.InputPanelResponse;

import java.io.Serializable;

public interface InputPanelDAO extends Serializable, ComponentDAO<InputPanel> {

    void callInit(InputPanel inputPanel);

    InputPanelResponse check(InputPanel inputPanel, InputField inputField);

    boolean decodeFields(InputPanel inputPanel);

    void exit(InputPanel inputPanel);

    void insertMode(InputPanel inputPanel);

    void onMultipleConfigure(MultipleConfiguratorField multipleConfiguratorField);

    InputPanelResponse submit(InputPanel inputPanel, TelbetixObject telbetixObject);

    boolean checkLayoutErrors(NodeLayout<InputFieldGroup> root);

}
