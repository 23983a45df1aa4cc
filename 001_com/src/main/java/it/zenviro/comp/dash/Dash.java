/*
 * Builds the fields of a dashboard tile. Value, unit of measure, text and icon each come from a
 * forced setup attribute, else from a named column of the first data row, else from a fixed
 * position (0, 1, 2, 3) among the first row's values. getValue can also aggregate a column over
 * all rows through getValueforDash, then trim the digits of the result. It stores the outcome in
 * valueV, which getIntvalue, getDecvalue and getValueColor read, so getValue must run first for
 * the split getters to see the current value.
 */
package it.zenviro.comp.dash;

import com.telbetix.interpreter.SyntaxException;
import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.interpreter.assignments.AssignmentList;
import com.telbetix.interpreter.assignments.VariableAssignment;
import com.telbetix.util.TelbetixToGaugeUtils;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;
import it.zenviro.util.TelbetixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Dash extends TelbetixDataComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared between the getters: written by getValue and getValueforDash, and null until the
	 * first of them runs, in which case getIntvalue and getDecvalue return "".
	 */
	private String valueV = null;
	
	public String getTypeLayoutName() {
		String typeLayout = "";
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_LAYOUT_MODE)) {
			typeLayout = getResolvedAttrValue(SetupFieldType.DSH_LAYOUT_MODE);
		}else{
			// Layout "1" is the default when no layout mode is configured.
			typeLayout = "1";
		}
		
		return typeLayout;
	}

	public String getValue() {
		// Reset on each call so a value from an earlier call cannot be returned.
		valueV = "";
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_FORCE_VALUE)) {
			valueV = getResolvedAttrValue(SetupFieldType.DSH_FORCE_VALUE);
		}else if(existsAndNotEmptyAttr(SetupFieldType.DSH_VALUE_COL_NAME)){
			valueV = getValueforDash();
		}else if (null != getData() && getData().getColumns().size() > 0 && getData().getRowCount() > 0) {	
			// The positional fallback takes the first element of the first row's values(), so
			// which column it reads depends on that map's iteration order.
			List<TelbetixObject> l = new ArrayList<TelbetixObject>(getData().getRows().get(0).values());
			valueV = l.get(0).getCodice();
		}
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_NUMBER_DECIMAL) && !valueV.isEmpty() ) {
			String valueV1 = "";
			String str2= "";
			String str= "";
			// The setting has the form "x;y": at most x leading digits of the integer part and y
			// leading digits of the decimal part. Without ";" the value is returned untrimmed.
			String index = getResolvedAttrValue(SetupFieldType.DSH_NUMBER_DECIMAL); //x;y ->intpart;decimalpart
			if(index.contains(";")) {
				String[] splitIndex = index.split(";");
				String intIndex = splitIndex[0];
				String floatIndex = splitIndex[1];
				
				Integer valueInt = null; 
				Integer valueDec = null;
				try {
				 valueInt = Integer.parseInt(intIndex);
				 valueDec = Integer.parseInt(floatIndex);
				}catch(NumberFormatException e) {
					e.printStackTrace();
					return valueV;
				}
				// Uses the data's decimal separator, or "," when there is no data.
				String decimalSeparator = null != getData() ? getData().getDecimalSeparator() : ",";
				if(valueV.contains(decimalSeparator))
				{
					// Pattern.quote is needed because the separator may be a regex metacharacter
					// such as ".".
					String[] splitV = valueV.split(Pattern.quote(decimalSeparator));
					String intValue = splitV[0];
					String decValue = splitV[1];
					String newIntValue;
					try {
					// Parsing and printing again drops leading zeros, so "007" becomes "7". A
					// non-integer part returns the value untrimmed.
					Integer tmpVar = Integer.parseInt(intValue);
							newIntValue = Integer.toString(tmpVar);
					}catch(Exception e) {
						return valueV;
					}
					// Digits are cut, not rounded. Example with "3;2", separator "," and value
					// "01234,5678": "01234" becomes "1234" and is cut to "123"; "5678" is cut to
					// "56"; the result is "123,56".
					if(newIntValue.length()<valueInt) {
						str=newIntValue;
					}else {
						str=newIntValue.substring(0, valueInt);
					}
					
					if(decValue.length()<valueDec) {
						str2=decValue;
					}else {
						str2=decValue.substring(0, valueDec);
					}
					// A decimal count of exactly "0" drops the separator and the decimals, so the
					// example above gives "123".
					if("0".equals(floatIndex))
						valueV1=str;
					else
						valueV1=str.concat(",").concat(str2);
					valueV=valueV1;
				}else if (valueV.length()<valueInt) {
					str=valueV;

				}else{
					str=valueV.substring(0, valueInt);
					valueV=str;
				}
				return valueV;

				}
				return valueV;
		}

		return valueV;
	}
	
	/**
	 * Splits the last computed value on ",": "123,56" gives "123" followed by the data's decimal
	 * separator, or "," when there is no data. A value without "," is returned whole.
	 */
	public String getIntvalue() {
		if(null != valueV) {
			String[] split = valueV.split(",");
			if(split.length > 1) {
				if(null != getData())
					return split[0]+=getData().getDecimalSeparator();
				else
					return split[0]+=",";
			}else {
				return valueV;
			}
		}
		return "";
	}
	
	/**
	 * Returns the text after the first "," of the last computed value, for example "56" from
	 * "123,56", or "" when there is no ",".
	 */
	public String getDecvalue() {
		if(null != valueV) {
			String[] split = valueV.split(",");
			if(split.length > 1) {
				return split[1];
			}else {
				return "";
			}
		}
		return "";
	}
	
	public String getUm() {
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_FORCE_UM)) {
			return getResolvedAttrValue(SetupFieldType.DSH_FORCE_UM);
		}else if (null != getData() && existsAndNotEmptyAttr(SetupFieldType.DSH_UM_COL_NAME)) {
			// When a UM column is configured but there are no rows, none of the inner returns run
			// and the method returns "" without trying the positional fallback.
			String umCol = Optional.ofNullable(getResolvedAttrValue(SetupFieldType.DSH_UM_COL_NAME)).orElse("");
			if ( getData().getRowCount()>0 ) {
				if (!umCol.isEmpty()){
					return getData().getRows().get(0).get(umCol).getCodice();
				}
			}
		} else if (null != getData() && getData().getColumns().size() > 1 && getData().getRowCount() > 0) {
			List<TelbetixObject> l = new ArrayList<TelbetixObject>(getData().getRows().get(0).values());
			return l.get(1).getCodice();
		}

		return "";
	}

	public String getText() {
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_FORCE_TXT)) {
			return getResolvedAttrValue(SetupFieldType.DSH_FORCE_TXT);
		}else if (null != getData() && existsAndNotEmptyAttr(SetupFieldType.DSH_TEXT_COL_NAME)) {
			String txtCol = Optional.ofNullable(getResolvedAttrValue(SetupFieldType.DSH_TEXT_COL_NAME)).orElse("");
			if ( getData().getRowCount()>0 ) {
				if (!txtCol.isEmpty()){
					return getData().getRows().get(0).get(txtCol).getCodice();
				}
			}
		} else if (null != getData() && getData().getColumns().size() > 2 && getData().getRowCount() > 0) {
			List<TelbetixObject> l = new ArrayList<TelbetixObject>(getData().getRows().get(0).values());
			return l.get(2).getCodice();
		}

		return "";
	}

	public String getIcon() {
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_FORCE_ICON)) {
			return getResolvedAttrValue(SetupFieldType.DSH_FORCE_ICON);
		}else if (null != getData() && existsAndNotEmptyAttr(SetupFieldType.DSH_ICON_COL_NAME)) {
			String icoCol = Optional.ofNullable(getResolvedAttrValue(SetupFieldType.DSH_ICON_COL_NAME)).orElse("");
			if ( getData().getRowCount()>0 ) {
				if (!icoCol.isEmpty()){
					return getData().getRows().get(0).get(icoCol).getCodice();
				}
			}
		} else if (null != getData() && getData().getColumns().size() > 3 && getData().getRowCount() > 0) {
			List<TelbetixObject> l = new ArrayList<TelbetixObject>(getData().getRows().get(0).values());
			return l.get(3).getCodice();
		}

		return "";
	}
	
	public String getTextColor() {
		String TRGB = "";
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_TEXT_COLOR)) {
			TRGB = getResolvedAttrValue(SetupFieldType.DSH_TEXT_COLOR);
		}
		if(TRGB.isEmpty())
			return "";
		// The configured color is passed through TelbetixUtils.getRGB; with no color configured,
		// "" is returned.
		return TelbetixUtils.getRGB(TRGB);
	}

	public String getIconColor() {
		String IRGB = "";
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_ICON_COLOR)) {
			IRGB = getResolvedAttrValue(SetupFieldType.DSH_ICON_COLOR);
		}
		if(IRGB.isEmpty())
			return "";
		return TelbetixUtils.getRGB(IRGB);
	}
	
	public String getValueColor() {
		// An explicit value color wins. Otherwise the color is chosen by comparing the current
		// value against two thresholds, and null means no color.
		String color = getResolvedAttrValue(SetupFieldType.DSH_VALUE_COLOR);
		
		if(!(color == null || color.trim().isEmpty())) {
			return TelbetixUtils.getRGB(color);
		}else {
			// aggiorna valueV
			getValue();
			if( valueV!= null && !valueV.trim().isEmpty()) {
			String thresh1 = getResolvedAttrValue(SetupFieldType.DSH_THRESH1);
			String thresh2 = getResolvedAttrValue(SetupFieldType.DSH_THRESH2);
			
			// Both thresholds must be present and non-blank, and all three strings must parse as
			// numbers, or the method returns null.
			if(!(thresh1 == null || thresh2 == null)) {
				if(thresh1.trim().isEmpty() || thresh2.trim().isEmpty())
					return null;
				Number t1 = TelbetixToGaugeUtils.getValueAsNumber(thresh1);
				Number t2 = TelbetixToGaugeUtils.getValueAsNumber(thresh2);
				Number v = TelbetixToGaugeUtils.getValueAsNumber(valueV);
				if(!(t1 == null || t2 == null || v == null)) {
					double t1d = t1.doubleValue();
					double t2d = t2.doubleValue();
					double vd = v.doubleValue();
					
					// Example with thresholds 10 and 20: value 5 gives "#00b207", or "#ff323f"
					// when isInv is true; 25 gives the opposite pair; 10 through 20 inclusive give
					// "#fe8a23".
					if(vd < t1d) {
						if(isInv())
							return "#ff323f";
						return "#00b207";
					}
					if(vd > t2d) {	
						if(isInv())
							return "#00b207";
						return "#ff323f";
					}
					return "#fe8a23";
				}else {
					return null;
				}
			}else {
				return null;
			}
			}else {
				return null;
			}
		}
	}
	
	private static final String GREEN = "#00b207";
	private static final String YELLOW = "#fe8a23";
	private static final String RED = "#ff323f";
	
	/**
	 * Only a case-insensitive "Yes" inverts the threshold colors.
	 */
	public boolean isInv() {
		String inv = getResolvedAttrValue(SetupFieldType.DSH_INV);
		if("Yes".equalsIgnoreCase(inv)) {
			return true;
		}

		return false;
	}
	
	public String getFontsize() {
		if(existsAndNotEmptyAttr(SetupFieldType.DSH_FONT_SIZE)) {
			String fontsize = getResolvedAttrValue(SetupFieldType.DSH_FONT_SIZE);
			if(null != fontsize && !fontsize.isEmpty()) {
				// StringUtils.isNumeric accepts digits only, so "14" becomes "14px", while "1.5"
				// or "1em" is returned unchanged.
				if (StringUtils.isNumeric(fontsize)) {
					return fontsize+"px";
				}
				return fontsize;
			}
		}
		return "";
	}
	
	public Dash() {
		super();
	}

	public Dash(String name) {
		super(name);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.DSH;
	}
	
	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TABLE;
	}

	/**
	 * Computes the value from a column. The attribute is compiled as an assignment list: the first
	 * assignment's variable name selects the function (AVG, COUNT, MIN, MAX, anything else sums)
	 * and its value names the column.
	 */
	public String getValueforDash() {
		valueV="";
		if ( null != getData() && getData().getRowCount()>0 ) {	
			String nameColValue = Optional.ofNullable(getResolvedAttrValue(SetupFieldType.DSH_VALUE_COL_NAME)).orElse("");
			AssignmentList totals;
			if (!nameColValue.isEmpty()) {
				try {
					totals = AssigmentExecutor.compile(nameColValue);
				} catch (SyntaxException e) {			
					if(null != getData().getColumnByName(nameColValue)) {
						valueV = getData().getRows().get(0).get(nameColValue).getCodice();	
					}		
					return valueV;
				}
				
				if(totals.getAssignments().size() > 0) {

					VariableAssignment totVal = totals.getAssignments().get(0);
					// An unknown target column yields "".
					if(null == getData().getColumnByName(totVal.getVariableValue().getValue())) {
						return valueV;
					}
					double totalized = 0;
					int numRow = getData().getRowCount();
					List<String> values = new ArrayList<>();
					try{
						for (int i = 0; i < numRow; i++) {
							values.add(getData().getRows().get(i).get(totVal.getVariableValue().getValue()).getCodice());
						}
						if(values.size() >= 1) {
							String func = totVal.getVariableName().getValue().toUpperCase();
							switch (func) {
							case "AVG":
								// empty cells are left out, as in the sum
								totalized = values.stream().filter(v -> !v.isEmpty()).map(value -> Double.parseDouble(value.replace(getData().getDecimalSeparator(), ".")))
										.reduce(totalized, (accumulator, _item) -> accumulator + _item);
								totalized /= values.stream().filter(v -> !v.isEmpty()).count();
								break;
	
							case "COUNT":
								// COUNT counts every row, empty cells included.
								totalized = values.size();
								break;
	
							case "MIN":
								// MIN and MAX start from the first row's cell and parse every cell
								// after replacing the data's decimal separator with ".".
								totalized = Double.parseDouble(values.get(0).replace(getData().getDecimalSeparator(), "."));
								for (String value : values) {
									if (Double.parseDouble(value.replace(getData().getDecimalSeparator(),".")) < totalized)
										totalized = Double.parseDouble(value.replace(getData().getDecimalSeparator(), "."));
								}
								break;
	
							case "MAX":
								totalized = Double.parseDouble(values.get(0).replace(getData().getDecimalSeparator(), "."));
								for (String value : values) {
									if (Double.parseDouble(value.replace(getData().getDecimalSeparator(),".")) > totalized)
										totalized = Double.parseDouble(value.replace(getData().getDecimalSeparator(), "."));
								}
								break;
							default: //SUM
								// SUM also skips empty cells, starting from 0.
								totalized = values.stream().filter(v -> !v.isEmpty()).map(value -> Double.parseDouble(value.replace(getData().getDecimalSeparator(), ".")))
								.reduce(totalized, (accumulator, _item) -> accumulator + _item);
								break;
							}
							// Double.toString always prints a ".", so 6 becomes "6.0", which
							// becomes "6,0" when the data separator is ",".
							valueV = Double.toString(totalized);
							if(valueV.contains(".")) {
								valueV=valueV.replaceAll("\\.", getData().getDecimalSeparator());
							}
						}
						
					}catch(IllegalStateException e) {
						// An IllegalStateException during row access or aggregation yields "".
						return "";
					}
				}else {
					// A compiled list with no assignments falls back to reading the attribute as a
					// column name in the first row.
					valueV = getData().getRows().get(0).get(nameColValue).getCodice();
				}
			}
			return valueV;
		}else {
			// With no data or no rows, the result is "", and valueV is left as "".
			return "";
		}
	}

}
