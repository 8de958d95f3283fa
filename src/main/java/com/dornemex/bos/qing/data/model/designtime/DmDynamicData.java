/*
 * Plain holder that carries a box model, a list of system variable type names and a list of
 * design-time macros together. Macros can be set through either setDesignTimeMacro or
 * setDesigntimeMacros, which both write the same field.
 */
package com.dornemex.bos.qing.data.model.designtime;

import java.util.List;

public class DmDynamicData {

    private Box boxModel;
    private List<String> systemVarTypes;
    private List<DesigntimeMacro> designtimeMacros;

    public Box getBoxModel() {
        return boxModel;
    }

    public void setBoxModel(Box boxModel) {
        this.boxModel = boxModel;
    }

    public void setSystemVarTypes(List<String> systemVarTypes) {
        this.systemVarTypes = systemVarTypes;
    }

    public List<String> getSystemVarTypes() {
        return systemVarTypes;
    }
    
    public void setDesignTimeMacro(List<DesigntimeMacro> designtimeMacros) {
        this.designtimeMacros = designtimeMacros;
    }
    
    public List<DesigntimeMacro> getDesigntimeMacros() {
        return designtimeMacros;
    }
    
    public void setDesigntimeMacros(List<DesigntimeMacro> designtimeMacros) {
        this.designtimeMacros = designtimeMacros;
    }
}
