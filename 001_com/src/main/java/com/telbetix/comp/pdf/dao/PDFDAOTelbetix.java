/*
 * Loads a PDF component's tree through the service gateway and sizes it from its setup. The root's
 * first child, when there is one, becomes the PDF node. A blank fun or a null result leaves the
 * component as it was.
 */
package com.telbetix.comp.pdf.dao;

import com.telbetix.comp.api.AbstractComponentDAO;
import com.telbetix.setup.SetupChangedEvent;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.pdf.PDF;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import javax.enterprise.event.Observes;

public class PDFDAOTelbetix extends AbstractComponentDAO<PDF> implements PDFDAO {

  private static final long serialVersionUID = 1L;

  private void loadTreeNode(PDF comp, String fun) {
    TelbetixTreeNode n = getTelbetixServiceGateway().get(TelbetixTreeNode.class, fun);

    if (n != null) {
      comp.setRoot(n);
      comp.setDebugInfo(n.getDebugInfo());

      if (n.getChildCount() > 0)
        comp.setPdfNode((TelbetixTreeNode) n.getChildAt(0));
    }
  }

  @Override
  protected PDF reload(PDF comp, String funToLaunch, Webup webup) {
    if (null != funToLaunch && !funToLaunch.trim().isEmpty()) {
      loadTreeNode(comp, funToLaunch);

    }
    return comp;
  }

  /**
   * Width changes only when the setup gives a non-blank value. Height falls back to "500"
   * otherwise, so a setup without a height replaces any height set earlier.
   */
  public void setupChanged(@Observes SetupChangedEvent<PDF> event) {
    PDF comp = event.getComp();
    String width = comp.getWidthFromSetup();
    if (width != null && !width.trim().isEmpty()) {
      comp.setWidth(width);
    }

    String height = comp.getHeightFromSetup();
    if (height != null && !height.trim().isEmpty()) {
      comp.setHeight(height);
    } else {
      comp.setHeight("500");
    }
  }
}
