/*
 * Serializable row holding an object string, a read-only flag and a values map; the setter keeps
 * the given map reference rather than a copy.
 */
package com.telbetix.ketchup.dto.table;

import java.io.Serializable;
import java.util.Map;

/**.
 * It represents a line, a row, a record of a {@link KetchupTableDTO}.</br>
 *
 */
public class KetchupRowDTO implements Serializable {
  private static final long serialVersionUID = 1L;

  private String object;
  private boolean readOnly;
  /**
   * Stays null until setValues is called; when filled by the row converter, keys are column codes
   * and values are formatted cell text.
   */
  private Map<String, String> values;

  public String getObject() {
    return object;
  }

  public Map<String, String> getValues() {
    return values;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setObject(String object) {
    this.object = object;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setValues(Map<String, String> values) {
    this.values = values;
  }
}
