/*
 * Abstract component whose data is a tree: the node given to setRoot is returned as the
 * component's data structure.
 */
package it.zenviro.comp;

import it.zenviro.dyn.Dynamism;
import it.zenviro.transformer.TelbetixDataStructure;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.List;

public abstract class TelbetixTreeNodeDataComponent extends BasicTelbetixUIComponent {
	
  private static final long serialVersionUID = 1L;

  private TelbetixTreeNode root;

  /**
   * Always false here; hasExpandDyn is the check that looks at configured Expand dynamisms, and it
   * treats a null list as none.
   */
  public boolean isDynExpand() {
	return false;
  }

  /**
   * Tells whether this component has at least one Expand dynamism.
   */ 
  public boolean hasExpandDyn() {
	List<Dynamism> expandDyn = getDynamisms("Expand");
	return expandDyn!=null && !expandDyn.isEmpty();
  }


  public TelbetixTreeNodeDataComponent() {
  }

  public TelbetixTreeNodeDataComponent(String id) {
	  super(id);
  }

  public TelbetixTreeNode getRoot() {
    return root;
  }

  public void setRoot(TelbetixTreeNode root) {
    this.root = root;
  }

  @Override
  public TelbetixDataStructure getTelbetixDataStructure() {
    return root;
  }
  
  
}
