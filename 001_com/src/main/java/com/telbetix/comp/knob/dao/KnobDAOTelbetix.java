/*
 * Loads a knob's element data for a fun and colours the knob from its value and two thresholds.
 * reload parses the fun, fetches the element data through the service gateway and stores it with
 * its debug info; the colour step then runs whether or not a fun was given, so a blank fun
 * recolours from data the knob already holds.
 */
package com.telbetix.comp.knob.dao;

import com.telbetix.comp.api.AbstractComponentDAO;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.knob.Knob;
import it.zenviro.transformer.smeupele.TelbetixElementData;

public class KnobDAOTelbetix extends AbstractComponentDAO<Knob> implements KnobDAO {

    private static final long serialVersionUID = 1L;

    /**
     * Unset threshold or value strings count as 0. Example: thresholds 10 and 20 with value 15
     * give FFFF00, value 5 gives FF0000, or 00FF00 when inverted. With thresholds 20 and 10, value
     * 15 is neither below 20 nor at most 10, so it takes the last branch.
     */
    private static void initColor(final Knob knob) {
        if (knob.getTelbetixElementData() == null) {
            return;
        }
        final TelbetixElementData data = knob.getTelbetixElementData();
        // A null inv flag is not "Yes", so the colours stay uninverted.
        boolean inv = "Yes".equalsIgnoreCase(data.getElement().getInv());
        try {
            int thresh1 = 0;
            int thresh2 = 0;
            int value = 0;
            if (null != data.getElement().getThreshold1()) {
                thresh1 = Integer.parseInt(knob.evaluateExpression(data.getElement().getThreshold1()));
            }
            if (null != data.getElement().getThreshold2()) {
                thresh2 = Integer.parseInt(knob.evaluateExpression(data.getElement().getThreshold2()));
            }
            if (null != data.getElement().getValue()) {
                value = Integer.parseInt(knob.evaluateExpression(data.getElement().getValue()));
            }

            if (value < thresh1) {
                knob.setForegroundColor(inv ? "00FF00" : "FF0000");
            } else if (value >= thresh1 && value <= thresh2) {
                knob.setForegroundColor("FFFF00");
            } else {
                knob.setForegroundColor(inv ? "FF0000" : "00FF00");
            }
        } catch (NumberFormatException e) {
            // Any evaluated string that is not an integer lands here, and the foreground colour
            // keeps its previous value.
            e.printStackTrace();
        }
    }

    @Override
    protected Knob reload(final Knob knob, final String fun, final Webup webup) {
        if (fun != null && !fun.trim().isEmpty()) {
            final TelbetixElementData telbetixElementData = this.getTelbetixServiceGateway().get(TelbetixElementData.class,
                    new FUNParser().parse(fun));
            knob.setTelbetixElementData(telbetixElementData);
            knob.setDebugInfo(telbetixElementData.getDebugInfo());
        }
        initColor(knob);

        return null;
    }

}
