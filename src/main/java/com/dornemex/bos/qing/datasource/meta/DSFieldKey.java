/*
 * Names a field by an optional entity name and a property name. Equality and hashing agree with
 * each other, so keys can be used in maps and sets.
 */
package com.dornemex.bos.qing.datasource.meta;

/**
 * Reference to a field, "entity.property"; without an entity it is the bare field name.
 */
public class DSFieldKey {
    private String entityName;
    private String propertyName;

    public DSFieldKey(String fieldName) {
        this(null, fieldName);
    }

    public DSFieldKey(String entityName, String propertyName) {
        this.entityName = entityName;
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * For example, entity "order" and property "amount" give "order.amount", and no entity gives
     * just "amount"; iterators use this string as the row-map key.
     */
    public String toFullName() {
        if (entityName == null) {
            return propertyName;
        }
        return entityName + "." + propertyName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DSFieldKey)) {
            return false;
        }
        DSFieldKey other = (DSFieldKey) obj;
        // Both parts are compared null-safely, so a key without an entity never equals one whose
        // entity is set.
        return equals(entityName, other.entityName) && equals(propertyName, other.propertyName);
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        String fullName = toFullName();
        // Hashes the full name, so equal keys always hash equally; a key whose entity and property
        // are both null hashes to 0.
        return fullName == null ? 0 : fullName.hashCode();
    }
}
