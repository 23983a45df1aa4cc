/*
 * Exposes the display settings of a gauge component as strings and flags for the view layer. Min,
 * max, thresholds and the inverted flag first take the element's own value and fall back to the
 * setup attribute. Most other settings come from setup attributes with a hard-coded default.
 * Numeric strings have decimal commas turned into dots. The element data must be set before those
 * element-backed getters run, since they read it without a null check.
 */
package it.zenviro.comp.gauge;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupele.TelbetixElementData;
import it.zenviro.transformer.smeupobj.input.FieldHelper;

import java.util.List;

public class Gauge extends BasicTelbetixUIComponent {

	private static final long serialVersionUID = 1L;

	private TelbetixElementData telbetixElementData;

	public Gauge() {
		super();
	}

	public Gauge(String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.GAU;
	}

	public TelbetixElementData getTelbetixElementData() {
		return telbetixElementData;
	}

	public void setTelbetixElementData(TelbetixElementData telbetixElementData) {
		this.telbetixElementData = telbetixElementData;
	}

	/**
	 * The element's min wins when it is non-empty, otherwise the GAU_MIN attribute is used. The
	 * result is an empty string when neither is present. For example, "0,5" becomes "0.5".
	 */
	public String getMin() {
		String min = null;
		String newValue = "";
		if (getTelbetixElementData().getElement().getMin() != null && !getTelbetixElementData().getElement().getMin().isEmpty()) {
			min = getTelbetixElementData().getElement().getMin();
			newValue = min.replace(",", ".");
		}
		else {
			if (existsAndNotEmptyAttr(SetupFieldType.GAU_MIN)) {
				min = getResolvedAttrValue(SetupFieldType.GAU_MIN);
				newValue = min.replace(",", ".");
			}
		}
		return newValue;
	}

	/**
	 * Same resolution as getMin, using the element's max or else GAU_MAX.
	 */
	public String getMax() {
		String max = null;
		String newValue = "";
		if (getTelbetixElementData().getElement().getMax() != null && !getTelbetixElementData().getElement().getMax().isEmpty()) {
			max = getTelbetixElementData().getElement().getMax();
			newValue = max.replace(",", ".");
		}
		else {
			if (existsAndNotEmptyAttr(SetupFieldType.GAU_MAX)) {
				max = getResolvedAttrValue(SetupFieldType.GAU_MAX);
				newValue = max.replace(",", ".");
			}
		}
		return newValue;
	}

	/**
	 * Same resolution as getMin, using the element's first threshold or else GAU_SOGLIA1;
	 * getThreshold2 uses the second threshold and GAU_SOGLIA2.
	 */
	public String getThreshold1() {
		String threshold1 = null;		
		String newValue = "";	
		if (getTelbetixElementData().getElement().getThreshold1() != null && !getTelbetixElementData().getElement().getThreshold1().isEmpty()) {
			threshold1 = getTelbetixElementData().getElement().getThreshold1();	
			newValue = threshold1.replace(",", ".");
		} 
		else {
			if (existsAndNotEmptyAttr(SetupFieldType.GAU_SOGLIA1)) {
				threshold1 = getResolvedAttrValue(SetupFieldType.GAU_SOGLIA1);
				newValue = threshold1.replace(",", ".");
			}
		}
		return newValue;
	}

	public String getThreshold2() {

		String threshold2 = null;

		String newValue = "";

		if (getTelbetixElementData().getElement().getThreshold2() != null && !getTelbetixElementData().getElement().getThreshold2().isEmpty()) {
			threshold2 = getTelbetixElementData().getElement().getThreshold2();			
			newValue = threshold2.replace(",", ".");
		} 
		else {
			if (existsAndNotEmptyAttr(SetupFieldType.GAU_SOGLIA2)) {
				threshold2 = getResolvedAttrValue(SetupFieldType.GAU_SOGLIA2);
				newValue = threshold2.replace(",", ".");
			}
		}
		return newValue;
	}

	/**
	 * There is no setup fallback here, and the element value must be non-null. "12,5" is returned
	 * as "12.5", and a value without a comma is returned unchanged.
	 */
	public String getValue() {
		String newValue = "";
		String newValue2 = "";

		if (getTelbetixElementData().getElement().getValue().contains(",")) {
			newValue = getTelbetixElementData().getElement().getValue();
			newValue2 = newValue.replace(",", ".");
		} else {
			return getTelbetixElementData().getElement().getValue();
		}

		return newValue2;
	}

