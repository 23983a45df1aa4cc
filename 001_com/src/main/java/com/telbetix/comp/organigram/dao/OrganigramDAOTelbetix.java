/*
 * Loads an organigram tree through a fun and expands its nodes on demand. A reload clears the
 * cache, then either loads a new root with its setup, debug info and messages or, when the fun is
 * blank, copies the organigram's current setup onto the existing root. Setup changes and expansion
 * also clear the cache before touching the tree.
 */
package com.telbetix.comp.organigram.dao;

import com.telbetix.comp.api.TelbetixTreeNodeDAO;
import com.telbetix.setup.SetupChangedEvent;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.organigram.Organigram;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import javax.enterprise.event.Observes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganigramDAOTelbetix extends TelbetixTreeNodeDAO<Organigram> implements OrganigramDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganigramDAOTelbetix.class);

  private static final long serialVersionUID = 1L;

  @Override
  protected Organigram reload(Organigram org, String funToLanch, Webup webup) {
    return loadOrganigram(org, funToLanch);
  }

  private Organigram loadOrganigram(Organigram org, String funToLanch) {

    org.setCache(null);

    if (null != funToLanch && !funToLanch.trim().isEmpty()) {
      TelbetixTreeNode telbetixTreeNode = loadTreeNode(org, funToLanch);
      org.setRoot(telbetixTreeNode);
      org.setDebugInfo(telbetixTreeNode.getDebugInfo());
      applySetup(org, telbetixTreeNode.getSetup());

      sendMessages(org, telbetixTreeNode.getMessages());
    } else {
      setSetupOnTelbetixTreeNode(org);
    }
    return org;
  }

  public void setupChanged(@Observes SetupChangedEvent<Organigram> event) {
    Organigram comp = event.getComp();
    comp.setCache(null);
    comp.initProperties();
  }

  public void expand(TelbetixTreeNode telbetixTreeNode, Organigram ogn) {

    ogn.setCache(null);

    // Children are fetched when a dynamically expanded node has none, when they were never
    // retrieved, or when the node does not cache children; such a node is fetched again on every
    // expansion.
    if ((ogn.isDynExpand() && telbetixTreeNode.getChildCount() == 0)
        || !telbetixTreeNode.isChildrenRetrieved()
        || !telbetixTreeNode.isCacheChildren()) {

      LOGGER.debug("Retrieving children nodes as fun");

      // A node without a fun is only logged and left as it is, and its retrieved flag is not set.
      if (null != telbetixTreeNode.getFun() && !telbetixTreeNode.getFun().isEmpty()) {
        completeTreeNode(ogn, telbetixTreeNode);
        telbetixTreeNode.setChildrenRetrieved(true);
      } else {
        LOGGER.error("No valid fun for tree expansion");
      }
    }
  }

  /**
   * Without a root there is nothing to update, so only the cache is cleared.
   */
  private void setSetupOnTelbetixTreeNode(Organigram organigram) {
    organigram.setCache(null);
    if (organigram.getRoot() != null) {
      LOGGER.trace("Set setup on telbetixTreeNode");
      organigram.getRoot().setSetup(organigram.getSetup());
    }
  }
}
