package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.comp.KetchupTreeDTO;

import it.zenviro.comp.tree.Tree;

/**.
 * Converter having the scope to transfer data coming from a {@link Tree}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupTree2DTOConverter {
  
  /**.
   * Converts a {@link Tree} into a {@link KetchupTreeDTO}.
   * 
   * @param tree tree as it is managed by Ketchup server
   * @return tree ready to be used by Javascript
   */
  public static KetchupTreeDTO convert(Tree tree) {
    // A null tree gives null. A null root gives a DTO with a null root.
    if (tree == null) {
      return null;
    }
    KetchupTreeDTO dto = new KetchupTreeDTO(tree.getKey());
    // The specific-icon flag is passed down to every node of the tree.
    dto.setRoot(KetchupTreeNode2DTOConverter.convert(tree.getRoot(), tree.isSpecificIcon()));
    dto.setOptions(KetchupSetup2DTOConverter.convert(tree.getSetup()));
    return dto;
  }
}
