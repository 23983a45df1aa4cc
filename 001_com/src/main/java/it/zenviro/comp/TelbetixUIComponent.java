/*
 * Contract for a configurable UI component that is also a variable context and an identifiable
 * component. Implementations expose setup attributes, both plain and resolved. They also expose
 * dynamisms, actions, messages, popups, parent and ancestor links, delegation, background image
 * settings, and debug and toolbar state. Under JAXB, XmlAccessType.NONE binds only the members
 * marked XmlElement: component type, dynamisms, fun, oid and OTitle. Callers in this package test
 * an attribute with existsAndNotEmptyAttribute before reading it. The table classes rely on the
 * component type, the webup debug flag and the Formulas and Columns attributes.
 */
package it.zenviro.comp;

import com.telbetix.debug.DebugInfoType;
import com.telbetix.interpreter.VariableContext;
import com.telbetix.toolbar.ToolbarState;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.scheda.Section;
import it.zenviro.data.IdentifiableComponent;
import it.zenviro.dyn.Dynamism;
import it.zenviro.loocup.connector.reader.Action;
import it.zenviro.loocup.connector.reader.Setup;
import it.zenviro.loocup.connector.reader.SetupEntry;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.loocup.connector.reader.UIPopup;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.setup.SetupKey;
import it.zenviro.transformer.emulator.EmulationRequest;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public interface TelbetixUIComponent extends VariableContext, IdentifiableComponent {

  void addDynamism(Dynamism dinamism);

  String addExtendedDebug(String msg);

  /**
   * Attribute checks and lookups come keyed by a SetupFieldType, a plain name, or a SetupKey plus
   * a name; some resolved forms also accept an explicit VariableContext.
   */
  boolean existsAndNotEmptyAttr(SetupFieldType attrName);

  boolean existsAndNotEmptyAttribute(SetupKey k, String attributeName);

  /**
   * TelbetixDataComponent and UITelbetixTable use this as the guard before reading a value, so an
   * absent or empty attribute falls back to their defaults.
   */
  boolean existsAndNotEmptyAttribute(String attributeName);

  List<Action> getActions();

  List<? extends TelbetixUIComponent> getAncestors();

  String getAttributeValue(ComponentType componentType, String attributeName);

  /**
   * UITelbetixTable reads Formulas through this getter and Columns through
   * getResolvedAttributeValue.
   */
  String getAttributeValue(String attributeName);

  String getComponentSwitch();

  /**
   * UITelbetixTable compares this with MAT and EXU to decide whether debug mode shows every
   * column.
   */
  @XmlElement
  ComponentType getComponentType();

  String getDebugInfo();

  String getDefaultEvent();

  @XmlElement
  List<Dynamism> getDynamisms();

  /**
   * Callers treat a null result the same as an empty list, as hasExpandDyn does for Expand.
   */
  List<Dynamism> getDynamisms(String type);

  EmulationRequest getEmulationRequest();

  String getExpandButton();

  String getExtendedDebug();

  @XmlElement
  String getFun();
  
  String getShowViewAs();

  String getIco();

  List<TelbeTixMessage> getMessages();

  @XmlElement
  String getOid();

  @XmlElement
  String getOTitle();

  TelbetixUIComponent getParent();

  String getRefreshButton();

  Integer getRefreshSeconds();

  String getResolvedAttributeValue(ComponentType componentType, String attributeName);

  String getResolvedAttributeValue(SetupKey k, String attributeName);

  String getResolvedAttributeValue(SetupKey k, String attributeName, VariableContext vc);

  String getResolvedAttributeValue(String attributeName);

  String getResolvedAttributeValue(String attributeName, VariableContext vc);

  String getResolvedAttrValue(SetupFieldType attrName);

  Section getSection();

  Setup getSetup();

  Map<SetupKey, SetupEntry> getDefaultSetup();

  String getStyleClass();

  String getTitle();

  ToolbarState getToolState();

  /**
   * May be null; hasNextButton checks it before asking for the next button.
   */
  UIPopup getUIPopup();

  /**
   * Its isDebug flag is read by UITelbetixTable.getVisibleColumns.
   */
  Webup getWebup();

  boolean hasDynamisms();

  boolean isLoaded();

  boolean isZoomed();

  void setZoomed(boolean zoomed);

  boolean isInDialog();

  void setActions(List<Action> actions);

  void setComponentSwitch(String componentSwitch);

  void setDynamisms(List<Dynamism> dynamisms);

  void setEmulationRequest(EmulationRequest emulationRequest);

  void setExpandButton(String expandButton);

  void setFun(String function);

  void setShowViewAs(String showViewAs);
  
  void setIco(String ico);

  void setLoaded(boolean loaded);

  void setOid(String oidContext);

  void setOTitle(String oTitle);

  /**
   * Takes a Section, although getParent returns a TelbetixUIComponent.
   */
  void setParentComponent(Section section);

  void setSetup(Setup setup);

  void setDefaultSetup(SetupEntry setupEntry);

  void setRefreshButton(String refreshButton);

  void setStyleClass(String styleClass);

  void setToolState(ToolbarState toolbarState);

  void setUIPopup(UIPopup popup);

  void setWebup(Webup webup);

  // sfondo
  void setBackgroundURL(String backgroundURL);

  String getBackgroundURL();

  void setImageRepeat(String imageRepeat);

  String getImageRepeat();

  void setImageCenter(String center);

  String getImageCenter();

  void setImageSize(String imageSize);

  String getImageSize();

  void setImageTop(String imageTop);

  String getImageTop();

  void setImageLeft(String imageLeft);

  String getImageLeft();

  String getUserSetupContext();

  String getSubNote();

  void setSubNote(String note);

  String getFieldID();

  void setFieldID(String fieldId);

  TelbetixUIComponent getDelegator();

  void setDelegator(TelbetixUIComponent component);

  TelbetixUIComponent getDelegate();

  void setDelegate(TelbetixUIComponent component);

  Map<String, String> getToolTemplate();

  void setToolTemplate(Map<String, String> toolHostSetupMap);

  boolean isShowLoading();

  boolean isShowMdv();

  boolean isSpeechEnabled();

  void setSpeechEnabled(boolean speechEnabled);

  boolean isHideF13filters();

  void setHideF13filters(boolean hideF13filters);

  boolean isDraggable();

  DebugInfoType getDebugInfoType();

  void setDebugInfoType(DebugInfoType debugInfoType);

  boolean isRefreshOnClick();

  String getBorder();

  void setBorder(String border);

  List<TelbeTixMessage> getCompMessages();

  String getDropMode();
  
  String getBackgroundColor();

  void setBackgroundColor(String backgroundColor);

  boolean isCacheEnabled();

  void setCacheEnabled(boolean cacheEnabled);


}
