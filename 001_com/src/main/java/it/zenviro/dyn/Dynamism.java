/*
 * Wraps a Dyn (enabled expression, event, exec, targets, title, source, variables and an
 * implicit-variable map) together with the UI component it belongs to, and delegates every
 * property accessor to that Dyn. The chainable implicitVariables methods copy values from rows,
 * lists of rows, objects or tree nodes into the Dyn's implicit-variable map, usually under a key
 * prefix. checkEnabled evaluates the enabled expression with the component's variables plus those
 * implicit values, so the map should be filled before it is called. addAllshToImplicitVariables
 * flattens the collected variables into a single "*allsh" entry.
 */
package it.zenviro.dyn;

import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.TelbetixUIComponent;
import it.zenviro.comp.unknown.UnknownComponent;
import it.zenviro.setup.TelbetixVariables;
import it.zenviro.transformer.dyn.Dyn;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAnyElement;

public class Dynamism implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Null when built from a Dyn alone; checkEnabled and the implicit-variable paths that read the
     * component need it set first.
     */
    private TelbetixUIComponent component;
    
    /**
     * Starts as a fresh Dyn, so a component-only instance still has somewhere to hold its
     * properties; the other constructors replace it.
     */
    private Dyn dyn = new Dyn();
    
    public Dynamism(Dyn dyn) {
        this.dyn = dyn;
    }
    
    public Dynamism(TelbetixUIComponent component) {
        this.component = component;
    }
    
    public Dynamism(Dyn dyn, TelbetixUIComponent component) {
        this.dyn = dyn;
        this.component = component;
    }
    
    /**
     * Returns true when the enabled expression is null or blank; otherwise the expression is
     * evaluated to a string and that string must be non-empty and pass the component's
     * validateExpression.
     */
    public boolean checkEnabled() {
        
        if(null==getEnabled() || getEnabled().trim().isEmpty()) {
            return true;
        }
        
        String fun;
        if(getImplicitVariables()==null){
            fun = getComponent().evaluateExpression(getEnabled());
        }else {
            // A throwaway UnknownComponent is used so the implicit values can join the evaluation
            // without being written into the real component's variable map.
            TelbetixUIComponent fakeComp = new UnknownComponent();
            fakeComp.getVariables().putAll(getComponent().getVariables());
            // Copied after the component's variables, so an implicit value wins when both use the
            // same key.
            fakeComp.getVariables().putAll(getImplicitVariables());
            // Attached under the real component's section so evaluation runs with the same parent
            // as the real component would.
            fakeComp.setParentComponent(getComponent().getSection());
            fun = fakeComp.evaluateExpression(getEnabled());
            // Detaches the temporary component once evaluation is done.
            fakeComp.setParentComponent(null);
        }
        return !fun.isEmpty() && getComponent().validateExpression(fun);
    }
    
    /**
     * Fluent form of setExec; returns this for chaining.
     */
    public Dynamism exec(String v){
        getDyn().setExec(v);
        return this;
    }
    
    @XmlAnyElement
    public TelbetixUIComponent getComponent() {
        return component;
    }
    
    public Dyn getDyn() {
        return dyn;
    }
    
    /**
     * Each entry is stored at prefix + key with the object's code, overwriting any earlier value;
     * prefix "R." and key "COL1" with code "A" gives "R.COL1" = "A".
     */
    public Dynamism implicitVariables(String prefix, Map<String, TelbetixObject> m) {
        m.forEach((k, v) -> {
            String s = getImplicitVariables().put(prefix + k, v.getCodice());
        });
        return this;
    }
    public Dynamism implicitVariables(Row row) {
        return implicitVariables("", row);
    }
    public Dynamism implicitVariables(String prefix, Row row) {
        row.forEach((k, v) -> {
            String s = getImplicitVariables().put(prefix + k, v.getCodice());
        });
        return this;
    }
    
    public Dynamism implicitVariables(Map<String, TelbetixObject> m){
            return implicitVariables("", m);
    }    
    
    /**
     * Same as the prefixed map form with the fixed prefix "POPUP.".
     */
    public Dynamism implicitPopupVariables(Map<String, TelbetixObject> m){
        m.forEach((k, v) -> {
            String s = getImplicitVariables().put("POPUP." + k, v.getCodice());
        });
        return this;
}
    
    /**
     * A null or empty list adds nothing, and a single row behaves like the single-row overload.
     */
    public Dynamism implicitVariables(String prefix, List<Row> list){
        if(list != null && !list.isEmpty()){
            if(list.size() == 1){
                return implicitVariables(prefix, list.get(0));
            }else{
                // Keys come from the first row only; for each one the codes of all rows are joined
                // with ";", so COL1 codes "A" and "B" give "COL1" = "A;B".
                list.get(0).entrySet().forEach(entry -> {
                    String k = entry.getKey();
                    String mergedCodes = list.stream()
                            .map(row -> row.get(k).getCodice())
                            .collect(Collectors.joining(";"));
                    getImplicitVariables().put(prefix + k, mergedCodes);
                });
                
            }
        }
        return this;
    }
    /**
     * Each object appends its field, or nothing when it is null, plus ";" to every builder,
     * keeping positions aligned across the six keys: two objects whose codes are "X" and null give
     * K1 = "X;;".
     */
    public Dynamism implicitVariablesFromObjects(String prefix, List<TelbetixObject> objects) {
        StringBuilder t = new StringBuilder();
        StringBuilder p = new StringBuilder();
        StringBuilder k = new StringBuilder();
        StringBuilder nm = new StringBuilder();
        StringBuilder fu = new StringBuilder();
        StringBuilder tx = new StringBuilder();
        
        objects.stream().forEach(so -> {
            if (so.getTipo() != null)
                t.append(so.getTelbetixClass().getTipo());
            t.append(";");
            if (so.getParametro() != null)
                p.append(so.getTelbetixClass().getParametro());
            p.append(";");
            if (so.getCodice() != null)
                k.append(so.getCodice());
            k.append(";");
            if (so.getNome() != null)
                nm.append(so.getNome());
            nm.append(";");
            if (so.getExec() != null)
                fu.append(so.getExec());
            fu.append(";");
            if (so.getTesto() != null)
                tx.append(so.getTesto());
            tx.append(";");
        });
        getImplicitVariables().put(prefix + "T1", t.toString());
        getImplicitVariables().put(prefix + "P1", p.toString());
        getImplicitVariables().put(prefix + "K1", k.toString());
        getImplicitVariables().put(prefix + "Nm", nm.toString());
        getImplicitVariables().put(prefix + "FU", fu.toString());
        getImplicitVariables().put(prefix + "Tx", tx.toString());
        return this;
    }


    /**
     * Writes only the fields that are non-null, so a key set by an earlier call keeps its old
     * value when the matching field is null.
     */
    public Dynamism implicitVariables(String prefix, TelbetixObject so) {
        Map<String, String> ivs = getImplicitVariables();
        if (so.getTipo() != null)
            ivs.put(prefix + "T1", so.getTelbetixClass().getTipo());
        if (so.getParametro() != null)
            ivs.put(prefix + "P1", so.getTelbetixClass().getParametro());
        if (so.getCodice() != null)
            ivs.put(prefix + "K1", so.getCodice());
        if (so.getNome() != null)
            ivs.put(prefix + "Nm", so.getNome());
        if (so.getExec() != null)
            ivs.put(prefix + "FU", so.getExec());
        // The text is also stored under the object's name, so name "F1" with text "hi" sets both
        // "Tx" and "F1.Tx" to "hi".
        if (so.getTesto() != null) {
            String tx = so.getTesto();
            ivs.put(prefix + "Tx", tx);
            if (so.getNome() != null)
                ivs.put(prefix + so.getNome() + ".Tx", tx);
        }
        return this;

    }    
    
    public Dynamism implicitVariables(TelbetixObject so) {
        return implicitVariables("", so);
    }    
    
    /**
     * The user object is written first and the row second, both without a prefix, so a row column
     * with the same key as an object field overwrites it.
     */
    public Dynamism implicitVariables(TelbetixTreeNode n){
        implicitVariables(n.getUserObject());
        if(n.getRow()!=null){
            implicitVariables(n.getRow());
        }
        return this;
    }
    
    /**
     * Builds a space-separated "key(value)" string, e.g. implicit {A: "1"} gives "A(1)", and
     * stores it under "*allsh"; any existing "*allsh" entry is skipped (case-insensitively) so the
     * value never contains itself.
     */
    public void addAllshToImplicitVariables(){
        String allsh = getImplicitVariables().keySet().stream()
            .filter(k -> !k.toLowerCase().equals("*allsh"))
            .map(k -> k + "(" + getImplicitVariables().get(k) + ")")
            .collect(Collectors.joining(" "));
        // Section expressions are appended as they are, minus any starting with "*allsh".
        if(!getVariables().getSecExpressions().isEmpty()) {
            allsh += " " + getVariables().getSecExpressions().stream()
            .filter(v -> !v.toLowerCase().startsWith("*allsh"))
            .collect(Collectors.joining(" "));
        }
        // The component's own variables follow the implicit ones, filtered the same way.
        if(getComponent()!=null && getComponent().getVariables()!=null){
            allsh += " " + getComponent().getVariables().keySet().stream()
                .filter(k -> !k.toLowerCase().equals("*allsh"))
                .map(k -> k + "(" + getComponent().getVariables().get(k) + ")")
                .collect(Collectors.joining(" "));
        
            if(getComponent().getFun()!=null) {
                // Each non-null object in the parsed component fun adds SezT, SezP and SezK
                // entries numbered by its array index, e.g. " SezT0(X)" for index 0 with tipo "X".
                FUN f = new FUNParser().parse(getComponent().getFun());
                for(int i=0; i < f.getTelbetixObjs().length; i++) {
                    TelbetixObject so = f.getTelbetixObjs()[i];
                    if(so!=null) {
                        allsh += " SezT" + i + "(" + so.getTipo() + ")";
                        allsh += " SezP" + i + "(" + so.getParametro() + ")";
                        allsh += " SezK" + i + "(" + so.getCodice() + ")";
                    }
                }
            }
        }
        getImplicitVariables().put("*allsh", allsh);
    }
    
    public void setComponent(TelbetixUIComponent component) {
        this.component = component;
    }
    
    @Override
    public String toString() {
        return super.toString();
    }

    
    /**
     * The getters and setters below read and write the wrapped Dyn directly, so two Dynamism
     * instances built on the same Dyn share these values.
     */
    public String getEnabled() {
        return getDyn().getEnabled();
    }
    public String getEvent() {
        return getDyn().getEvent();
    }
    public String getExec() {
        return getDyn().getExec();
    }    
    public List<String> getTargets() {
        return getDyn().getTargets();
    }
    public Map<String, String> getImplicitVariables() {
        return getDyn().getImplicitVariables();
    }
    public String getTitle() {
        return getDyn().getTitle();
    }
    public TelbetixVariables getVariables() {
        return getDyn().getVariables();
    }
    public String getSource() {
        return getDyn().getSource();
    }
    public void setExec(String v) {
        getDyn().setExec(v);
    }
    public void setEnabled(String enabled) {
        getDyn().setEnabled(enabled);
    }
    public void setEvent(String event) {
        getDyn().setEvent(event);
    }
    public void setTargets(List<String> targets) {
        getDyn().setTargets(targets);
    }
    public void setTitle(String title) {
        getDyn().setTitle(title);
    }
    public void setVariables(TelbetixVariables variables) {
        getDyn().setVariables(variables);
    }
    public void setSource(String source) {
        getDyn().setSource(source);
    }

    public boolean isDynamicLoad() {
      return getDyn().isDynamicLoad();
    }

    
}
