/*
 * Combines two child runtime filters with an AND or OR operator into one node of a filter tree,
 * passing checks, runtime binding, source setting and property collection down to both children.
 * Evaluation treats an invalid child as absent: if both children are invalid the node passes every
 * row, and if only one is invalid the other one decides alone. The two collect methods split the
 * tree for push-down. A node with no unpushable child is pushed whole, while an AND node is broken
 * into its children so its pushable parts can still go down. init, or the three setters, must
 * supply non-null children before any other method runs, since every method calls into both
 * children.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.FilterItem.LogicOp;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogicalFilter implements IRuntimeFilter  {
	private IRuntimeFilter _left;
	private LogicOp _op;
	private IRuntimeFilter _right;
	
	/**
	 * Sets all three parts at once; nothing here checks for null, and later calls dereference both
	 * children.
	 */
	public final void init(IRuntimeFilter left, LogicOp op, IRuntimeFilter right) {
		_left = left;
		_op = op;
		_right = right;
	}
	
	public final IRuntimeFilter getLeft() {
		return _left;
	}
	
	public final <T extends IRuntimeFilter> void setLeft(T left) {
		_left = left;
	}
	
	public final IRuntimeFilter getRight() {
		return _right;
	}
	
	public final <T extends IRuntimeFilter> void setRight(T right) {
		_right = right;
	}
	
	public final LogicOp getOp() {
		return _op;
	}
	
	public final void setOp(LogicOp op) {
		_op = op;
	}

	@Override
	public final void check(Set<String> fields) {
		_left.check(fields);
		_right.check(fields);
		
	}

	@Override
	public final boolean isInvalid() {
		// The node counts as invalid only when both children are; with one valid child the node
		// still filters and behaves exactly like that child.
		return _left.isInvalid() && _right.isInvalid();
	}
	
	@Override
	public final void bindRuntimeInfo(QingContext qingContext, RuntimeEntity runtimeEntity, Map<String, RuntimeProperty> allProperties) {
		_left.bindRuntimeInfo(qingContext, runtimeEntity, allProperties);
		_right.bindRuntimeInfo(qingContext, runtimeEntity, allProperties);
	}

    @Override
    public void collectPushDownFilter(List<IRuntimeFilter> pushDownFilters) {
        // Under AND, each pushable child is added directly and an unpushable child is recursed
        // into, so (a AND (b AND x)) with only x unpushable yields [a, b]. For any other operator
        // with an unpushable side, nothing is added.
        if(isUnPushdownableFilter()) {
            if(_op==LogicOp.AND) {
                if(_left.isUnPushdownableFilter()) {
                    _left.collectPushDownFilter(pushDownFilters);
                } else {
                    pushDownFilters.add(_left);
                }
                if(_right.isUnPushdownableFilter()) {
                    _right.collectPushDownFilter(pushDownFilters);
                } else {
                    pushDownFilters.add(_right);
                }
            }
        } else {
            pushDownFilters.add(this);
        }
    }

    @Override
    public boolean isUnPushdownableFilter() {
        return _left.isUnPushdownableFilter() || _right.isUnPushdownableFilter();
    }

    @Override
    public void collectUnPushdownableFilter(List<IRuntimeFilter> filterCollected) {
        // Mirrors collectPushDownFilter: under AND only the unpushable children are descended
        // into, while a non-AND node with an unpushable side is collected whole.
        if(isUnPushdownableFilter()) {
            if(_op==LogicOp.AND) {
                if(_left.isUnPushdownableFilter()) {
                    _left.collectUnPushdownableFilter(filterCollected);
                }
                if(_right.isUnPushdownableFilter()) {
                    _right.collectUnPushdownableFilter(filterCollected);
                }
            } else {
                filterCollected.add(this);
            }
        }
    }

    @Override
	public boolean isCalculationalFilter() {
		return _left.isCalculationalFilter() || _right.isCalculationalFilter();
	}

	@Override
	public void collectProperties(List<RuntimeProperty> properties) {
		_left.collectProperties(properties);
		_right.collectProperties(properties);
	}

	@Override
	public final boolean innerExcuteFilterWtihRawValue(Map<String, Object> primaryRowData) {
		// If both children are invalid the row passes, and if one is invalid the other decides;
		// otherwise the operator combines the results with Java short-circuiting, so the right
		// child is not evaluated when the left already settles the result.
		if (isInvalid()) {
			return true;
		}
		
		if (this._left.isInvalid()) {
			return _right.innerExcuteFilterWtihRawValue(primaryRowData);
		}
		
		if (this._right.isInvalid()) {
			return _left.innerExcuteFilterWtihRawValue(primaryRowData);
		}
		
		if (LogicOp.AND == getOp()) {
			return _left.innerExcuteFilterWtihRawValue(primaryRowData) && _right.innerExcuteFilterWtihRawValue(primaryRowData);
		}
		
		return _left.innerExcuteFilterWtihRawValue(primaryRowData) || _right.innerExcuteFilterWtihRawValue(primaryRowData);
	}

	@Override
	public final boolean innerExcuteFilter(Map<String, Object> primaryRowData, Map<String, Object> outputRowData) {
		// Same decision order as the raw-value variant, with the output row passed through to both
		// children.
		if (isInvalid()) {
			return true;
		}
		
		if (this._left.isInvalid()) {
			return _right.innerExcuteFilter(primaryRowData, outputRowData);
		}
		
		if (this._right.isInvalid()) {
			return _left.innerExcuteFilter(primaryRowData, outputRowData);
		}
		
		if (LogicOp.AND == getOp()) {
			return _left.innerExcuteFilter(primaryRowData, outputRowData) && _right.innerExcuteFilter(primaryRowData, outputRowData);
		}
		
		return _left.innerExcuteFilter(primaryRowData, outputRowData) || _right.innerExcuteFilter(primaryRowData, outputRowData);
	}

	@Override
	public void setSource(AbstractSource source) {
		_left.setSource(source);
		_right.setSource(source);
	}

	@Override
	public String getUnpushdownFilterExpress() {
		// For child expressions A and B under OR this returns "(A OR B)". A lone valid child is
		// wrapped as "(A)", and null comes back when both children are invalid.
		if (isInvalid()) {
			return null;
		}

		if (this._left.isInvalid()) {
			return "(" + _right.getUnpushdownFilterExpress() + ")";
		}

		if (this._right.isInvalid()) {
			return "(" + _left.getUnpushdownFilterExpress() + ")";
		}

		if (LogicOp.AND == getOp()) {
			return "(" + _left.getUnpushdownFilterExpress() + " AND " + _right.getUnpushdownFilterExpress() + ")";
		}

		return "(" + _left.getUnpushdownFilterExpress() + " OR " + _right.getUnpushdownFilterExpress() + ")";
	}

}
