/*
 * Organigram component that shows tree data and exposes four display flags read from resolved
 * setup attributes. initProperties copies each flag into a field, so the getters return false
 * until it runs and do not follow later attribute changes. A flag is true only for a
 * case-insensitive "Yes". Selection and cache are untyped objects held for callers, and the
 * component reports type OGN with a tree view.
 */
package it.zenviro.comp.organigram;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.setup.SetupFieldType;

import java.util.List;

public class Organigram extends TelbetixTreeNodeDataComponent
{
	private static final long	serialVersionUID	= 1L;
	
	private Object cache;
	private Object selection;
	private boolean dynExpand;
	private boolean collapsible;
	private boolean showIcon;
	private boolean showImg;
	
	public Organigram()
	{
		super();
	}
    
    public Organigram(String id)
    {
            super(id);
    }
    
    /**
     * Must run before the flag getters are read; calling it again re-reads all four attributes.
     */
    public void initProperties()
    {
		dynExpand = isYes(SetupFieldType.OGN_DYN_EXPAND);
		collapsible = isYes(SetupFieldType.OGN_COLLAPSIBLE);
		showIcon = isYes(SetupFieldType.OGN_SHOW_ICON);
		showImg = isYes(SetupFieldType.OGN_SHOW_IMG);
    }
    
    public boolean isShowIcon()
	{
		return showIcon;
	}

	public boolean isShowImg()
	{
		return showImg;
	}

	public boolean isCollapsible()
	{
		return collapsible;
	}
	
    @Override
	public boolean isDynExpand()
	{
		return dynExpand;
	}

    private boolean isYes(SetupFieldType type)
	{
        // The constant comes first in the comparison, so a null resolved value simply counts as
        // false.
        return "Yes".equalsIgnoreCase(getResolvedAttrValue(type));
	}

	public Object getSelection()
	{
		return selection;
	}

	public void setSelection(Object selection)
	{
		this.selection = selection;
	}

	public Object getCache()
	{
		return cache;
	}

	public void setCache(Object cache)
	{
		this.cache = cache;
	}

	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.OGN;
	}

	@Override
	public List<ComponentType> getViewAs()
	{
		return VIEWAS_TREE;
	}
	
}
