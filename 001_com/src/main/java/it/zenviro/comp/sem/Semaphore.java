/*
 * Renders a three-state light from an element's value and two thresholds: green below threshold 1,
 * red above threshold 2, and yellow between them inclusive. The value and both thresholds pass
 * through evaluateExpression and are parsed as Italian-format numbers, then compared as doubles.
 * The inverted setting swaps green and red but leaves yellow alone. Each colour's class getter and
 * value getter share one test, so the lit colour returns the active CSS class and the evaluated
 * value, while the others return null or an empty string. Element data must be set before any
 * colour getter is called.
 */
package it.zenviro.comp.sem;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupele.TelbetixElementData;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public class Semaphore extends BasicTelbetixUIComponent {

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_WIDTH = "80";
	private static final String ACTIVE_CSS = "-telbetix-sem-active";
	private TelbetixElementData telbetixElementData;

	public Semaphore() {
		super();
	}

	public Semaphore(String id) {
		super(id);
	}
	
	/**
	 * Returns null for null, empty or unparsable text, which makes every colour test treat that
	 * input as missing. Under the Italian locale "1.234,5" parses as 1234.5, and because parse
	 * reads only a leading number, "12abc" gives 12.
	 */
	private static Number getValueAsNumber(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			// il valore viene interpretato nel formato numerico italiano
			return NumberFormat.getNumberInstance(Locale.ITALY).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean hasData() {
		return getTelbetixElementData() != null && getTelbetixElementData().getElement() != null;
	}
	
	public String getColorClass() {
		// Red is tested first, then yellow, then green. The order matters when threshold 1 exceeds
		// threshold 2 and both the green and red tests hold. Null means no test holds, for example
		// when the value or a threshold is missing.
		if (getRedClass() != null) {
			return "-telbetix-sem-red";
		} else if (getYellowClass() != null) {
			return "-telbetix-sem-yellow";
		} else if (getGreenClass() != null) { 
			return "-telbetix-sem-green";
		}
		return null;
	}
	@Override
	public ComponentType getComponentType() {
		return ComponentType.SEM;
	}
	public String getGreenClass() {
		// green è attivo solo se è ATTIVO && NON INVERTITO ...oppure se è RED && INVERTITO
		return ((isGreen() && !isInverted()) || (isRed() && isInverted())) ? ACTIVE_CSS : null;
	}
	public String getGreenValue() {
		if ((isGreen() && !isInverted()) || (isRed() && isInverted())) {
			return evaluateExpression(telbetixElementData.getElement().getValue());
		}
		return "";
	}
	public String getRedClass() {
		return ((isRed() && !isInverted()) || (isGreen() && isInverted())) ? ACTIVE_CSS : null;
	}
	public String getRedValue() {
		if ((isRed() && !isInverted()) || (isGreen() && isInverted())) {
			return evaluateExpression(telbetixElementData.getElement().getValue());
		}
		return "";
	}

	public TelbetixElementData getTelbetixElementData() {
		return telbetixElementData;
	}

	public String getWidth() {
		if (existsAndNotEmptyAttr(SetupFieldType.SEM_WIDTH)) {
			// A blank or percentage width falls back to the default, so " 120 " gives "120" and
			// "50%" gives "80".
			String width = getResolvedAttrValue(SetupFieldType.SEM_WIDTH).trim();
			// se è vuota oppure ha la percentuale usa default 
			return width.isEmpty() || width.endsWith("%") ? DEFAULT_WIDTH : width;
		} 
		return DEFAULT_WIDTH;
	}

	public String getYellowClass() {
		return isYellow() ? ACTIVE_CSS : null;
	}

	public String getYellowValue() {
		if (isYellow()) {
			return evaluateExpression(telbetixElementData.getElement().getValue());
		}
		return "";
	}

	public boolean isGraphic() {
		return existsAndNotEmptyAttr(SetupFieldType.SEM_TYPE) && "Graphic".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SEM_TYPE));
	}

	/**
	 * Controlla il valore verde
	 */
	private boolean isGreen() {
		Number valore = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getValue()));
		Number soglia1 = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getThreshold1()));
		if (valore != null && soglia1 != null) {
			// Strictly below, so a value equal to threshold 1 is yellow rather than green.
			return valore.doubleValue() < soglia1.doubleValue();
		}
		return false;
	}

	public boolean isInverted() {
		// Only Yes, in any case, inverts the colours.
		return existsAndNotEmptyAttr(SetupFieldType.SEM_INV) && "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SEM_INV));
	}

	/**
	 * Controlla il valore rosso
	 */
	private boolean isRed() {
		Number valore = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getValue()));
		Number soglia2 = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getThreshold2()));
		if (valore != null && soglia2 != null) {
			// Strictly above, so a value equal to threshold 2 is yellow rather than red.
			return valore.doubleValue() > soglia2.doubleValue();
		}
		return false;
	}

	/**
	 * Controlla il valore giallo
	 */
	private boolean isYellow() {
		Number valore = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getValue()));
		Number soglia1 = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getThreshold1()));
		Number soglia2 = getValueAsNumber(evaluateExpression(telbetixElementData.getElement().getThreshold2()));

		if (valore != null && soglia1 != null && soglia2 != null) {
			// Both bounds are inclusive, and when threshold 1 is greater than threshold 2 no value
			// can be yellow.
			return valore.doubleValue() >= soglia1.doubleValue() && valore.doubleValue() <= soglia2.doubleValue();
		}
		return false;
	}
	public void setTelbetixElementData(TelbetixElementData telbetixElementData) {
		this.telbetixElementData = telbetixElementData;
	}
	public boolean isShowText() {
		return existsAndNotEmptyAttr(SetupFieldType.SEM_TEXT) && "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SEM_TEXT));
	}
	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TREE;
	}
}
