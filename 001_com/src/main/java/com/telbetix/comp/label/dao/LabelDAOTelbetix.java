/*
 * Loads a label's tree for a fun and turns the root's children into the label's data. reload
 * stores the new root, builds a one-row table from the children, runs the root's variable
 * assignments, replaces the label's objects and copies debug info, actions, setup and messages.
 * setupChanged is a CDI observer: when a SetupChangedEvent for a Label is fired, the label layout
 * is reloaded through the injected LayoutProvider.
 */
package com.telbetix.comp.label.dao;

import com.telbetix.comp.api.TelbetixTreeNodeDAO;
import com.telbetix.setup.SetupChangedEvent;
import com.telbetix.util.LayoutProvider;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.label.Label;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableImpl;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.event.Observes;
import javax.inject.Inject;

public class LabelDAOTelbetix extends TelbetixTreeNodeDAO<Label> implements LabelDAO {

    private static final long serialVersionUID = 1L;

    @Inject
    private LayoutProvider layoutProvider;

    /**
     * Each child with a user object and a name becomes one column and one cell of a single row,
     * with Ogg set to the canonical class form plus ";". A repeated name overwrites the earlier
     * column and cell but keeps the first position in the LinkedHashMap. A root without children
     * leaves the label's existing data unchanged.
     */
    private static void initTelbetixTable(final Label l, final TelbetixTreeNode root) {
        if (root.getChildCount() > 0) {
            final TelbetixTable table = new TelbetixTableImpl();
            final Map<String, TelbetixObject> row = new LinkedHashMap<>();
            root.getChildren().stream().filter(child -> child.getUserObject() != null).forEach(child -> {
                String nome = child.getUserObject().getNome();
                if (nome != null) {
                    final Column c = new Column();
                    c.setCode(nome);
                    c.setOgg(child.getUserObject().getTelbetixClass().getCanonicalForm() + ";");
                    table.getColumnsMap().put(nome, c);
                    row.put(nome, child.getUserObject());
                }
            });
            table.getRows().add(new Row(row));
            l.setData(table);
        }
    }

    private LayoutProvider getLayoutProvider() {
        return layoutProvider;
    }

    @Override
    public Label reload(final Label lab, final String funToLaunch, final Webup webup) {
        if (null != funToLaunch && !funToLaunch.trim().isEmpty()) {

            TelbetixTreeNode newRoot = this.loadTreeNode(lab, funToLaunch);
            lab.setRoot(newRoot);
            initTelbetixTable(lab, newRoot);
            // The label is passed as both arguments, and the assignments come from the variables
            // of the newly loaded root.
            this.executeAndLogAssignments(lab, lab, newRoot.getVariables());
            newRoot.setFunFromString(lab.getFun());

            // Objects are cleared only when the new root has children, so an empty result keeps
            // the objects already shown.
            if (!newRoot.getChildren().isEmpty()) {
                lab.getObjects().clear();
                newRoot.getChildren().stream().forEach(n -> lab.addObject(n.getUserObject()));
            }
            lab.setDebugInfo(newRoot.getDebugInfo());
            lab.setActions(newRoot.getActions());
            applySetup(lab, newRoot.getSetup());
            this.sendMessages(lab, newRoot.getMessages());
        }
        return lab;
    }

    public void setupChanged(@Observes final SetupChangedEvent<Label> event) {
        this.getLayoutProvider().loadLabelLayout(event.getComp());
    }

}
