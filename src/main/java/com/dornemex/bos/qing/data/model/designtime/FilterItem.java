/*
 * Holds one condition of a flat filter list and converts it to and from a FilterItem XML node.
 * Lists of conditions are joined by appendFilterItem, which brackets each side and sets the
 * joining operator on the left side's last item, editing both input lists in place. toXml writes
 * the optional attributes only when they are set, and fromXml reads their absence back as null or
 * zero, so a round trip keeps every field. Bad enum or number text becomes a ModelParseException.
 * toString gives a flat text of every field, including prediction.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One flat condition of an entity filter. The logicOp stored on an item joins it to the next
 * item (null reads as AND); the bracket counts open before and close after the item.
 */
public class FilterItem {

	public static enum CompareOp {
		EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, INCLUDE, NOT_INCLUDE, START_WITH, END_WITH,
		NULL, NOT_NULL, IN, NOT_IN, RELATIVE_DATE_RANGE, VARIABALE_MATCH, CUSTOM_VARIABALE_MATCH
	}

	public static enum LogicOp {
		AND, OR
	}

	private String property;// design-time property name
	private CompareOp compareOp;
	private String value;
	private ValueMode valueMode;
	private CompareType compareType;
	private LogicOp logicOp;
	/**
	 * These are counts, not flags: 2 means two brackets, and appendFilterItem adds one each time a
	 * list is wrapped.
	 */
	private int leftBracketCount;
	private int rightBracketCount;
	private RelativeDateRange relativeDateRange;
	/**
	 * Result fixed in advance (TRUE/FALSE folds the expression); null means evaluate.
	 */
	private Boolean prediction;

	public FilterItem() {
	}

	public String getProprety() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public CompareOp getCompareOp() {
		return compareOp;
	}

