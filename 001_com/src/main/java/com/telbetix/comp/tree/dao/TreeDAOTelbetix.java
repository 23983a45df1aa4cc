/*
 * Builds and reloads a Tree component whose root node carries the launch fun. buildComponent
 * creates an empty root holding the fun string. With a new fun, reload loads a fresh root node,
 * gives it back the container's fun, then applies that node's setup, variables, messages and
 * actions to the tree; otherwise it re-adjusts the current root. setupChanged, fired as a CDI
 * event, clears user data and pushes the component setup into the root.
 */
package com.telbetix.comp.tree.dao;

import com.telbetix.comp.api.TelbetixTreeNodeDAO;
import com.telbetix.service.GatewayFunRequest;
import com.telbetix.setup.SetupChangedEvent;

import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.tree.Tree;
import it.zenviro.transformer.tree.TelbetixTreeNode;
import it.zenviro.webapp.telbetix.model.dao.impl.conf.FUNProvider;

import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeDAOTelbetix extends TelbetixTreeNodeDAO<Tree> implements TreeDAO {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(TreeDAOTelbetix.class);

	@Inject
	FUNProvider webUpFUNProvider;

	@Override
	public Tree buildComponent(String fun) {
		Tree tree = new Tree();
		tree.setRoot(new TelbetixTreeNode());
		tree.getRoot().setFunFromString(fun);
		return tree;
	}

	@Override
	protected Tree reload(Tree tree, String funToLaunch, Webup webup) {
		tree.setSelected(null);
		tree.setUserData(null);
		tree.setFilter(null);
		tree.setColumnCode(null);
		if (null != funToLaunch && !funToLaunch.trim().isEmpty()) {
			// ho indicato una fun per la nuova root
			String oldFun = tree.getFun();
			TelbetixTreeNode newRoot = loadTreeNode(tree, funToLaunch);
			tree.setRoot(newRoot);
			newRoot.setFunFromString(oldFun); // ripristino fun del contenitore
			applySetup(tree, newRoot.getSetup());
			executeAndLogAssignments(tree, tree, tree.getRoot().getVariables());
			sendMessages(tree, newRoot.getMessages());
			tree.setActions(tree.getRoot().getActions());
		} else
			adjustNodeTextAndSaveRequest((TelbetixTreeNodeDataComponent) tree, tree.getRoot(), (GatewayFunRequest) null);
		return tree;
	}

	/**
	 * User data is always cleared, but the setup reaches the root only when one exists.
	 */
	public void setupChanged(@Observes SetupChangedEvent<Tree> event) {
		Tree tree = event.getComp();
		tree.setUserData(null);
		if (tree.getRoot() != null)
			tree.getRoot().setSetup(tree.getSetup());
	}
}
