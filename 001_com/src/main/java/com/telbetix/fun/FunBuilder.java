/*
 * Builds a FUN from the template held by a FunHelper. Every "£" in the template is replaced with
 * the current session's lira value, MessageFormat then fills the {n} placeholders with the
 * arguments, and FUNParser parses the resulting string. The session comes from an injected CDI
 * Instance, looked up again on each call.
 */
package com.telbetix.fun;

import com.telbetix.connection.loocupserver.CurrentSession;
import com.telbetix.connection.loocupserver.LoocupSession;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

public class FunBuilder implements Serializable
{
        private static final long serialVersionUID = 1L;
        @Inject @CurrentSession
        private Instance<LoocupSession> loocupSessionInstance;
    
    public FUN build(FunHelper funHelper, Object... arguments) {
        String fun = buildAsString(funHelper, arguments);
        return new FUNParser().parse(fun);
    }
  
    public String buildAsString(FunHelper funHelper, Object... arguments) {
        String funTemplate = funHelper.getFun();
        if(getLoocupSession() != null) {
            String lira = getLoocupSession().getLira();
            // The substitution runs only when a session exists and its lira value differs from
            // "£"; otherwise the template keeps its own symbol.
            if(!"£".equals(lira)) {
                funTemplate = funTemplate.replace("£", lira);
                funTemplate = funTemplate.replace("£", lira);
            }
        }
        // MessageFormat treats single quotes in the template as quoting, so literal apostrophes
        // must be doubled.
        return MessageFormat.format(funTemplate, arguments);
    }

    public LoocupSession getLoocupSession() {
        // Gives null when no Instance was injected, which makes buildAsString format the untouched
        // template.
        return loocupSessionInstance != null ? loocupSessionInstance.get() : null;
    }
}
