/*
 * Loads a JSON component's value from a TelbetixHtm fetched for the fun through the service
 * gateway; only document data is kept, anything else gives an empty value. A null or blank fun
 * returns the component untouched and sends no messages.
 */
package com.telbetix.comp.json.dao;

import com.telbetix.comp.api.AbstractComponentDAO;

import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.json.JSON;
import it.zenviro.transformer.htm.TelbetixHtm;

public class JSONDAOTelbetix extends AbstractComponentDAO<JSON> implements JSONDAO {

	private static final long serialVersionUID = 1L;

	@Override
	public JSON buildComponent(String f) {
		JSON comp = new JSON();
		comp.setFun(f);
		return comp;
	}

	@Override
	protected JSON reload(JSON comp, String funToLaunch, Webup webup) {
		return loadComponent(comp, funToLaunch);
	}

	private JSON loadComponent(JSON comp, String fun) {
		if(fun!=null && !fun.trim().isEmpty()) {
			TelbetixHtm telbetixHtm = getTelbetixServiceGateway().get(TelbetixHtm.class, fun);
			if(telbetixHtm.isDocument()) {
				comp.setValue(telbetixHtm.getData());
			} else {
				comp.setValue("");
			}
			comp.setDebugInfo(telbetixHtm.getDebugInfo());
			sendMessages(comp);
		}
		return comp;
	}

}
