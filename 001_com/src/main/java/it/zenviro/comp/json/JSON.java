/*
 * Describes a JSON editor component that reports type JSO, offers an HTML view and reads its
 * display options from resolved setup attributes. The mode falls back to "view" when its attribute
 * is missing. Each bar or feature flag falls back to enabled when its attribute is missing; once
 * the attribute is set, only a case-insensitive "Yes" turns it on. The edited value is a plain
 * string with a getter and setter.
 */
package it.zenviro.comp.json;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.setup.SetupFieldType;

import java.util.List;

public class JSON extends BasicTelbetixUIComponent
{
	
	private static final long	serialVersionUID	= 1L;
	private String				value;
	
	public JSON()
	{
		super();
	}
    
    public JSON(String id)
    {
            super(id);
    }
	
    public String getVarValue()
    {
    	// Prefixes the component key, so a key of "K1" yields "wJsonEditor_K1", and distinct keys
    	// give distinct names.
    	return "wJsonEditor_" + getKey();
    }
    
    public String getMode()
    {
    	if (existsAndNotEmptyAttr(SetupFieldType.JSO_MODE)) { return getResolvedAttrValue(SetupFieldType.JSO_MODE);}
    	return "view";
    }
    
    public boolean isSearchEnabled()
	{
		// A missing or empty attribute means enabled, but once it is set any value other than
		// "Yes" in any case, such as "No" or "true", disables it; the three flags below follow the
		// same rule.
		if (!existsAndNotEmptyAttr(SetupFieldType.JSO_SEARCH)) { return true; }
        return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.JSO_SEARCH));
	}
    
    public boolean isNavBarEnabled()
	{
		if (!existsAndNotEmptyAttr(SetupFieldType.JSO_NAV_BAR)) { return true; }
        return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.JSO_NAV_BAR));
	}
    
    public boolean isStaBarEnabled()
	{
		if (!existsAndNotEmptyAttr(SetupFieldType.JSO_STA_BAR)) { return true; }
        return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.JSO_STA_BAR));
	}
    
    public boolean isHistoryEnabled()
	{
		if (!existsAndNotEmptyAttr(SetupFieldType.JSO_HISTORY)) { return true; }
        return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.JSO_HISTORY));
	}
    
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.JSO;
	}

	@Override
	public List<ComponentType> getViewAs()
	{
		return VIEWAS_HTM;
	}
	
}
