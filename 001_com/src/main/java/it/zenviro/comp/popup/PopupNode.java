/*
 * Describes one popup-menu entry and turns the direct children of a tree root into such entries.
 * getRootAsPopupNode gives each child a new PopupNode with a running tooltip id, the given parent
 * title, the child's text and debug info, and its fun as a string. It then classifies the entry as
 * a branch, an executable entry, a leaf or a separator. The classification comes from the object's
 * leaf flag, its exec value and whether its code is the separator marker.
 */
package it.zenviro.comp.popup;

import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.ArrayList;
import java.util.List;

public class PopupNode {

	public static final String SEPARATOR = "*SEP";

	private String text;
	private String parentTitle;
	private boolean clickable;
	private boolean separator;
	private boolean leaf;
	private String currentFun;
	private TelbetixTreeNode root;
	private String childrenAsFun;
	private String debugInfo;
	private String tooltipId;

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getChildrenAsFun() {
		return childrenAsFun;
	}

	public String getCurrentFun() {
		return currentFun;
	}

	public String getDebugInfo() {
		return debugInfo;
	}

	public String getIcon() {
		String icon = "";
		if (null != this.getTelbetixObject()) {
			icon = this.getTelbetixObject().getI();
			if (null == icon || ";;".equals(icon) || "".equals(icon)) {
				icon = this.getTelbetixObject().getCanonicalForm();
			}
		}
		return icon;
	}

	public String getParentTitle() {
		return parentTitle;
	}

	public TelbetixTreeNode getRoot() {
		return root;
	}

	/**
	 * Returns null when no root is set. Only the root's direct children are converted, and tooltip
	 * ids run 1, 2, 3… in child order.
	 */
	public List<PopupNode> getRootAsPopupNode(String pTitle) {
		if (this.getRoot() == null) {
			return null;
		}
		List<PopupNode> pnl = new ArrayList<PopupNode>();
		int tId = 0;
		for (TelbetixTreeNode stn : this.getRoot().getChildren()) {
			tId++;
			PopupNode pn = new PopupNode();
			TelbetixObject so = stn.getUserObject();
			pn.setTooltipId(String.valueOf(tId));
			pn.setParentTitle(pTitle);
			pn.setChildrenAsFun(stn.getFun() == null ? null : stn.getFun().toString());
			pn.setTelbetixObject(so);
			pn.setText(so.getTesto());
			pn.setDebugInfo(stn.getDebugInfo());
			// A null exec is treated as empty so that the checks below can compare it with "".
			String exec = null == so.getExec() ? "" : so.getExec();
			// Not a leaf, no exec, not a separator: a clickable branch with an empty current fun.
			if (!"Yes".equals(so.getLeaf()) && "".equals(exec) && !so.getCodice().equals(PopupNode.SEPARATOR)) {
				pn.setLeaf(false);
				pn.setCurrentFun("");
				pn.setSeparator(false);
				pn.setClickable(true);
			}
			// Not a leaf but with an exec: a clickable branch whose current fun is the exec.
			if (!"Yes".equals(so.getLeaf()) && !"".equals(exec) && !so.getCodice().equals(PopupNode.SEPARATOR)) {
				pn.setLeaf(false);
				pn.setCurrentFun(so.getExec());
				pn.setSeparator(false);
				pn.setClickable(true);
			}
			// Leaf with an exec: a clickable leaf that runs the exec.
			if ("Yes".equals(so.getLeaf()) && !"".equals(exec) && !so.getCodice().equals(PopupNode.SEPARATOR)) {
				pn.setLeaf(true);
				pn.setCurrentFun(so.getExec());
				pn.setSeparator(false);
				pn.setClickable(true);
			}
			// Only a leaf with no exec and code *SEP becomes a separator. Combinations that match
			// no branch, such as a leaf with no exec and an ordinary code, keep leaf, separator
			// and clickable false and current fun null.
			if ("Yes".equals(so.getLeaf()) && "".equals(exec) && so.getCodice().equals(PopupNode.SEPARATOR)) {
				pn.setLeaf(false);
				pn.setCurrentFun("");
				pn.setSeparator(true);
				pn.setClickable(false);
			}
			pnl.add(pn);
		}
		return pnl;
	}

	public TelbetixObject getTelbetixObject() {
		return telbetixObject;
	}

	public String getText() {
		return text;
	}

	public String getTooltipId() {
		return tooltipId;
	}

	public boolean isCacheChildren() {
		return cacheChildren;
	}

	public boolean isClickable() {
		return clickable;
	}

	public boolean isHidingChildren() {
		return hidingChildren;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public boolean isSeparator() {
		return separator;
	}

	public void setCacheChildren(boolean cacheChildren) {
		this.cacheChildren = cacheChildren;
	}

	public void setChildrenAsFun(String childrenAsFun) {
		this.childrenAsFun = childrenAsFun;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setCurrentFun(String currentFun) {
		// Null is stored as an empty string, so a value set here is never null.
		this.currentFun = null == currentFun ? "" : currentFun;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}

	public void setHidingChildren(boolean hidingChildren) {
		this.hidingChildren = hidingChildren;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	public void setRoot(TelbetixTreeNode root) {
		this.root = root;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	public void setTelbetixObject(TelbetixObject telbetixObject) {
		this.telbetixObject = telbetixObject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTooltipId(String tooltipId) {
		this.tooltipId = tooltipId;
	}

	/**
	 * New entries do not hide their children and do cache them unless changed.
	 */
	private boolean hidingChildren = false;
	private boolean cacheChildren = true;
	private TelbetixObject telbetixObject;

	private static final long serialVersionUID = 1L;

}
