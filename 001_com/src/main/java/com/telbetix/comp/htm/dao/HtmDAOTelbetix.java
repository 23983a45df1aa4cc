/*
 * Builds Htm components and fills their content either by re-evaluating data they already hold or
 * by fetching it for a fun. With no fun, only expression evaluation runs and nothing is sent.
 * Otherwise the fun is parsed, and G53 on a session whose protocol is "v2" gets a warning message
 * instead of a gateway call. Any other program is fetched as a TelbetixHtm whose link or document
 * data, debug info, messages and popup are copied onto the component. Both fun branches end by
 * sending the component's messages.
 */
package com.telbetix.comp.htm.dao;

import com.telbetix.comp.api.AbstractComponentDAO;
import com.telbetix.connection.loocupserver.CurrentSession;
import com.telbetix.connection.loocupserver.LoocupSession;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.htm.Htm;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.transformer.htm.TelbetixHtm;

import java.util.ArrayList;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

public class HtmDAOTelbetix extends AbstractComponentDAO<Htm> implements HtmDAO {

    private static final long serialVersionUID = 1L;

    /**
     * Resolved through Instance.get() at each check, so the protocol read is that of the session
     * current at call time.
     */
    @Inject
    @CurrentSession
    private Instance<LoocupSession> loocupSessionInstance;

    @Override
    public Htm buildComponent(String fun) {
        Htm htm = new Htm();
        htm.setFun(fun);
        return htm;
    }

    private Htm loadHtmContent(Htm htm, String funToLaunch) {
        if (null == funToLaunch || funToLaunch.trim().isEmpty()) {
            // A modified component is re-evaluated from its old data, overwriting the current
            // data; otherwise the current data is evaluated in place.
            if (htm.isModified()) {
                htm.setData(htm.evaluateExpression(htm.getOldData()));
            } else {
                htm.setData(htm.evaluateExpression(htm.getData()));
            }
        } else {
            FUN fun = new FUNParser().parse(funToLaunch);
            if (fun.getProgramma().equalsIgnoreCase("G53")
                    && "v2".equalsIgnoreCase(loocupSessionInstance.get().getProtocol())) {
                TelbeTixMessage message = new TelbeTixMessage();
                message.setLivello(66);
                message.setGravity(TelbeTixMessage.Gravity.WARNING);
                message.setMode(TelbeTixMessage.Mode.PM);
                message.setMessage("Component not supported");
                message.setFullMessage("G53 Component is not supported without TelbetixProvider!");
                // A fresh list holds only this warning, so earlier messages on the component are
                // dropped.
                htm.setMessages(new ArrayList<>());
                htm.getMessages().add(message);
            } else {
                TelbetixHtm telbetixHtm = getTelbetixServiceGateway().get(TelbetixHtm.class, fun);
                // Link data is evaluated as an expression, document data is stored unchanged, and
                // anything else leaves empty data; the hasLink and hasDocument flags are only ever
                // set true here, never cleared.
                if(telbetixHtm.isLink()) {
					htm.setHasLink(true);
					htm.setData(htm.evaluateExpression(telbetixHtm.getData()));
				} else if(telbetixHtm.isDocument()) {
					htm.setData(telbetixHtm.getData());
					htm.setHasDocument(true);
				} else {
					htm.setData("");
				}
                htm.setDebugInfo(telbetixHtm.getDebugInfo());
                htm.setMessages(telbetixHtm.getMessages());
                htm.setUIPopup(telbetixHtm.getUIPopup());
            }
            // Runs for the G53 warning too, so that warning reaches the user through the same path
            // as fetched messages.
            sendMessages(htm);
        }
        return htm;
    }

    @Override
    public Htm reload(Htm component, String funToLaunch, Webup webup) {
        return loadHtmContent(component, funToLaunch);
    }

}
