package com.dornemex.bos.qing.data.model.runtime.mdd;

/**
 * A member of a hierarchy, keyed by its unique name. It links to its parent only through
 * parentUniqueName.
 */
public class Member{
    private final String uniqueName;
    private final String name;
    private final String parentUniqueName;
    private final Type type;
    private int ordinal;


    public Member(
        String uniqueName,
        String name,
        String parentUniqueName,
        Type type,
        int ordinal
        ) {
        this.uniqueName = uniqueName;
        this.name = name;
        this.parentUniqueName = parentUniqueName;
        this.type = type;
        this.ordinal = ordinal;
    }
    public String getUniqueName() {
        return uniqueName;
    }
    public String getName() {
        return name;
    }
    public String getParentUniqueName() {
        return parentUniqueName;
    }
    public int getOrdinal() {
    	return ordinal;
    }

    public Type getType() {
        return type;
    }
    /**
     * Whether a member is the 'all' member or a calculated member depends only on its type.
     */
    public boolean isAll() {
        return type == Type.ALL;
    }
    public boolean isCalculated() {
        return type == Type.FORMULA;
    }

    /**
     * Enumeration of valid types of {@link Member} objects.
     */
    public static enum Type {
        /**
         * An unknown type.
         */
        UNKNOWN(0),
        /**
         * A regular, dimension group member.
         */
        REGULAR(1),
        /**
         * A 'all' member.
         */
        ALL(2),
        /**
         * A 'measures' dimension member.
         */
        MEASURE(3),
        /**
         * A formula member, such as a computed measure.
         */
        FORMULA(4),
        /**
         * An unknown type, possibly referencing a null member.
         */
        NULL(5);


		/**
		 * The number passed in must equal the constant's declaration position. Inserting or
		 * reordering constants fails this check when assertions are enabled (-ea); without -ea the
		 * number is ignored.
		 */
		private Type(int ordinal) {
			assert (ordinal == ordinal());
		}
    }
    
    /**
     * <p>Enumeration of the types of tree-operations which a request
     * may apply against a set of {@link Member} objects.</p>
     */
    public static enum TreeOp {

        /**
         * Tree operation which requests only the immediate children.
         */
        CHILDREN(
            1,
            "Tree operation which returns only the immediate children."),

        /**
         * Tree operation which requests only other members at the
         * same tree depth.
         */
        SIBLINGS(
            2,
            "Tree operation which returns members on the same level."),

        /**
         * Tree operation which requests only the immediate parent
         */
        PARENT(
            4,
            "Tree operation which returns only the immediate parent."),

        /**
         * Tree operation which requests the result include
         * the given member.
         */
        SELF(
            8,
            "Tree operation which returns itself in the list of returned rows."),

        /**
         * Tree operation which requests the list of all descendants
         * of the given member.
         */
        DESCENDANTS(
            16,
            "Tree operation which returns all of the descendants."),

        /**
         * Tree operation which requests the list of all ancestors
         * of the given member.
         */
        ANCESTORS(
            32,
            "Tree operation which returns all of the ancestors.");

		/**
		 * The XMLA ordinals are distinct powers of two, so they can be ORed into one mask. For
		 * example, CHILDREN|SELF = 1|8 = 9.
		 */
		TreeOp(int xmlaOrdinal, String description) {
			this.xmlaOrdinal = xmlaOrdinal;
			this.description = description;
		}

        /**
         * Returns the name of this tree operation, prefixed with "MDTREEOP_".
         *
         * @return the name of this tree operation
         */
        public String xmlaName() {
            // For example, CHILDREN yields "MDTREEOP_CHILDREN".
            return "MDTREEOP_" + name();
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the unique ordinal associated with this
         * {@link TreeOp}. The ordinal is suitable for use as a bit
         * flag.
         *
         * @return the unique ordinal associated with this {@link TreeOp}
         */
        public int xmlaOrdinal() {
            return xmlaOrdinal;
        }

		private final int xmlaOrdinal;
        private String description;
    }
}
