/*
 * Models a container component made of an ordered list of sections, each holding child components,
 * plus a map of named style maps and a layout-setup map of string attributes. Most of its feature
 * flags are read on demand from the layout-setup map: infinite scroll, print, allsh, geo, window
 * id and periodic reload. They therefore reflect only what setLaySetup last stored, and a null map
 * makes each fall back to its default. descendantsStream walks the whole tree, while
 * getStylesContainerAncestors climbs upward through the section that contains this card and that
 * section's parent card.
 */
package it.zenviro.comp.scheda;

import com.telbetix.comp.edt.EDT;
import com.telbetix.interpreter.VariableContext;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixUIComponent;
import it.zenviro.comp.StylesContainer;
import it.zenviro.comp.scheda.layout.Representable;
import it.zenviro.comp.scheda.visit.IdentifiableComponentComposite;
import it.zenviro.data.IdentifiableComponent;
import it.zenviro.transformer.lay.ExdLay;
import it.zenviro.transformer.layout.NodeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Implementazione dell'componente ExD
 */
public class Scheda extends BasicTelbetixUIComponent implements StylesContainer, IdentifiableComponentComposite, Representable<Section> {

	private static final long serialVersionUID = 1L;
	private List<Section> sections = new ArrayList<Section>();
	private NodeLayout<Section> layout;
	private Map<String, String> laySetup;
	/**
	 * Starts non-null, but setStyles can replace it with null, which is why addStyle checks it
	 * again.
	 */
	private Map<String, Map<String, String>> styles = new HashMap<>();
	private String title1;
	private String title2;
	private EDT xED;
	private int currentComponentIndex;
	public Scheda() {
		super();
	}

	public Scheda(String id) {
		super(id);
	}
	
	public void addSection(Section section) {
		getSections().add(section);
	}
	
	public void addStyle(String name, Map<String, String> style) {
		// The map is recreated if a setter left it null, and a name already present has its style
		// replaced.
		if (styles==null) {
			styles = new HashMap<>();
		}
		styles.put(name, style);
	}
	
	@Override
	public Stream<IdentifiableComponent> descendantsStream() {
		// The card comes first, then each section's own stream, which begins with the section and
		// continues into its components' descendants, giving a pre-order traversal.
		return Stream.concat(Stream.of(this), getSections().stream().flatMap(sec -> sec.descendantsStream()));
	}
	@Override
	public String getClassId() {
		// Wraps the normalized id as a selector with a leading dot and trailing space; for
		// example, an id of X1 gives ".X1 ".
		return "."+getNormId()+" ";
	}
	
	public String getCompleteTitle() {
		String tit = "";
		// title2 takes priority over title1, and a null or whitespace-only title is skipped. For
		// example, title1 "Orders" with title2 "  " gives "Orders", and two blank titles give the
		// literal "Scheda".
		if (getTitle2()!=null && !getTitle2().trim().isEmpty()) {
			tit = getTitle2();
		} else {
			if (getTitle1()!=null && !getTitle1().trim().isEmpty()) {
				tit = getTitle1(); 
			}
		}
		return "".equals(tit) ? "Scheda" : tit;
	}
	@Override
	public ComponentType getComponentType() {
		return ComponentType.EXD;
	}
	@Override
	public VariableContext.ContextType getContextType() {
		return VariableContext.ContextType.SCH;
	}
	@Override
	public List<IdentifiableComponent> getIdentifiableComponents() {
		// A fresh copy is returned, so adding to or removing from it leaves this card's sections
		// unchanged.
		return new LinkedList<>(getSections());
	}
	public NodeLayout<Section> getLayout() {
		return layout;
	}
	
	
	public Map<String, String> getLaySetup() {
		return laySetup;
	}
	/**
	 * @return the sections
	 */
	public List<Section> getSections() {
		return sections;
	}	
	@Override
	public Map<String, Map<String, String>> getStyles() {
		return styles;
	}
	public boolean isInfiniteScroll() {
		// Only the value Yes, in any case, turns it on; a missing key or a null setup map means
		// off.
		return getLaySetup() != null && "Yes".equalsIgnoreCase(getLaySetup().get(ExdLay.INFINITE_SCROLL.getAttrName()));
	}
	
