/*
 * Builds swipe menus for table rows. It derives a canonical object form for a table's row object
 * and turns FunHelper templates into FUN strings. It asks the service gateway for the tree-node
 * menus those FUNs describe, and prepares the Dynamism that runs a row function. The static
 * helpers work without an instance, while the instance methods depend on the injected gateway.
 */
package com.telbetix.swipe;

import com.telbetix.comp.api.TelbetixServiceGateway;
import com.telbetix.fun.FunHelper;
import com.telbetix.interpreter.LooVarContext;
import com.telbetix.interpreter.VariableContext;
import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.TelbetixUIComponent;
import it.zenviro.dyn.Dynamism;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class SwipeHelper {

	@Inject
	private TelbetixServiceGateway	telbetixServiceGateway;

	/**
	 * Returns the row object column's canonical form with semicolons removed, or "OGOG" when the
	 * table or its row object is missing. If the column has no class defined, its object text
	 * names another column in brackets. When that column holds a single distinct code, the text is
	 * evaluated with that code bound to the column name; otherwise "" is returned.
	 */
	public static String getCanonicalRowObject(TelbetixTable table) {
		String canonicalForm = "OG;OG";
		if (table != null) {
			String rowObject = table.getRowObject();
			if (rowObject != null && !rowObject.isEmpty()) {
				Column c = table.getColumnByName(rowObject);
				if (!c.isTelbetixClassDefined()) {
					int i = c.getOgg().indexOf("[");
					int j = c.getOgg().indexOf("]");
					// Takes the text between the first '[' and the first ']', e.g. "x[CLI]y" gives
					// colName "CLI".
					String colName = c.getOgg().substring(i + 1, j);

					List<TelbetixObject> values = table.getColumnValues(colName);
					List<String> distinctValues = values.stream().map(so -> so.getCodice()).distinct().collect(Collectors.toList());
					if (distinctValues.size() == 1) {
						//creates a temporary ctx to events
						LooVarContext tempCtx = new LooVarContext();
						tempCtx.getVariables().put(colName, distinctValues.get(0));
						return tempCtx.evaluateExpression(c.getOgg());
					} else {
						return "";
					}
				} else {
					canonicalForm = c.getCanonicalForm();
				}
			}
		}
		// The two early returns above skip this semicolon stripping.
		return canonicalForm.replaceAll(";", "");
	}

	/**
	 * Parses the FUN and makes sure its notify includes *SUB. A null or empty notify becomes
	 * "*SUB", notify "A" becomes "A\*SUB", and a notify already containing *SUB is kept.
	 */
	public static Dynamism getDynamismForExecuteRowFun(String fun, TelbetixUIComponent comp, Row row, String rowObject) {
		FUN f = new FUNParser().parse(fun);
		if (null != f.getNotify() && !f.getNotify().isEmpty()) {
			if (!f.getNotify().contains("*SUB")) {
				f.setNotify(f.getNotify() + "\\" + "*SUB");
			}
		} else {
			f.setNotify("*SUB");
		}

		Dynamism d = new Dynamism(comp).exec(f.toString()).implicitVariables(row).implicitPopupVariables(row);
		// in tables, the first column is always implicit
		d.getImplicitVariables().put("K1", row.get(rowObject).getCodice());
		return d;
	}

	/**
	 * Returns the direct children whose user object type is not V2 (ignoring case), or null for a
	 * null node.
	 */
	public static List<TelbetixTreeNode> getObjectMenuFromTreeNode(TelbetixTreeNode defaultRowObjectMenu) {
		if (defaultRowObjectMenu == null) {
			return null;
		}
		return defaultRowObjectMenu.getChildren().stream().filter(n -> !(n.getUserObject().getTipo().equalsIgnoreCase("V2"))).collect(Collectors.toList());
	}

	/**
	 * Gathers swipe options from every ancestor that has a popup, keeping nodes that match the
	 * object's type and belong to group "S". A node whose leaf is "Din" is not added itself; its
	 * exec FUN is sent to the gateway and the children of the returned node are added instead.
	 */
	public List<TelbetixTreeNode> getAncestorSwipes(TelbetixUIComponent comp, TelbetixObject so) {
		// adds parent swipe options
		List<TelbetixTreeNode> swipes = new ArrayList<>();
		comp.getAncestors().stream().filter(ancestor -> ancestor.getUIPopup() != null).flatMap(ancestor -> ancestor.getUIPopup().filterByTelbetixType(so).stream())
				.filter(telbetixTreeNode -> "S".equals(telbetixTreeNode.getUserObject().getGrp())).forEach(telbetixTreeNode -> {
					if ("Din".equalsIgnoreCase(telbetixTreeNode.getUserObject().getLeaf())) {
						String exec = telbetixTreeNode.getUserObject().getExec();
						TelbetixTreeNode node = getTelbetixServiceGateway().get(TelbetixTreeNode.class, exec);
						swipes.addAll(node.getChildren());
					} else {
						swipes.add(telbetixTreeNode);
					}
				});
		return swipes;
	}

	// treenode to display instead of the object menu when the row object has no defined class
	public TelbetixTreeNode getVariableDefaultRowObjectMenu(String canonicalRowObject, TelbetixObject so, VariableContext ctx) {
		// Only the empty canonical form, as produced for a classless column with several distinct
		// values, triggers the default swipe FUN. That FUN is formatted with the object's class
		// type and parameter, then evaluated in ctx before the gateway call.
		if ("".equals(canonicalRowObject)) {
			// default swipe menu
			String rowFun = FunHelper.DEFAULT_SWIPE.getFun();
			rowFun = MessageFormat.format(rowFun, so.getTelbetixClass().getTipo() + so.getTelbetixClass().getParametro());
			rowFun = ctx.evaluateExpression(rowFun);
			return getTelbetixServiceGateway().get(TelbetixTreeNode.class, rowFun);
		}
		return null;
	}

	// row object menu instead of object menu
	public TelbetixTreeNode getRowObjectMenu(TelbetixUIComponent comp, TelbetixObject so, Row row) {
		// Formats the swipe template with the object's canonical form, then adds CONAP set to the
		// component's application context.
		String fun = MessageFormat.format(FunHelper.SWIPE.getFun(), so.getCanonicalForm());
		fun = AssigmentExecutor.addToSetupSetup(fun, "CONAP", comp.getWebup().getApplicationContext());
		// The row's objects must be in the component's variables for the evaluation, and are
		// cleared right after so later evaluations don't see them.
		comp.putAllObjects(row);
		fun = comp.evaluateExpression(fun);
		// now we can clear the variable context from row variables
		comp.clearVariables(row);
		return getTelbetixServiceGateway().get(TelbetixTreeNode.class, fun);
	}

	TelbetixServiceGateway getTelbetixServiceGateway() {
		return telbetixServiceGateway;
	}

}