	public void setCompareOp(CompareOp compareOp) {
		this.compareOp = compareOp;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ValueMode getValueMode() {
		return valueMode;
	}

	public void setValueMode(ValueMode valueMode) {
		this.valueMode = valueMode;
	}

	public CompareType getCompareType() {
		return compareType;
	}

	public void setCompareType(CompareType compareType) {
		this.compareType = compareType;
	}

	public LogicOp getLogicOp() {
		return logicOp;
	}

	public void setLogicOp(LogicOp logicOp) {
		this.logicOp = logicOp;
	}

	public int getLeftBracketCount() {
		return leftBracketCount;
	}

	public void setLeftBracketCount(int leftBracketCount) {
		this.leftBracketCount = leftBracketCount;
	}

	public int getRightBracketCount() {
		return rightBracketCount;
	}

	public void setRightBracketCount(int rightBracketCount) {
		this.rightBracketCount = rightBracketCount;
	}

	public RelativeDateRange getRelativeDateRange() {
		return relativeDateRange;
	}

	public void setRelativeDateRange(RelativeDateRange relativeDateRange) {
		this.relativeDateRange = relativeDateRange;
	}

	public Boolean getPrediction() {
		return prediction;
	}

	public void setPrediction(Boolean prediction) {
		this.prediction = prediction;
	}

	/**
	 * Returns the stored prediction unchanged, so it always agrees with getPrediction.
	 */
	public Boolean predict() {
		return prediction;
	}

	/**
	 * Copies the condition; the prediction is not carried over.
	 */
	public FilterItem createCopy() {
		// The RelativeDateRange object is shared by reference, not duplicated, so a change made to
		// it through one item shows in the other.
		FilterItem item = new FilterItem();
		item.property = property;
		item.compareOp = compareOp;
		item.value = value;
		item.valueMode = valueMode;
		item.compareType = compareType;
		item.logicOp = logicOp;
		item.leftBracketCount = leftBracketCount;
		item.rightBracketCount = rightBracketCount;
		item.relativeDateRange = relativeDateRange;
		return item;
	}

	/**
	 * Returns (a) op (b): each non-empty side is bracketed and the last item of a joins b with op.
	 * An empty or null side gives the other side.
	 */
	public static List<FilterItem> appendFilterItem(List<FilterItem> a, List<FilterItem> b, LogicOp op) {
		// An empty left side returns b itself, or a new list when b is null, with no brackets
		// added, so the caller may get back its own list.
		if (a == null || a.isEmpty()) {
			return b == null ? new ArrayList<FilterItem>() : b;
		}
		if (b == null || b.isEmpty()) {
			return a;
		}
		// Both inputs are edited in place. With a = [x], b = [y, z] and OR, x gets one left
		// bracket, one right bracket and logic OR; y gets one more left bracket and z one more
		// right bracket. The result reads (x) OR (y ... z).
		bracket(a);
		bracket(b);
		// The left side's last item had no next item to join, so overwriting its operator is what
		// links the two groups.
		a.get(a.size() - 1).setLogicOp(op);
		List<FilterItem> result = new ArrayList<FilterItem>(a.size() + b.size());
		result.addAll(a);
		result.addAll(b);
		return result;
	}

	/**
	 * Adds one opening bracket before the first item and one closing bracket after the last; for a
	 * single item, both land on that item.
	 */
	private static void bracket(List<FilterItem> items) {
		FilterItem first = items.get(0);
		first.leftBracketCount++;
		FilterItem last = items.get(items.size() - 1);
		last.rightBracketCount++;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("FilterItem");
		node.setAttribute("property", property);
		node.setAttribute("compareOp", compareOp.name());
		if (value != null) {
			node.setAttribute("value", value);
		}
		if (valueMode != null) {
			node.setAttribute("valueMode", valueMode.name());
		}
		if (compareType != null) {
			node.setAttribute("compareType", compareType.name());
		}
		if (logicOp != null) {
			node.setAttribute("logicOp", logicOp.name());
		}
		XmlUtil.writeAttrIntWhenExist(node, "leftBracketCount", leftBracketCount);
		XmlUtil.writeAttrIntWhenExist(node, "rightBracketCount", rightBracketCount);
		if (relativeDateRange != null) {
			node.setAttribute("relativeDateRange", JsonUtil.encodeToString(relativeDateRange));
		}
		// Written so that a copy made through XML keeps a prediction set by the fix processes.
		if (prediction != null) {
			node.setAttribute("prediction", prediction.toString());
		}
		return node;
	}

	public void fromXml(IXmlElement node) throws ModelParseException {
		property = node.getAttribute("property");
		String op = node.getAttribute("compareOp");
		if (property == null || op == null) {
			throw new ModelParseException("FilterItem's property and compareOp must be not null.");
		}
		// NumberFormatException is a subclass of IllegalArgumentException, so a bad bracket count
		// such as "2x" is reported as a ModelParseException, just like an unknown enum name.
		try {
			compareOp = CompareOp.valueOf(op);
			value = node.getAttribute("value");
			String attr = node.getAttribute("valueMode");
			valueMode = attr == null ? null : ValueMode.valueOf(attr);
			attr = node.getAttribute("compareType");
			compareType = attr == null ? null : CompareType.valueOf(attr);
			attr = node.getAttribute("logicOp");
			logicOp = attr == null ? null : LogicOp.valueOf(attr);
			attr = node.getAttribute("leftBracketCount");
			// A missing count reads as 0, which is an item with no brackets.
			leftBracketCount = attr == null ? 0 : Integer.parseInt(attr);
			attr = node.getAttribute("rightBracketCount");
			rightBracketCount = attr == null ? 0 : Integer.parseInt(attr);
		} catch (IllegalArgumentException e) {
			throw new ModelParseException("Invalid FilterItem.", e);
		}
		String range = node.getAttribute("relativeDateRange");
		relativeDateRange = range == null ? null : (RelativeDateRange) JsonUtil.decodeFromString(range, RelativeDateRange.class);
		String pred = node.getAttribute("prediction");
		// Boolean.valueOf reads only "true", in any letter case, as TRUE; any other text, such as
		// "yes", becomes FALSE rather than null.
		prediction = pred == null ? null : Boolean.valueOf(pred);
	}

	/**
	 * The item's content; the Excel row-count cache hashes it to tell whether the filters changed.
	 */
	@Override
	public String toString() {
		// relativeDateRange is printed as its JSON text, the same form that toXml writes.
		return "FilterItem[property=" + property + ", compareOp=" + compareOp + ", value=" + value
				+ ", valueMode=" + valueMode + ", compareType=" + compareType + ", logicOp=" + logicOp
				+ ", leftBracketCount=" + leftBracketCount + ", rightBracketCount=" + rightBracketCount
				+ ", relativeDateRange=" + (relativeDateRange == null ? null : JsonUtil.encodeToString(relativeDateRange))
				+ ", prediction=" + prediction + "]";
	}
}
