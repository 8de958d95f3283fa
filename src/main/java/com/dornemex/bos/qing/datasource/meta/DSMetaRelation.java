package com.dornemex.bos.qing.datasource.meta;

/**
 * One join edge of the ER model. The properties and the relation type may be null.
 */
public class DSMetaRelation {
    public enum DSMetaRelationType {
        oneToOne, oneToN, nToOne
    }

    /**
     * The join type is kept apart from the relation type, so the edge's cardinality and how its
     * sides are joined can be set independently.
     */
    public enum DSMetaJoinType {
        FullJoin, LeftJoin, RightJoin, InnerJoin
    }

    private DSMetaEntity from;
    private DSMetaEntity to;
    private DSMetaProperty fromProperty;
    private DSMetaProperty toProperty;
    private DSMetaRelationType relationType;
    private DSMetaJoinType joinType;
    // position of the relation in the box
    private int index;

    /**
     * Arguments are stored as given, with no null checks. The entities are shared references.
     */
    public DSMetaRelation(DSMetaEntity from, DSMetaEntity to, DSMetaProperty fromProperty, DSMetaProperty toProperty,
            DSMetaRelationType relationType, DSMetaJoinType joinType, int index) {
        this.from = from;
        this.to = to;
        this.fromProperty = fromProperty;
        this.toProperty = toProperty;
        this.relationType = relationType;
        this.joinType = joinType;
        this.index = index;
    }
}
