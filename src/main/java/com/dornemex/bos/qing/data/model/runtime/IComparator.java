/*
 * Row-level predicates used by filters: each comparator holds one compare value, given through
 * setCompareValue, and tests a row value in excute. Ordering checks call
 * compareValue.compareTo(rowValue), so the sign is read from the compare value's side. A compare
 * value that is not Comparable counts as null in comparators that use getComparableValue. Negated
 * variants extend their base class and invert its result, null cases included.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Set;

public interface IComparator {

    public abstract static class AbstractComparator implements IComparator {

        protected Object compareValue;

        @Override
        public void setCompareValue(Object compareValue) {
            this.compareValue = compareValue;

        }

        /**
         * A Set or other non-Comparable value yields null here, so comparators using this method
         * then match only null rows.
         */
        protected Comparable getComparableValue() {
            if (compareValue instanceof Comparable) {
                return (Comparable) compareValue;
            } else {
                return null;
            }
        }
    }

    /**
     * Rejects every row.
     */
    public static class UnSupportComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            return false;
        }
    }
    /**
     * 数值相等
     */
    public static class EqualComparator extends AbstractComparator {

        /**
         * A null compare value matches only null rows; otherwise compareTo must return 0. The row
         * value goes straight to compareTo, so its type must be one the compare value accepts.
         */
        @Override
        public boolean excute(Object otherValue) {
            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                int result = getComparableValue().compareTo(otherValue);
                return result == 0;
            }
        }
    }
    /**
     * 数值不等
     *
     */
    public static class NotEqualComparator extends EqualComparator {

        /**
         * Because it inverts Equal, a non-null compare value matches null rows, and a null compare
         * value matches every non-null row.
         */
        @Override
        public boolean excute(Object otherValue) {
            return !super.excute(otherValue);
        }
    }

    /**
     * 判空
     *
     */
    public static class NullComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            // Empty strings count as null, so "" passes this test and fails NotNullComparator.
            return otherValue == null || otherValue instanceof String && "".equals(otherValue);
        }
    }

    /**
     * 判非空
     *
     */
    public static class NotNullComparator extends NullComparator {

        @Override
        public boolean excute(Object otherValue) {
            return !super.excute(otherValue);
        }
    }
    /**
     * 大于
     *
     */
    public static class GreaterComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            // Either side null gives false. Example: compare value 5 and row 7 give 5.compareTo(7)
            // < 0, so true, meaning the row is greater.
            if (otherValue == null || getComparableValue() == null) return false;
            int result = getComparableValue().compareTo(otherValue);
            return result < 0;
        }
    }

    /**
     * 小于
     *
     */
    public static class LessComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue) {
            // Example: compare value 5 and row 3 give 5.compareTo(3) > 0, so true.
            if (otherValue == null || getComparableValue() == null) return false;
            int result = getComparableValue().compareTo(otherValue);
            return result > 0;

        }
    }

    /**
     * 大于等于
     *
     */
    public static class GreaterEqualComparator extends AbstractComparator {
        @Override
        public boolean excute(Object otherValue) {
            // Unlike Greater and Less, a null compare value matches null rows; row 5 against 5
            // gives 0, so true.
            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                int result = getComparableValue().compareTo(otherValue);
                return result <= 0;
            }

        }
    }

    /**
     * 小于等于
     *
     */
    public static class LessEqualComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {

            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                int result = getComparableValue().compareTo(otherValue);
                return result >= 0;
            }
        }

    }

    /**
     * 针对相对日期采取的特殊处理，相对日期本质是个时间段
     *
     */
    public static class RelativeDateRangeComparator extends AbstractComparator {
        /**
         * Matches the half-open range [start, end). Timestamp rows are compared with Timestamps
         * built from the range and other rows with its Calendar values. A compare value of any
         * other type fails every non-null row.
         */
        @Override
        public boolean excute(Object otherValue) {
            if (compareValue == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {

                if(compareValue instanceof RuntimeRelativeDateRange) {
                    RuntimeRelativeDateRange r = (RuntimeRelativeDateRange)compareValue;
                    boolean isTimeStamp = otherValue instanceof Timestamp;
                    GreaterEqualComparator startComparator = new GreaterEqualComparator();
                    startComparator.setCompareValue(isTimeStamp ? new Timestamp(r.getDateStart()):r.getCalendarStart());
                    LessComparator endComparator = new LessComparator();
                    endComparator.setCompareValue(isTimeStamp ? new Timestamp(r.getDateEnd()):r.getCalendarEndOpenInterval());
                    return startComparator.excute(otherValue) && endComparator.excute(otherValue);
                }

            }
            return false;
        }
    }

    public static class StartWithComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                // Compares toString forms. Example: compare value 12 and row 1234 give
                // "1234".startsWith("12"), so true.
                return otherValue.toString().startsWith(getComparableValue().toString());
            }
        }
    }

    public static class EndWithComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                return otherValue.toString().endsWith(getComparableValue().toString());
            }
        }
    }

    public static class IncludeComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            if (getComparableValue() == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                // Substring test on toString forms; an empty-string compare value matches every
                // non-null row.
                return otherValue.toString().contains(getComparableValue().toString());
            }

        }
    }

    /**
     * Inverted result, so a null row passes when the compare value is non-null.
     */
    public static class NotIncludeComparator extends IncludeComparator {

        @Override
        public boolean excute(Object otherValue) {
            return !super.excute(otherValue);
        }
    }

    public static class InComparator extends AbstractComparator {

        @Override
        public boolean excute(Object otherValue) {
            if (compareValue == null) {
                if (otherValue == null)
                    return true;
                else
                    return false;
            }
            if (otherValue == null) {
                return false;
            } else {
                // The compare value must be a Set, or the cast throws. The first element whose
                // compareTo returns 0 gives a match, and an empty set matches no non-null row.
                @SuppressWarnings("rawtypes")
                Set<?> arrays = (Set) compareValue;
                Iterator<?> iterator = arrays.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (((Comparable) next).compareTo(otherValue) == 0) {
                        return true;
                    }
                }

                return false;
            }
        }

    }

    public static class NotInComparator extends InComparator {

        @Override
        public boolean excute(Object otherValue) {
            return !super.excute(otherValue);
        }
    }

    /**
     * Returns whether the row value satisfies this comparator's condition against the stored
     * compare value.
     */
    public boolean excute(Object otherValue);

    /**
     * Stores the value that later rows are compared against.
     */
    public void setCompareValue(Object compareValue);

}
