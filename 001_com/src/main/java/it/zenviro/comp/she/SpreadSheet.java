/*
 * Models a spreadsheet component whose settings are read from resolved setup attributes, each
 * getter falling back to null, a default value or a fixed boolean when its attribute is absent.
 * createTelbetixFormsFromData turns each row of the component's table into a form bound to that
 * row's index, then fills in the first form from the table's EXU setup XML. isConfirm then
 * decides, from the update service, the read-only flag and the first stored form, whether updates
 * can be confirmed. The forms list it checks is the one set through setTelbetixForms, not the list
 * createTelbetixFormsFromData returns.
 */
package it.zenviro.comp.she;

import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.reader.TelbetixEventReader;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.comp.UpdaterComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.setup.SetupKey;
import it.zenviro.transformer.smeupobj.input.InputDataContext;
import it.zenviro.transformer.smeupobj.input.XMLToInputPanelSetup;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.form.TelbetixForm;
import it.zenviro.transformer.table.form.TelbetixFormTable;
import it.zenviro.transformer.table.form.TelbetixFormUtils;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

public class SpreadSheet extends TelbetixDataComponent implements UpdaterComponent, InputDataContext {

	private static final long serialVersionUID = 1L;
	/**
	 * Opaque per-component cache that this class only stores and hands back.
	 */
	private Object cache;
	private String serviceInstanceId;
	private List<TelbetixForm> telbetixForms = new ArrayList<>();
	private String setupInfo;
	
	public SpreadSheet() {
		super();
	}
	
	public SpreadSheet (String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.SHE;
	}

	public Object getCache() {
		return cache;
	}

	public void setCache(Object cache) {
		this.cache = cache;
	}

	public List<TelbetixForm> getTelbetixForms() {
		return telbetixForms;
	}

	public void setTelbetixForms(List<TelbetixForm> telbetixForms) {
		this.telbetixForms = telbetixForms;
	}

	public String getSetupInfo() {
		return setupInfo;
	}

	public void setSetupInfo(String setupInfo) {
		this.setupInfo = setupInfo;
	}
		
	public String getTpl() {
		if (existsAndNotEmptyAttr(SetupFieldType.SHE_TPL)) {
			return getResolvedAttrValue(SetupFieldType.SHE_TPL);
		}
		return null;
	}
	
	@Override
	public boolean hasUpdateService() {
		// getUpdSvc already returns null for an absent or empty attribute, so this is true only
		// when a non-empty service name resolves.
		return getUpdSvc() != null && !getUpdSvc().isEmpty();
	}
	
	@Override
	public void setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
	}
	
	@Override
	public String getServiceInstanceId() {
		return this.serviceInstanceId;
	}
	
	@Override
	public String getCgr() {
		return "EXB";
	}

	public boolean showOnlyVisibleColumns() {
		return false;
	}

	@Override
	public String getUpdExt() {
		return getResolvedAttrValue(SetupFieldType.SHE_UPD_EXT);
	}

	@Override
	public String getUpdPar() {
		return getResolvedAttrValue(SetupFieldType.SHE_UPD_PAR);
	}
	
	public boolean isReadOnly() {
		// Only a case-insensitive "Yes" makes the sheet read-only; an absent attribute gives
		// false.
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SHE_READ_ONLY));
	}
	
	public boolean isDownTpl() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SHE_DOWN_TPL));
	}
	
	public boolean isDown() {
		// Unlike the other flags this defaults to on: anything but a case-insensitive "No",
		// including an unset attribute, gives true.
		return !"No".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SHE_DOWN));
	}
	
	@Override
	public String getUpdSvc() {
		if (existsAndNotEmptyAttr(SetupFieldType.SHE_UPD_SVC)) {
			return getResolvedAttrValue(SetupFieldType.SHE_UPD_SVC);
		}
		return null;
	}
	
	public String getConfirmLabel() {
		if (existsAndNotEmptyAttr(SetupFieldType.SHE_CONFIRM_LABEL)) {
			return getResolvedAttrValue(SetupFieldType.SHE_CONFIRM_LABEL);
		}
		return null;
	}
	
	public String getDownFileName() {
		if (existsAndNotEmptyAttr(SetupFieldType.SHE_DOWN_FILE_NAME)) {
			return getResolvedAttrValue(SetupFieldType.SHE_DOWN_FILE_NAME);
		}
		// Falls back to the default declared on the setup field type when the attribute is missing
		// or empty.
		return (String) SetupFieldType.SHE_DOWN_FILE_NAME.getDefaultValue();
	}
	
	public String getDownTplFileName() {
		if (existsAndNotEmptyAttr(SetupFieldType.SHE_DOWN_TPL_FILE_NAME)) {
			return getResolvedAttrValue(SetupFieldType.SHE_DOWN_TPL_FILE_NAME);
		}
		return (String) SetupFieldType.SHE_DOWN_TPL_FILE_NAME.getDefaultValue();
	}
	
	public boolean isConfirm() {
		// Checks are ordered so the list is tested for null and emptiness before index 0 is read,
		// and the first form is null-checked before updateEnabled is called.
		return hasUpdateService() && !isReadOnly() 
				&& getTelbetixForms() != null && !getTelbetixForms().isEmpty() 
				&& getTelbetixForms().get(0) != null 
				&& getTelbetixForms().get(0).updateEnabled();
	}

	@Override
	public boolean showToolbarExportButton() {
		return false;
	}

	@Override
	public List<ComponentType> getViewAs() {
		// Offers the table view only once data has been loaded; otherwise it returns null, not an
		// empty list.
		if (getData() != null) {
			return VIEWAS_TABLE;
		}
		return null;
	}
	
	// Create TelbetixForms from data, one per row; the first is completed with the EXU setup
	public List<TelbetixForm> createTelbetixFormsFromData() {
		List<TelbetixForm> forms = new ArrayList<>();
		TelbetixTable realTelbetixTable = getData();
		if (realTelbetixTable != null) {
			realTelbetixTable.getRows().forEach(r -> {
				// forms.size() is read before the add, so rows get indexes 0, 1, 2 in row order; a
				// three-row table yields forms at indexes 0 to 2.
				TelbetixForm form = new TelbetixFormTable(realTelbetixTable, forms.size(), this);
				forms.add(form);
			});
		}

		// getData() cannot be null here, because forms is filled only when the table was non-null
		// and the isEmpty check short-circuits first.
		if (!forms.isEmpty() && null != getData().getSetup() && null != getData().getSetup().getSetupAsXML(SetupKey.EXU)) {
			String setupXmlAsString = getData().getSetup().getSetupAsXML(SetupKey.EXU);
			Reader reader = new StringReader(setupXmlAsString);
			try {
				TelbetixEventReader xmlEventReader = new TelbetixEventReader(reader);
				TelbetixForm f = forms.get(0);
				// Only the first form receives the input-panel setup parsed from the EXU XML; the
				// rest stay as built from their rows.
				TelbetixFormUtils.completeForm(f, XMLToInputPanelSetup.getResponse(xmlEventReader));
			} catch (XMLStreamException | FactoryConfigurationError e) {
				// XML stream or factory failures are rethrown unchecked, so a malformed EXU setup
				// makes the whole call fail instead of returning partially completed forms.
				throw new TelbeTixException(e);
			}
		}
		return forms;
	}

}
