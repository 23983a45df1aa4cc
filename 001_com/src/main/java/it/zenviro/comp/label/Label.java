/*
 * Label component that renders a list of objects, optionally arranged by a list of node layouts,
 * with style and layout strings taken from resolved setup attributes. Objects go into a list that
 * is created on first access. fillLayout then hands layouts and objects to FileToLayouts, and
 * skips that step when no layouts were set. The first layout decides the HTML class. Each object's
 * text falls back from its text to its code before expression evaluation. It reports type LAB with
 * a tree view.
 */
package it.zenviro.comp.label;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.LayoutContainer;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.setup.SetupKey;
import it.zenviro.transformer.box.BoxObject;
import it.zenviro.transformer.layout.FileToLayouts;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.TelbetixTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Label extends TelbetixTreeNodeDataComponent implements LayoutContainer
{
	private static final long				serialVersionUID	= 1L;

	private List<TelbetixObject>				objects;
	private List<NodeLayout<LinkedList<BoxObject>>>	layouts;
	private String							layoutDebug;
	private TelbetixTable data;

	public Label()
	{
		super();
	}
	
    public Label(String id)
    {
            super(id);
    }
	
	public void addObject(TelbetixObject o)
	{
		getObjects().add(o);
	}
	
	/**
	 * Does nothing until setLayouts has supplied a non-null list, so set layouts and add objects
	 * before calling this.
	 */
	public void fillLayout(){
		if(getLayouts()!=null)
			FileToLayouts.fillLayoutFromObjects(getLayouts(), getObjects());
	}
	
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.LAB;
	}
	
	@Override
	public TelbetixTable getData()
	{
		return data;
	}
	
	public NodeLayout<LinkedList<BoxObject>> getDefaultLayout()
	{
		// The first layout is the default; both an unset list and an empty list give null.
		return layouts != null && layouts.size() > 0 ? layouts.get(0) : null;
	}
	
	public String getHtmlClass()
	{
		String cls;
		NodeLayout<LinkedList<BoxObject>> defaultLayout = getDefaultLayout();
		// Only a default layout with children yields a wrapper: horizontal gives "wrapper
		// flex-rows", otherwise "wrapper flex-cols"; no layout, or a childless one, gives
		// "lastContainer".
		if (defaultLayout != null && defaultLayout.getHasChildren())
		{
			cls = "wrapper ".concat(defaultLayout.isHorizontal() ? "flex-rows" : "flex-cols");
		}
		else
		{
			cls = "lastContainer";
		}
		return cls;
	}
	
	public Map<String, String> getLabelStyle()
	{
		return getResolvedAttributes(SetupKey.LAB);
	}
	
	public String getLayout()
	{
		return getResolvedAttrValue(SetupFieldType.LAB_LAYOUT);
	}
	
	@Override
	public String getLayoutDebug()
	{
		return layoutDebug;
	}
	
	public String getLayoutInline()
	{
		return getResolvedAttrValue(SetupFieldType.LAB_LAYOUT_INLINE);
	}
	
	public List<NodeLayout<LinkedList<BoxObject>>> getLayouts()
	{
		return layouts;
	}
	
	public List<TelbetixObject> getObjects()
	{
		// Creating the list on first call lets addObject work without setObjects, and after
		// setObjects(null) the next call starts a fresh empty list.
		if (objects == null)
		{
			objects = new ArrayList<>();
		}
		return objects;
	}
	
	public String getTesto(TelbetixObject so)
	{
		String testo;
		if (so != null)
		{
			// Blank or whitespace-only text falls back to the code, which is then evaluated as an
			// expression too; a null object gives null without any evaluation.
			if (so.getTesto() != null && !so.getTesto().trim().isEmpty())
			{
				testo = so.getTesto();
			}
			else
			{
				testo = so.getCodice();
			}
			return evaluateExpression(testo);
		}
		return null;
	}
	
	public boolean hasLayout()
	{
		return existsAndNotEmptyAttr(SetupFieldType.LAB_LAYOUT);
	}
	
	public boolean hasLayoutInline()
	{
		return existsAndNotEmptyAttr(SetupFieldType.LAB_LAYOUT_INLINE);
	}
	
	@Override
	public boolean hasBorder()
	{
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.LAB_BORDER));	
	}
	
	public int getBorderDiameter()
	{
		// Stays 100 when the attribute is missing or empty, or when it does not parse as an
		// integer; in that last case the stack trace is printed and the default kept, so "12px"
		// gives 100.
		int diameter = 100;
		if (existsAndNotEmptyAttr(SetupFieldType.LAB_BORDER_DIAM))
		{
			try
			{
				diameter =  Integer.parseInt(getResolvedAttrValue(SetupFieldType.LAB_BORDER_DIAM));
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return diameter;
	}
	
	public void setData(TelbetixTable data)
	{
		this.data = data;
	}
	
	@Override
	public void setLayoutDebug(String layoutDebug)
	{
		this.layoutDebug = layoutDebug;
	}
	
	public void setLayouts(List<NodeLayout<LinkedList<BoxObject>>> layouts)
	{
		this.layouts = layouts;
	}
	
	public void setObjects(List<TelbetixObject> objects)
	{
		this.objects = objects;
	}

	@Override
	public List<ComponentType> getViewAs()
	{
		return VIEWAS_TREE;
	}
	

}
