package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.comp.KetchupMatrixDTO;
import com.telbetix.ketchup.dto.table.KetchupTableDTO;

import it.zenviro.comp.matrix.Matrix;

import java.util.stream.Collectors;

/**.
 * Converter having the scope to transfer data coming from a {@link Matrix}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupMatrix2DTOConverter {
  
  /**.
   * Converts an {@link it.zenviro.comp.matrix.Matrix} into a {@link KetchupMatrixDTO}.
   * 
   * @param m matrix as it is managed by Ketchup server
   * @return matrix ready to be used by Javascript
   */
  public static KetchupMatrixDTO convert(Matrix m) {
    // The matrix must be non-null. Missing setup gives null options.
    KetchupMatrixDTO dto = new KetchupMatrixDTO(m.getKey());
    dto.setOptions(KetchupSetup2DTOConverter.convert(m.getSetup()));
    if (m.getData() != null) {
      KetchupTableDTO table = new KetchupTableDTO();
        if (m.getData().getColumns() != null) {
          table.setColumns(m.getData().getColumns()
              .stream()
              .map(c -> KetchupColumn2DTOConverter.convert(c))
              .collect(Collectors.toList()));
        // Rows are converted only inside the columns check, so a table without columns also gets
        // no rows. The row converter needs the column list to pick values.
        if (m.getData().getRows() != null) {
          table.setRows(m.getData().getRows()
              .stream()
              .map(r -> KetchupRow2DTOConverter.convert(m.getData().getColumns(), r, m.getWebup().getLocale()))
              .collect(Collectors.toList()));
        }
      }
      dto.setData(table);
    }
    // Messages, actions, variables and dynamisms are always sent as null.
    dto.setMessages(null);
    dto.setActions(null);
    dto.setVariables(null);
    dto.setDynamisms(null);
    return dto;
  }
}