	public List<StylesContainer> getStylesContainerAncestors() {
		List<StylesContainer> ancestorsStyleComponents = new LinkedList<>();
		// A card that sits in no section skips the loop entirely and gets only the webup in its
		// list.
		Section sec = getSection();
		TelbetixUIComponent component = null;
		if(sec != null) {
			component = getSection().getParentComponent();
		}
		while(component != null) {
			if(component instanceof StylesContainer) {
				ancestorsStyleComponents.add((StylesContainer)component);
			}
			// Moves up one level through the current component's section, and stops at a component
			// that has no section.
			component = component.getSection()!=null ? component.getSection().getParentComponent() : null;
		}
		// Added last, so the list runs from the nearest ancestor to the outermost.
		ancestorsStyleComponents.add(getWebup()); // aggiungo anche il webup
		return ancestorsStyleComponents;
	}
	public String getTitle1() {
		return title1;
	}
	public String getTitle2() {
		return title2;
	}
	public boolean isAllshEnabled() {
		if(laySetup != null) {
			return "yes".equalsIgnoreCase(getLaySetup().get(ExdLay.ENABLE_ALLSH.getAttrName()));
		}
		return false;
	}
	public boolean isGeoEnabled() {
		if(laySetup != null) {
			String deviceBtns = getLaySetup().get(ExdLay.DEVICE_BUTTONS.getAttrName());
			if(deviceBtns != null) {
				// The device-buttons value is a pipe-separated list, and the pipe is escaped
				// because split takes a regex. For example, "cam|GEO" returns true.
				String[] split = deviceBtns.split("\\|");
				for (String value : split) {
					if(value.equalsIgnoreCase("geo")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	@Override
	public boolean isPrintEnabled() {
		// Unlike the other flags, printing defaults to on: any value other than No, including a
		// missing key, enables it, but a null setup map disables it.
		return getLaySetup()!=null && !"No".equalsIgnoreCase(getLaySetup().get(ExdLay.PRINTABLE.getAttrName()));
	}
	public boolean isShowcaseEXD() {
		// A case-sensitive prefix test on title2 only.
		return getTitle2() == null ? false : getTitle2().startsWith("SHOWCASE");
	}
	public void setLayout(NodeLayout<Section> layout) {
		this.layout = layout;
	}

	
	public void setLaySetup(Map<String, String> laySetup) {
		this.laySetup = laySetup;
	}
	/**
	 * @param sections the sections to set
	 */
	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

	@Override
	public void setStyles(Map<String, Map<String, String>> styles) {
		this.styles = styles;
	}

	public void setTitle1(String title1) {
		this.title1 = title1;
	}
	
	public void setTitle2(String title2) {
		this.title2 = title2;
	}
	
	public String getWinID() {
		if (null != getLaySetup()) {
			// Falls back to the component key when the setup has no window-id entry; if the entry
			// exists, its value is returned as stored.
			return getLaySetup().containsKey(ExdLay.WINDOW_ID.getAttrName()) ? getLaySetup().get(ExdLay.WINDOW_ID.getAttrName()) : getKey();
		} else {
			return getKey();
		}
	}	
	/**
	 * Restuisce true se la scheda deve ricaricare periodicamente tutti i propri componenti
	 */
	public boolean isReloadChildren() {
		if (null == getLaySetup()) return false;
		String refresh = getLaySetup().get(ExdLay.REFRESH_CHILDREN.getAttrName());
		// Any non-blank value enables reloading, even one that is not a number.
		return refresh != null && !refresh.trim().isEmpty();
	}
	/**
	 * Restituisce l'intervallo con cui la scheda deve ricaricare i propri componenti
	 */
	public Integer getReloadChildrenInterval() {
		// Returns null when reloading is off, so callers must handle a null interval.
		if (!isReloadChildren()) return null;
		String refresh = getLaySetup().get(ExdLay.REFRESH_CHILDREN.getAttrName());
		try {
			// A numeric value is used as given, so "30" gives 30. A non-numeric value such as
			// "yes", or a number with surrounding spaces, makes parseInt throw and gives 5
			// instead.
			return Integer.parseInt(refresh);
		} catch (NumberFormatException e) {
			return 5; // valore di default
		}  
	}

	public EDT getEditor() {
		return xED;
	}

	public void setEditor(EDT xED) {
		this.xED = xED;
	}

	public int getCurrentComponentIndex() {
		return currentComponentIndex;
	}

	public void setCurrentComponentIndex(int currentComponentIndex) {
		this.currentComponentIndex = currentComponentIndex;
	}	

}
