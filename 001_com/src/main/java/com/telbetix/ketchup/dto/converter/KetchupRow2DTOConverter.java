package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.table.KetchupRowDTO;

import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.webapp.telbetix.model.TelbetixObjectFormatter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**.
 * Converter having the scope to transfer data coming from a {@link Row}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupRow2DTOConverter {
  
  /**.
   * Converts a {@link Row} into a {@link KetchupRowDTO}.
   * 
   * @param columns columns of the table to convert the row
   * @param r row to convert
   * @param l the locale to use for the formatter
   * @return row ready to be used by Javascript
   */
  public static KetchupRowDTO convert(Collection<Column> columns, Row r, Locale l) {
    // A null row still yields a DTO: object empty, read-only, and values left null.
    KetchupRowDTO row = new KetchupRowDTO();
    row.setObject("");
    row.setReadOnly(true);
    
    TelbetixObjectFormatter formatter = new TelbetixObjectFormatter();
    
    if (r != null) {
      Map<String, String> values = new HashMap<>();
      // Only row keys matching a column code are kept. Other keys are dropped, and columns must be
      // non-null whenever the row is.
      r.forEach((k, v) -> {
        columns.stream()
          .filter(col -> k.equals(col.getCode()))
          .findAny()
          .ifPresent(c -> {
            // Cells are formatted as strings using the column, the whole row and the locale.
            values.put(k, formatter.formatCell(c, r, l));
          }
        );
      });
      row.setValues(values);
    }
    return row;
  }
}
