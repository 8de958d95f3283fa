/*
 * Keeps a fixed set of allowed custom property names, filled once at class load with a single
 * name; isInWhitePaper tests membership, and null gives false.
 */
package com.dornemex.bos.qing.data.util;

import java.util.HashSet;
import java.util.Set;

public class CustomPropertyWhitePaper {
    public static final String BIZ_UNION_ENTITY_NAME_PROP = "custom_biz_entity_name";

    private static final Set<String> CUSTOM_PROP_NAME_SET = new HashSet<String>();

    static{
        CUSTOM_PROP_NAME_SET.add(BIZ_UNION_ENTITY_NAME_PROP);
    }

    public static boolean isInWhitePaper(String propName) {
        return CUSTOM_PROP_NAME_SET.contains(propName);
    }


}
