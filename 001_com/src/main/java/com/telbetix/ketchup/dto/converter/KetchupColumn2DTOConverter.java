package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.table.KetchupColumnDTO;

import it.zenviro.transformer.table.Column;

/**.
 * Converter having the scope to transfer data coming from a {@link Column}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupColumn2DTOConverter {
  
  /**.
   * Converts a {@link Column} into a {@link KetchupColumnDTO}.
   * 
   * @param c column as it is managed by Ketchup server
   * @return column ready to be used by Javascript
   */
  public static KetchupColumnDTO convert(Column c) {
    // A null column still yields an empty DTO, with name and title left unset.
    KetchupColumnDTO column = new KetchupColumnDTO();
    if (c != null) {
      // The column code becomes the name, which row value maps use as their key.
      column.setName(c.getCode());
      column.setTitle(c.getText());
    }
    return column;
  }
}
