package com.telbetix.layout;

import it.zenviro.transformer.box.BoxObject;
import it.zenviro.transformer.layout.Layout;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.input.InputField;
import it.zenviro.transformer.smeupobj.input.InputFieldGroup;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.form.TelbetixForm;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**.
 * Class that helps in the merge between a {@link TelbetixForm#class, TelbetixTable#class}
 * and a {@link Layout#class}.
 *
 */
public class LayoutHelper {
  
  /**.
   * Merge a {@link TelbetixForm#class} with a {@link Layout#class} adjusting the form inside of layout content.<br>.
   * Actions were performed on {@link InputFieldGroup#class} and in case on {@link InputField#class} attributes.
   * @param form form to be merged
   * @param layout layout that provides values to merge with to the form
   */
  public static void mergeFormWithLayout(TelbetixForm form, Layout<InputFieldGroup> layout)  {
    // The layout itself must be non-null. With no node layouts the form is left unchanged.
    if (layout.getNodeLayouts() == null || layout.getNodeLayouts().isEmpty()) {
      return;
    }
    layout.getNodeLayouts().stream().forEach(nl -> mergeFormWithNodeLayout(form, nl));
  }
  
  /**.
   * Support to the {@link #mergeFormWithLayout} method.
   * 
   * @param form current form
   * @param nl current root node layout, whose free field groups merge custom rendition properties to the
   * corresponding ones in form. This works recursively across the nodes children.
   */
  private static void mergeFormWithNodeLayout(TelbetixForm form, NodeLayout<InputFieldGroup> nl) {
    if (nl.getContent() != null) {
      InputFieldGroup group = (InputFieldGroup)nl.getContent();
      // Only layout fields whose name exists in the form are merged. Nulls and unknown names are
      // skipped.
      group.getFields().stream().filter(f -> f != null).filter(f -> form.getInputFieldByName(f.getName()) != null).forEach(f -> {
        InputField formField = form.getInputFieldByName(f.getName());
        // Field text is always copied, even when null. Every other property is copied only when
        // the layout sets it, so the layout never clears a form value.
        formField.setFieldText(f.getFieldText());
        if (f.getIO() != null) {
          formField.setIO(f.getIO());
        }
        if (f.getUseAs() != null) {
          formField.setUseAs(f.getUseAs());
        }
        if (f.getObb() != null) {
          formField.setObb(f.getObb());
        }
        if (f.getCtl() != null) { 
          formField.setCtl(f.getCtl());
        }
        if (f.getGraphComp() != null) {
          formField.setGraphComp(f.getGraphComp());
        }
        if (f.getExtension() != null) {
          formField.setExtension(f.getExtension());
        }
        if (f.getDynamicSearch() != null) {
          formField.setDynamicSearch(f.getDynamicSearch());
        }
        if (f.getTfk() != null) {
          formField.setTfk(f.getTfk());
        }
        if (f.getPfk() != null) {
          formField.setPfk(f.getPfk());
        }
        if (f.getSfk() != null) {        
          formField.setSfk(f.getSfk());
        }
        if (f.getNonEsi() != null) {
          formField.setNonEsi(f.getNonEsi());
        }
        if (f.getLabelStyle() != null) {
          formField.setLabelStyle(f.getLabelStyle());
        }
        if (f.getFieldStyle() != null) {
          formField.setFieldStyle(f.getFieldStyle());
        }
        if (f.getLabelIcon() != null) {        
          formField.setLabelIcon(f.getLabelIcon());
        }
        if (f.getAutoEnter() != null) {
          formField.setAutoEnter(f.getAutoEnter());
        }
        if (f.getInsertEnabled() != null) {
          formField.setInsertEnabled(f.getInsertEnabled());
        }
        if (f.getPopupEnabled() != null) {
          formField.setPopupEnabled(f.getPopupEnabled());
        }   
      });
      // This is to reorder the list of fields based on the layout and also to remove from the layout field not existing
      // anymore in form fields
      List<InputField> replace = group.getFields()
          .stream()
          .filter(f -> f != null)
          .map(f -> form.getInputFieldByName(f.getName()))
          .filter(f -> f != null)
          .collect(Collectors.toList());
      // Form fields absent from this group are not added to it. The group keeps only fields both
      // sides know, in layout order.
      group.setFields(replace);
    }
    // Children are merged recursively, so nested groups follow the same rules.
    if (nl.getHasChildren()) {
      nl.getChildren().stream().forEach(child -> {
        mergeFormWithNodeLayout(form, child);
      });
    }
  }
  
  /**.
   * Merge a {@link TelbetixTable#class} with a list of node layouts, binding each box object of the layout content
   * to the table and to the table column with the same name.
   * @param table table to be merged
   * @param layout node layouts whose box objects are bound to the table
   */
  public static void mergeTableWithLayout(TelbetixTable table, List<NodeLayout<LinkedList<BoxObject>>> layout)  {
    // A null or empty list leaves the table untouched.
    if (layout == null || layout.isEmpty()) {
      return;
    }
    layout.stream().forEach(nl -> {
      mergeTableWithNodeLayout(table, nl);
    });
  }
  
  /**.
   * Support to the {@link #mergeTableWithLayout} method.
   * 
   * @param table current table
   * @param nl current root node layout, whose box objects are bound to the table and its columns.
   * This works recursively across the nodes children.
   */
  private static void mergeTableWithNodeLayout(TelbetixTable table, NodeLayout<LinkedList<BoxObject>> nl) {
    if (nl.getContent() != null) {
      List<BoxObject> content = nl.getContent();
      content.stream().forEach(bo -> {
        // Every box object is bound to the table, even one without a name or matching column.
        bo.setTable(table);
        if (bo.getName() != null) {
          Column c = table.getColumnByName(bo.getName());
          // The column, and then the XML extension, are bound only when the name matches a table
          // column. Otherwise the extension stays as it was.
          if (c != null) {
            bo.setColumn(c);
            if (bo.getXmlExtension() != null) {
              bo.setExtension(bo.getXmlExtension());
            }
          }
        }
      });
    }
    // Recurses into children, so box objects at every depth are bound.
    if (nl.getHasChildren()) {
      nl.getChildren().stream().forEach(child -> {
        mergeTableWithNodeLayout(table, child);
      });
    }
  }
  

}
