/*
 * Represents one section of a card: an ordered list of child UI components with a key, an OID, a
 * display type and an optional dimension string, linked back to its parent card. Its getters
 * derive view state from those components: which tab is active, whether a tab header is drawn,
 * which background colour applies and whether the section is hidden. The active component is
 * tracked twice, as an index string and as a key. updateActiveIndexFromComponent sets only the
 * index and setActiveCompKey sets only the key, so neither keeps the other in step.
 */
package it.zenviro.comp.scheda;

import it.zenviro.comp.TelbetixUIComponent;
import it.zenviro.comp.scheda.visit.IdentifiableComponentComposite;
import it.zenviro.data.IdentifiableComponent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Le Sections di una Scheda
 */
public class Section implements IdentifiableComponent, IdentifiableComponentComposite {

	private static final long serialVersionUID = 1L;

	/**
	 * Each type pairs a matching value with a view id; the horizontal and vertical tab types share
	 * the Tabs view.
	 */
	public enum SectionType {
		ACC("Acc", "Accordions"), 
		TABH("Tab", "Tabs"), 
		TABV("TabVer", "Tabs"), 
		RADIO("Radio", "Radio"),
		COMBO("Combo", "Combo"),
		ONEB("OneBut", "OneBut"),
		MENU("Menu", "Menu");

		final String val;
		final String viewId;

		public static SectionType fromValue(String value) {
			// Matching on the value is case-insensitive, and a null or unknown value falls back to
			// ACC. For example, "tabver" gives TABV and "Grid" gives ACC.
			return (SectionType) Arrays.stream(SectionType.values()).filter((item) -> item.val.equalsIgnoreCase(value)).findAny()
					.orElse(ACC);
		}

		SectionType(String val, String viewId) {
			this.val = val;
			this.viewId = viewId;
		}

		public String getViewId() {
			return viewId;
		}
	}

	/**
	 * This list is public and is the same one exposed by getComponents and replaced by
	 * setComponents, so changes made through any of them are seen by every getter here.
	 */
	public List<TelbetixUIComponent> components = new LinkedList<>();
	private String key;

	private Scheda scheda = null;
	private SectionType type;
	private String oid;
	private String styleClass = "";
	
	/**
	 * Null means no explicit choice, in which case getActiveIndex derives one.
	 */
	private String activeIndex = null;
	private String activeCompKey;
	private String dim = "";

	public Section() {
		super();
	}

	public void addComponent(TelbetixUIComponent component) {
		getComponents().add(component);
	}
	@Override
	public Stream<IdentifiableComponent> descendantsStream() {
		return Stream.concat(Stream.of(this), getComponents().stream().flatMap(c -> c.descendantsStream()));
	}
	
	public boolean drawTab() {
		// The header is hidden only when there is exactly one component and its title is *NONE in
		// any case; any other count, including zero, draws it.
		if (getComponents().size() == 1) {
			TelbetixUIComponent component = getComponents().get(0);			
			if (component.getTitle().equalsIgnoreCase("*NONE")) {
				return false;
			}
		}
		return true;
	}
	
	public String getBackgroundColor() {
		// Only a single-component section takes that component's non-empty colour; in every other
		// case the result is the empty string.
		if (getComponents().size() == 1) {
			TelbetixUIComponent component = getComponents().get(0);	
			String backgroundColor = component.getBackgroundColor();
			if (null != backgroundColor && !backgroundColor.equals("")) {
				return backgroundColor;
			}
		}
		return "";
	}
	

	public String getActiveIndex() {
		if (activeIndex != null) {
			return activeIndex;
		}
		
		// With no explicit index, tab 0 is active when it is the only component or is already
		// loaded. For example, three components with the first one unloaded give "-1".
		if (getHasComponents() && ( components.size() == 1 || components.get(0).isLoaded() )) {
			return "0";
		}
		
		return "-1";
	}
	
	public List<TelbetixUIComponent> getComponents() {
		return components;
	}

	public boolean getHasComponents() {
		return components != null && !components.isEmpty();
	}
	public String getDim() {
		return dim;
	}

	@Override
	public List<IdentifiableComponent> getIdentifiableComponents() {
		return new LinkedList<>(getComponents());
	}
	@Override
	public String getKey() {
		return key;
	}

	public String getOID() {
		return oid;
	}
	public Scheda getParentComponent() {
		return scheda;
	}
	public String getStyleClass() {
		return styleClass;
	}

	public SectionType getType() {
		return type;
	}

	public boolean isAccordion() {
		return SectionType.ACC.equals(type);
	}

	public boolean isHidden() {
		// se non ho dimensioni (campo vuoto), non sono hidden
		if (null == dim || dim.isEmpty()) {
			return false;
		}
		// converto a double. Se è 0, la sezione non verrà mostrata
		double tabDim = Double.parseDouble(dim.replace("%", ""));
		return tabDim == 0;
	}
	public boolean isTab() {
		// Every type except ACC counts as a tab, including a null type.
		return !isAccordion();
	}
	public void setActiveIndex(String activeIndex) {
		this.activeIndex = activeIndex;
	}
	public void setComponents(List<TelbetixUIComponent> components) {
		this.components = components;
	}

	public void setKey(String key) {
		this.key = key;
	}
	

	public void setOID(String oid) {
		this.oid = oid;
	}
	

	public void setParentComponent(Scheda scheda) {
		this.scheda = scheda;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	
	public void setType(SectionType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Section{\"id\": " + key + "\"}";
	}

	public boolean isHorizontal() {
		// se finisce con una lettera è una posizione orizzontale
		return getOID().matches(".*[a-zA-Z]$");
	}
	
	public void updateActiveIndexFromComponent(TelbetixUIComponent comp) {
		// The index is tracked only when a tab header is drawn, and a component that is not in
		// this section leaves it unchanged.
		if (drawTab()) {
			int index = getComponents().indexOf(comp);
			if (index>=0) {
				activeIndex = String.valueOf(index);
			}
		}
	}
	public void setDim(String dim) {
		this.dim = dim;
	}
	public String getActiveCompKey() {
		if (activeCompKey == null && getHasComponents()) {
			// The first component's key is stored on first read, so later changes to the component
			// list do not move it.
			activeCompKey = components.get(0).getKey();
		}
		return activeCompKey;
	}

	public void setActiveCompKey(String activeCompKey) {
		this.activeCompKey = activeCompKey;
	}
	
	public TelbetixUIComponent getActiveComponent() {
		if (getHasComponents()) {
			if (getActiveCompKey()==null) {
				return components.get(0);
			} else {
				// Falls back to the first component when no component's key matches the active
				// key.
				return components.stream().filter((comp) -> comp.getKey().equals(getActiveCompKey())).findAny().orElse(components.get(0));
			}
		}
		return null;
	}

}
