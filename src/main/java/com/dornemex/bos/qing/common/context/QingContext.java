package com.dornemex.bos.qing.common.context;

import com.dornemex.bos.qing.common.i18n.DefaultI18nContext;
import com.dornemex.bos.qing.common.i18n.II18nContext;
import com.dornemex.bos.qing.common.systemvar.SystemVarType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The user and request data a service call runs with: the user id, the i18n context and the
 * values of the system variables.
 */
public class QingContext {

    private String userId;

    private II18nContext ii18nContext = new DefaultI18nContext();

    private Map<SystemVarType, String> systemVarValues = new EnumMap<SystemVarType, String>(SystemVarType.class);

    public QingContext(String userId) {
        this.userId = userId;
        // Seeds CURRENT_USER_ID with the user id. setSystemVarStringValue can overwrite it later,
        // and getUserId does not change when it does.
        systemVarValues.put(SystemVarType.CURRENT_USER_ID, userId);
    }

    public String getUserId() {
        return userId;
    }

    public II18nContext getIi18nContext() {
        return ii18nContext;
    }

    /**
     * Every system variable is supported; one without a value reads as null.
     */
    public Set<SystemVarType> getSupportedSystemVarTypes() {
        // A new set on each call, so callers may change it.
        return EnumSet.allOf(SystemVarType.class);
    }

    /**
     * A collection variable's value is its items joined by commas.
     */
    public String getSystemVarStringValue(SystemVarType type) {
        return systemVarValues.get(type);
    }

    /**
     * A null type throws NullPointerException, as EnumMap does. A null value is stored and reads
     * back as null.
     */
    public void setSystemVarStringValue(SystemVarType type, String value) {
        systemVarValues.put(type, value);
    }
}
