/*
 * Mutable holder that pairs a label, a component type and a view mode; the constructor sets all
 * three and the setters replace them without checking any value.
 */
package com.telbetix.ketchup.config;

import it.zenviro.comp.ComponentType;

/**.
 * Kind of config oriented to instruct some ketchup resource on which component to use.
 */
public class ComponentConfig {
  private String label;
  private ComponentType compType;
  private KetchupViewMode viewMode;

  public ComponentConfig(String label, ComponentType compType, KetchupViewMode viewMode) {
    this.label = label;
    this.compType = compType;
    this.viewMode = viewMode;
  }

  /**
   * Calls equals on the KETCHUP constant, so a null view mode gives false instead of throwing.
   */
  public boolean isKetchup() {
    return KetchupViewMode.KETCHUP.equals(getViewMode());
  }

  public ComponentType getCompType() {
    return compType;
  }

  public void setCompType(ComponentType compType) {
    this.compType = compType;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public KetchupViewMode getViewMode() {
    return viewMode;
  }

  public void setViewMode(KetchupViewMode viewMode) {
    this.viewMode = viewMode;
  }
}
