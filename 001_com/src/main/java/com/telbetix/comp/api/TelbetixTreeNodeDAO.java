package com.telbetix.comp.api;

import com.telbetix.service.GatewayFunRequest;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TelbetixTreeNodeDAO<T extends TelbetixTreeNodeDataComponent> extends AbstractComponentDAO<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixTreeNodeDAO.class);

  /**
   * For a node with a parent, the first child is treated as a wrapper holding
   * only a list of children: it is removed from the node and its children are
   * added to the node instead.
   * 
   * @param tn The requesting node
   */
  private static void adjustTreeNode(TelbetixTreeNode tn) {
    // A root node is never unwrapped. Only the first child is treated as a wrapper; any other
    // children stay in place, and the unwrapped children are added after them.
    if (null != tn.getParent()) {
      if (tn.getChildren().isEmpty()) {
        // Nothing to do for a leaf node
      } else {
        // Take the first child and remove it, then add its children
        TelbetixTreeNode fake = tn.getChildren().iterator().next();
        fake.removeFromParent();
        fake.getChildren().stream().forEach(c -> {
          tn.add(c);
        });
      }
    }
  }

  /**
   * Walks the whole subtree, giving every node the same request. Text and code go through the
   * component's expressions.
   */
  public void adjustNodeTextAndSaveRequest(T comp, TelbetixTreeNode tn, GatewayFunRequest req) {
    tn.setGatewayFunRequest(req);
    if (tn.getUserObject() != null) {
			tn.prepareText(comp.evaluateExpression(tn.getUserObject().getTesto()),
					comp.evaluateExpression(tn.getUserObject().getCodice()));
    }
    tn.getChildren().stream().forEach(c -> {
      adjustNodeTextAndSaveRequest(comp, c, req);
    });
  }

  /**
   * Unwrapping comes first so that the children moved up also get their text set. The request is
   * taken from the node itself.
   */
  protected void adjustNode(T comp, TelbetixTreeNode node) {
    adjustTreeNode(node);
    adjustNodeTextAndSaveRequest(comp, node, node.getGatewayFunRequest());
  }

  /**
   * Load tree node.
   *
   * @param fun the fun
   * @return the telbetix tree node
   */
  protected TelbetixTreeNode loadTreeNode(T comp, String fun) {
    // The fun string is parsed here before the gateway call.
    TelbetixTreeNode node = (TelbetixTreeNode) getTelbetixServiceGateway().get(TelbetixTreeNode.class,
        new FUNParser().parse(fun));
    adjustNode(comp, node);
    return node;
  }

  protected T completeTreeNode(T comp, TelbetixTreeNode tn) {
    getTelbetixServiceGateway().complete(tn);
    adjustNode(comp, tn);
    return comp;
  }

  public void expand(T comp, TelbetixTreeNode telbetixTreeNode) {
    // && binds tighter than ||, so this reads as (dynamic expand with no children) or children not
    // retrieved yet or child caching off.
    if (comp.isDynExpand() && telbetixTreeNode.getChildCount() == 0
        || !telbetixTreeNode.isChildrenRetrieved() || !telbetixTreeNode.isCacheChildren()) {
      LOGGER.debug("Retrieving children nodes as fun");
      if (null != telbetixTreeNode.getFun() && !telbetixTreeNode.getFun().isEmpty()) {
        // Old children are removed before completion so they are replaced, not duplicated.
        telbetixTreeNode.removeAllChildren();
        completeTreeNode(comp, telbetixTreeNode);
      } else {
        LOGGER.error("No valid fun for tree expansion");
      }
    }
    // The node is marked as retrieved even when no fun was found. While caching is on, a later
    // call retries only under dynamic expand with no children.
    telbetixTreeNode.setChildrenRetrieved(true);
  }
}
