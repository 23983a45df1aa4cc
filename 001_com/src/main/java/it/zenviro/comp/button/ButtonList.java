/*
 * Holds an ordered list of Button objects and maps the button setup attributes to layout flags:
 * orientation, fill, alignment, text and icon display, icon type and columns. Vertical layout,
 * text display and icon display default to true when their attribute is absent, while fill, right
 * alignment and the "Yes" flags default to false. getFillWidth combines orientation, the fill flag
 * and the button count into a percentage width.
 */
package it.zenviro.comp.button;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.setup.SetupKey;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ButtonList extends TelbetixTreeNodeDataComponent {

  private static final long serialVersionUID = 1L;
  private static final String ICO = "Ico";
  private static final String IMG = "Img";
  private List<Button> buttons = new LinkedList<Button>();

  public ButtonList() {
    super();
  }

  public ButtonList(String id) {
    super(id);
  }

  public void addButton(Button button) {
    this.getButtons().add(button);
  }

  public List<Button> getButtons() {
    return buttons;
  }
  
  public boolean getHasColumns() {
	  return existsAndNotEmptyAttr(SetupFieldType.BTN_COLUMNS);
  }
  
  /**
   * Returns 0 when the attribute is absent or empty. A non-integer value throws
   * NumberFormatException, which is not caught here.
   */
  public int getColumns() {
	  if(existsAndNotEmptyAttr(SetupFieldType.BTN_COLUMNS)) {
		  return Integer.parseInt(getResolvedAttrValue(SetupFieldType.BTN_COLUMNS));
	  }
	  return 0;
  }

  @Override
  public ComponentType getComponentType() {
    return ComponentType.BTN;
  }

  public void setButtons(List<Button> buttons) {
    this.buttons = buttons;
  }

  /**
   * Gives a width only for horizontal, filling lists with at least one button, which also keeps
   * the division away from zero. 100 / size is integer division before rounding, so 3 buttons give
   * 33 and 7 give 14.
   */
  public int getFillWidth() {
    int ris = 0;
    boolean vertical = isVertical();
    if (!vertical && isFill() && buttons.size() > 0) {
      ris = Math.round(100 / buttons.size());
    }
    return ris;
  }

  /**
   * Uses the unresolved attribute value, unlike most of the other flags.
   */
  public boolean isFlat() {
    return "Yes".equalsIgnoreCase(this.getAttrValue(SetupFieldType.BTN_FLAT));
  }

  public boolean isShowText() {
    return !this.existsAndNotEmptyAttr(SetupFieldType.BTN_SHOWTEXT) || this.getResolvedAttrValue(SetupFieldType.BTN_SHOWTEXT).equalsIgnoreCase("yes");
  }

  public boolean isFill() {
    return this.existsAndNotEmptyAttr(SetupFieldType.BTN_FILLSPACE) && this.getResolvedAttrValue(SetupFieldType.BTN_FILLSPACE).equalsIgnoreCase("yes");
  }

  public boolean isImageIcon() {
    return IMG.equalsIgnoreCase(getIconType());
  }

  /**
   * Vertical is the default: only a resolved value of "yes" in any case makes the list horizontal,
   * and every other value, or an absent one, keeps it vertical.
   */
  public boolean isVertical() {
    return !this.existsAndNotEmptyAttr(SetupFieldType.BTN_HORIZ) || (this.existsAndNotEmptyAttr(SetupFieldType.BTN_HORIZ) && !this.getResolvedAttrValue(SetupFieldType.BTN_HORIZ).equalsIgnoreCase("yes"));
  }

  public boolean isRight() {
    return this.existsAndNotEmptyAttr(SetupFieldType.BTN_ALIGN) && this.getResolvedAttrValue(SetupFieldType.BTN_ALIGN).equalsIgnoreCase("right");
  }

  public boolean isShowIcon() {
    return !this.existsAndNotEmptyAttr(SetupFieldType.BTN_SHOWICON) || this.getResolvedAttrValue(SetupFieldType.BTN_SHOWICON).equalsIgnoreCase("yes");
  }

  public boolean isHint() {
    return "Hint".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_TEXTMODE));
  }

  /**
   * Returns "Img" only when the resolved value equals "img" in any case; absent, empty or other
   * values give "Ico". isImageIcon depends on this mapping.
   */
  public String getIconType() {
    if (!this.existsAndNotEmptyAttr(SetupFieldType.BTN_ICONTYPE)) {
      return ICO;
    }
    if (IMG.equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_ICONTYPE))) {
      return IMG;
    }
    return ICO;
  }

  public boolean isRoundButtons() {
    return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_ROUND_BTNS));
  }

  public boolean isCollapsed() {
    return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_COLLAPSED));
  }

  public boolean isTransparent() {
    return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_TRANSPARENT));
  }

  /**
   * Returns the resolved attributes stored under the BTN setup key as a name-to-value map.
   */
  public Map<String, String> getButtonStyle() {
    return this.getResolvedAttributes(SetupKey.BTN);
  }

  public boolean isShowSelection() {
    return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BTN_SHOW_SELECTION));
  }

  @Override
  public List<ComponentType> getViewAs() {
    return VIEWAS_TREE;
  }
}