	/**
	 * The element value is preferred over GAU_INV. Only a case-insensitive "Yes" gives true, so a
	 * missing value counts as not inverted.
	 */
	public boolean isInv() {
		String inverted = null;		
		if (getTelbetixElementData().getElement().getInv() != null && !getTelbetixElementData().getElement().getInv().isEmpty()) {
			inverted = getTelbetixElementData().getElement().getInv();											
		} 
		else {
			if (existsAndNotEmptyAttr(SetupFieldType.GAU_INV)) {
				inverted = getResolvedAttrValue(SetupFieldType.GAU_INV);
			}
		}		
		return "Yes".equalsIgnoreCase(inverted);
	}

	public String getValueSize() {
		String valueSize = "";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_VALUE_SIZE)) {
			valueSize = getResolvedAttrValue(SetupFieldType.GAU_VALUE_SIZE);
		}
		return valueSize;		
	}	

	/**
	 * An explicit "Yes" always shows max and min. Otherwise they show only when thresholds are
	 * shown and the attribute is not "No". For example, an unset attribute with GAU_SHOW_THRESHOLD
	 * "No" gives false.
	 */
	public boolean getShowMaxMin() {
		boolean maxMin = true;
		String showMaxMin = null;
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_SHOW_MAX_MIN)) {
			showMaxMin = getResolvedAttrValue(SetupFieldType.GAU_SHOW_MAX_MIN);
		}
		maxMin = maxMin && getShowThreshold() && !"No".equalsIgnoreCase(showMaxMin);
		return maxMin || "Yes".equalsIgnoreCase(showMaxMin);
	}


	public boolean getShowThreshold() {
		String showThreshold = "Yes";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_SHOW_THRESHOLD)) {
			showThreshold = getResolvedAttrValue(SetupFieldType.GAU_SHOW_THRESHOLD);
		}
		return "Yes".equalsIgnoreCase(showThreshold);
	}

	/**
	 * The default thickness is "30" when no setup value exists.
	 */
	public String getArcThickness() {
		String arcThickness = "30";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_ARC_THICKNESS)) {
			arcThickness = getResolvedAttrValue(SetupFieldType.GAU_ARC_THICKNESS);
		}
		return arcThickness;
	}

	public String getMeasuramentUnit() {
		String measuramentUnit = "";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_MEASURAMENT_UNIT)) {
			measuramentUnit = getResolvedAttrValue(SetupFieldType.GAU_MEASURAMENT_UNIT);
		}
		return measuramentUnit;
	}

	public boolean getOnlyValue() {
		String onlyValue = "No";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_ONLY_VALUE)) {
			onlyValue = getResolvedAttrValue(SetupFieldType.GAU_ONLY_VALUE);
		}
		return "Yes".equalsIgnoreCase(onlyValue);
	}

	public String getWidthGau() {
		String widthGau = "22vw";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_WIDTH)) {
			widthGau = getResolvedAttrValue(SetupFieldType.GAU_WIDTH);
		}
		return widthGau;
	}

	public boolean getShowValue() {
		String showValue = "Yes";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_SHOW_VALUE)) {
			showValue = getResolvedAttrValue(SetupFieldType.GAU_SHOW_VALUE);
		}
		return "Yes".equalsIgnoreCase(showValue);
	}

	/**
	 * The index i picks one of three quoted colours, so it must be 0, 1 or 2. With the default
	 * list, i=1 yields "'#f2b203'", quotes included.
	 */
	public String getColorGau(Integer i) {

		String VRGB = "";
		String colorS1 = "";
		String colorS2 = "";
		String colorS3= "";

		String colorGau = "'#02a045','#f2b203','#eb4d4d'";
		if (existsAndNotEmptyAttr(SetupFieldType.GAU_COLOR)) {
			VRGB = getResolvedAttrValue(SetupFieldType.GAU_COLOR);

			// The setup colour holds at least three RGB parts separated by semicolons. Each of the
			// first three parts is converted through FieldHelper.fromRgbToHex and prefixed with
			// '#'.
			String[] split = VRGB.split(";");
			// With fewer than three parts, the default palette is used.
			if (split.length < 3)
				return colorGau.split(",")[i];
			colorS1 = split[0];
			colorS2 = split[1];
			colorS3 = split[2];

			if (VRGB.isEmpty())
				return "";
			else {								

				String c1 = FieldHelper.fromRgbToHex(colorS1);				
				String c2 = FieldHelper.fromRgbToHex(colorS2);				
				String c3 = FieldHelper.fromRgbToHex(colorS3);				

				colorGau = "'#".concat(c1).concat("',").concat("'#").concat(c2).concat("',").concat("'#").concat(c3).concat("'");
			}
		}

		// The assembled string splits on commas into exactly three quoted entries, matching the
		// default's layout.
		return colorGau.split(",")[i];
	}

	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TREE;
	}

}
