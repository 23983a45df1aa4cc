package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.tree.KetchupTreeNodeDTO;
import com.telbetix.webui.icons.IconController;

import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.tree.TelbetixTreeNode;

/**.
 * Converter having the scope to transfer data coming from an {@link it.zenviro.transformer.tree.TelbetixTreeNode}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupTreeNode2DTOConverter {
  
  /**.
   * Converts an {@link TelbetixTreeNode} into a {@link KetchupTreeNodeDTO}.
   * 
   * @param node node as it is managed by Ketchup server
   * @param specificIcons true when info to find an icon is in node itself
   * @return node ready to be used by Javascript
   */
  public static KetchupTreeNodeDTO convert(TelbetixTreeNode node, boolean specificIcons) {
    // Null nodes become null; any non-null node must carry a non-null user object.
    if (node == null) {
      return null;
    }
    KetchupTreeNodeDTO dto = new KetchupTreeNodeDTO();
    dto.setValue(node.getText());
    TelbetixObject userObject = node.getUserObject();
    dto.setObj(userObject.getTelbetixClass().getCanonicalForm());
    
    String t, p, k;

    if (!userObject.hasI() && !specificIcons) {
      t = userObject.getTipo();
      p = userObject.getParametro();
      k = userObject.getCodice();
    } else {
      TelbetixObject i = new TelbetixObject(userObject.getI() == null ? "" : userObject.getI());
      t = i.getTipo();
      p = i.getParametro();
      k = i.getCodice();
    }
    
    dto.setIconClass(IconController.getIcon(t, p, k));
    
    // Children are converted recursively in order, so recursion depth equals tree depth.
    if (node.getChildCount() > 0) {
      node.getChildren().stream().forEach(child -> {
        dto.getChildren().add(convert(child, specificIcons));
      });
    }
    return dto;
  }
}
