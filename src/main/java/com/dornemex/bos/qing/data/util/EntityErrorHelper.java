/*
 * Reads an entity's error info null-safely: a missing info object gives a null state and
 * description, and an error counts as present only when a state is set.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;

public class EntityErrorHelper {

    public static boolean isErrorExist(AbstractEntity entity){
        return getErrorState(entity) != null;
    }

    public static EntityErrorState getErrorState(AbstractEntity entity){
        // entity itself must not be null; only its error info may be.
        EntityErrorInfo errors = entity.getErrorInfo();
        if(errors == null){
            return null;
        }
        return errors.getErrorState();
    }

    public static String getErrorDesc(AbstractEntity entity){
        EntityErrorInfo errors = entity.getErrorInfo();
        if(errors == null){
            return null;
        }
        return errors.getErrorDesc();
    }
}
