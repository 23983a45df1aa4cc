/*
 * Keeps an ImageList's Image objects in step with its tree nodes. reload with no fun rebuilds
 * images from the nodes already held; with a fun it loads a new tree, applies its messages, setup,
 * popup and debug info, then makes the root's children the nodes and rebuilds. initImageList
 * creates one Image per node and setImageAttributes evaluates each attribute of the node's object
 * against the list.
 */
package com.telbetix.comp.iml.dao;

import com.telbetix.comp.api.ComponentDAO;
import com.telbetix.comp.api.TelbetixTreeNodeDAO;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.iml.Image;
import it.zenviro.comp.iml.ImageList;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;

@Dependent
@Default
public class ImageListDAOImplTELBETIX extends TelbetixTreeNodeDAO<ImageList> implements ImageListDAO {

    private static final long serialVersionUID = 1L;

    /**
     * Replaces the image list wholesale, one Image per node in node order; each node needs a user
     * object, since its attributes are read from it right away.
     */
    private static void initImageList(final ImageList iml) {
        List<Image> images = iml.getNodes().stream().map(node -> {
                    final Image image = new Image(node);
                    image.setTelbetixObject(node.getUserObject());
                    setImageAttributes(iml, image, node);
                    return image;
                }
        ).collect(Collectors.toList());
            iml.setImages(images);
    }

    @Override
    public ImageList reload(final ImageList iml, final String funToLaunch, final Webup webup) {
        // If none is launched
        if (null == funToLaunch || funToLaunch.trim().isEmpty()) {
            // Rebuild the images from the nodes already present
            if (iml.getNodes() != null) {
                // With null nodes this is skipped and the images already set stay as they were.
                initImageList(iml);
            }
        } else {
            TelbetixTreeNode newRoot = this.loadTreeNode(iml, funToLaunch);
            iml.setRoot(newRoot);
            this.sendMessages(iml, newRoot.getMessages());
            applySetup(iml, newRoot.getSetup());
            ComponentDAO.applyUIPopup(iml, newRoot.getUIPopup());
            // The root's fun is taken from the component's own fun string.
            newRoot.setFunFromString(iml.getFun());
            iml.setDebugInfo(newRoot.getDebugInfo());
            // Only direct children of the root become nodes, so deeper tree levels never turn into
            // images.
            iml.setNodes(newRoot.getChildren());
            initImageList(iml);
        }
        return iml;
    }

    private static void setImageAttributes(final BasicTelbetixUIComponent iml, final Image image, final TelbetixTreeNode node) {

        // Desc and Testo are both evaluated from getTesto, so they hold the same text; the row
        // wraps the node's own row.
        image.setTipo(iml.evaluateExpression(image.getTelbetixObject().getTipo()));
        image.setParametro(iml.evaluateExpression(image.getTelbetixObject().getParametro()));
        image.setDesc(iml.evaluateExpression(image.getTelbetixObject().getTesto()));
        image.setCodice(iml.evaluateExpression(image.getTelbetixObject().getCodice()));
        image.setExec(iml.evaluateExpression(image.getTelbetixObject().getExec()));
        image.setTesto(iml.evaluateExpression(image.getTelbetixObject().getTesto()));
        image.setRow(new Row(node.getRow()));

    }

}
