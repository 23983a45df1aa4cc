/*
 * Loads a TreeMap from a fun and flattens its node tree into a table. reload, only for a non-blank
 * fun, clears root and data and calls loadRoot, which unwraps a single-child root so the map
 * starts one level down. When a value column is set, fromNodeToTable builds a table with id,
 * parent, value and optional color columns, and createRows walks the tree adding one row per node.
 * setupChanged rebuilds that table whenever the setup changes and a root exists.
 */
package com.telbetix.comp.treemap.dao;

import com.telbetix.comp.api.TelbetixTreeNodeDAO;
import com.telbetix.setup.SetupChangedEvent;

import it.zenviro.comp.UITelbetixTable;
import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.treemap.TreeMap;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableImpl;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.event.Observes;

public class TreeMapDAOTelbetix extends TelbetixTreeNodeDAO<TreeMap> implements TreeMapDAO {
	private static final long serialVersionUID = 1L;

	@Override
	protected TreeMap reload(TreeMap comp, String funToLaunch, Webup webup) {
		if (null != funToLaunch && !funToLaunch.trim().isEmpty()) {
			comp.setRoot(null);
			comp.setData(null);
			loadRoot(comp, funToLaunch);
		}
		return comp;
	}

	@Override
	public TreeMap buildComponent(String f) {
		TreeMap treeMap = new TreeMap();
		treeMap.setFun(f);
		return treeMap;
	}

	private void loadRoot(TreeMap comp, String fun) {
		TelbetixTreeNode n = loadTreeNode(comp, fun);
		// Set even when null, so a failed load leaves the component with no root.
		comp.setRoot(n);
		if (n != null) {
			// Example: a loaded node with exactly one child hands that child the root role; with
			// zero or two children the loaded node stays root.
			if (n.getChildCount() == 1)
				comp.setRoot((TelbetixTreeNode) n.getChildAt(0));
			else
				comp.setRoot(n);
			String valueCol = comp.getValueColumn();
			if (valueCol != null)
				comp.setData(new UITelbetixTable(fromNodeToTable(comp)));
			// Debug info comes from the loaded node, even when its child became the root.
			comp.setDebugInfo(n.getDebugInfo());
		}
	}

	public void setupChanged(@Observes SetupChangedEvent<TreeMap> event) {
		TreeMap comp = event.getComp();
		if (comp.getRoot() != null)
			comp.setData(new UITelbetixTable(fromNodeToTable(comp)));
	}

	/**
	 * Column definitions for value and color are taken from the root's column map, so they must
	 * exist on the root to carry their metadata.
	 */
	private static TelbetixTable fromNodeToTable(TreeMap comp) {
		// creo un TelbetixTable ad hoc
		TelbetixTable t = new TelbetixTableImpl();
		// definisco colonne
		Column idCol = createColumn("TREEMAP_ID");
		t.getColumnsMap().put(idCol.getCode(), idCol);
		Column parentCol = createColumn("Parent");
		t.getColumnsMap().put(parentCol.getCode(), parentCol);
		// catturo le colonne con i Value e i Color (se c'è)
		String valueCol = comp.getValueColumn();
		t.getColumnsMap().put(valueCol, comp.getRoot().getColumnsMap().get(valueCol));
		String colorCol = comp.getColorColumn();
		if (colorCol != null)
			t.getColumnsMap().put(colorCol, comp.getRoot().getColumnsMap().get(colorCol));

		// creo le righe
		createRows(comp.getRoot(), null, t);

		return t;
	}

	/**
	 * The code doubles as the visible header text.
	 */
	private static Column createColumn(String code) {
		Column col = new Column(code);
		col.setText(code);
		col.setOgg("");
		return col;
	}

	/**
	 * Rows are added in pre-order: root A with children B and C gives A (parent null), B (parent
	 * A), C (parent A). A node entry named TREEMAP_ID or Parent overwrites the generated id or
	 * parent value.
	 */
	private static void createRows(TelbetixTreeNode node, TelbetixTreeNode parent, TelbetixTable t) {
		Map<String, TelbetixObject> row = new HashMap<String, TelbetixObject>();
		row.put("TREEMAP_ID", node.getUserObject());
		row.put("Parent", parent == null ? null : parent.getUserObject());
		// catturo eventuali altre colonne presenti sul nodo
		node.getRow().forEach((k, v) -> {
			TelbetixObject object = row.put(k, v);
		});
		// creo una riga
		t.addRow(new Row(row));

		// scendo ricorsivamente
		node.getChildren().stream().forEach((child) -> createRows(child, node, t));
	}
}
