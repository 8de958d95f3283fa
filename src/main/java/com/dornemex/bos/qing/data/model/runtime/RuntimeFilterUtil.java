/*
 * Turns a flat list of filter items into a tree of compare and logical runtime filters, and
 * flattens such a tree back into items. Each item carries bracket counts and the operator that
 * joins it to the next item. parseFilter walks the items with a stack of parse nodes:
 * createPushNode folds each new operand into the operator on top, and each closing bracket reduces
 * the stack down to its left bracket. createLogicalFilterNode folds constant predictions, so a
 * branch known to be always true or false collapses into a shared constant node. Filters are
 * created by reflection from the classes the caller passes in.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RuntimeFilterUtil {
	/**
	 * Result of parseFilter for the whole expression. A null value makes both checks return false,
	 * meaning the outcome depends on the data. Only the enclosing class can set it.
	 */
	public static class Prediction{
		private Boolean _value;
		
		private void setValue(Boolean value) {
			_value = value;
		}	
		
		public boolean isAlwaysTrue() {
			return Boolean.TRUE.equals(_value);
		}
		
		public boolean isAlwaysFalse() {
			return Boolean.FALSE.equals(_value);
		}
	}
	
	/**
	 * Stack entry: either an operand holding a runtime filter and an optional prediction, or one
	 * of the shared marker instances. Markers are tested by identity (==), so brackets and
	 * operators must be these singletons. Or and And are the only logical nodes, and AlwaysTrue
	 * and AlwaysFalse carry a prediction but no filter.
	 */
	private static class ParsingNode{
		public static final ParsingNode LeftBracket = new ParsingNode(false, null);
		public static final ParsingNode Or = new ParsingNode(true, null);
		public static final ParsingNode And = new ParsingNode(true, null);
		public static final ParsingNode AlwaysTrue = new ParsingNode(false, Boolean.TRUE);
		public static final ParsingNode AlwaysFalse = new ParsingNode(false, Boolean.FALSE);
		
		private boolean _isLogical;
		private IRuntimeFilter _runtimeFilter;
		private Boolean _prediction;
		
		private ParsingNode(boolean isLogical, Boolean prediction){
			_isLogical = isLogical;
			_runtimeFilter = null;
			_prediction = prediction;
		}
		
		private ParsingNode(IRuntimeFilter runtimeFilter, Boolean prediction){
			_isLogical = false;
			_runtimeFilter = runtimeFilter;
			_prediction = prediction;
		}
		
		public Boolean predict() {
			return _prediction;
		}
		
		public IRuntimeFilter getRuntimeFilter() {
			return _runtimeFilter;
		}
		
		public boolean isLogical() {
			return _isLogical;
		}
	}
	
	/**
	 * Combines strictly left to right, with brackets as the only grouping. Example: A (op AND), B
	 * (one left bracket, op OR), C (one right bracket) gives stack A, And, bracket, B. C then
	 * merges with Or to give B OR C. The right bracket drops the bracket and merges with And,
	 * giving A AND (B OR C). Returns null for a null or empty list, and also when the whole
	 * expression is predicted constant.
	 */
	public static IRuntimeFilter parseFilter(
			List<FilterItem> filterItems, 
			Class<? extends CompareFilter> compareFilterClass, 
			Class<? extends LogicalFilter> logicalFilterClass,
			Prediction prediction/*可以为空，为空的情况下就不关系预测结果*/) {
		if (filterItems != null && !filterItems.isEmpty()) {
			Stack<ParsingNode> stack = new Stack<ParsingNode>();
			for(int k = 0; k < filterItems.size(); k++) {
				FilterItem item = filterItems.get(k);
				
				CompareFilter compareFilter = createCompareFilter(compareFilterClass);
				compareFilter.init(item);
				
				// The operator that joins item k is stored on item k-1, so the last item's op is
				// never read.
				if (k > 0) {
					FilterItem previousItem = filterItems.get(k - 1);
					stack.push(previousItem.getLogicOp() == FilterItem.LogicOp.OR ? ParsingNode.Or : ParsingNode.And);
				}
				// Brackets go on after the operator, so the new operand sits right above them and
				// createPushNode does not merge it across a bracket.
				int c = item.getLeftBracketCount();
				for(int i = 0; i < c; i++)
					stack.push(ParsingNode.LeftBracket);
				// The item's own prediction may already mark this comparison as constant;
				// createLogicalFilterNode folds that away later.
				ParsingNode right = new ParsingNode(compareFilter, item.predict());
				createPushNode(stack, right, logicalFilterClass);
			
				int c1 = item.getRightBracketCount();
				// For each closing bracket, pop the finished operand. If an operator lies below
				// it, combine with the operand under that; otherwise discard the bracket and fold
				// the operand into whatever precedes it.
				for(int i = 0; i < c1; i++) {
					ParsingNode last = stack.pop();
					// With more right brackets than left, the stack empties here and the operand
					// is simply pushed back, so surplus right brackets have no effect.
					ParsingNode last2nd =  stack.isEmpty() ? null : stack.pop(); 
					if (last2nd != null && last2nd != ParsingNode.LeftBracket) {
						if (!last2nd.isLogical()) {
							throw new RuntimeException("Impossible");
						}
						ParsingNode last3rd = stack.pop();
						ParsingNode node = createLogicalFilterNode(last3rd, last2nd, last, logicalFilterClass);
						stack.push(node);
					}else {	//创建一个新的node重压进队列
						createPushNode(stack, last, logicalFilterClass);
					}
				}
			}
			/*剩余节点从左到右依次合并*/
			if (stack.size() > 1) {
				// Unmatched left brackets are dropped here. Popping everything onto stack2
				// reverses the order, so the leftmost node ends up on top and merging runs left to
				// right.
				Stack<ParsingNode> stack2 = new Stack<>();
				while(!stack.isEmpty()) {
					ParsingNode node = stack.pop();
					if (node != ParsingNode.LeftBracket){
						stack2.push(node);
					}
				}
				while(stack2.size() > 1) {
					ParsingNode leftNode = stack2.pop();
					ParsingNode logicNode  = stack2.isEmpty() ? null : stack2.pop(); 
					ParsingNode rightNode = stack2.isEmpty() ? null : stack2.pop();
					if (rightNode != null) {
						ParsingNode node = createLogicalFilterNode(leftNode, logicNode, rightNode, logicalFilterClass);
						stack2.push(node);
					}else {
						stack.push(leftNode);
					}
				}
				stack.push(stack2.pop());
			}
			ParsingNode lastOnlyOne = stack.pop();
			// Set from the root node, so it stays null unless the entire expression folded to a
			// constant.
			if (prediction != null) {
				prediction.setValue(lastOnlyOne.predict());
			}
			// Null when the root is AlwaysTrue or AlwaysFalse, because constant nodes carry no
			// filter.
			return lastOnlyOne.getRuntimeFilter();
		}
		return null;
	}
	
	/*注意：不考虑predict的运算符 */
	public static void extractFilterItems(
			IRuntimeFilter runtimeFilter, 
			List<FilterItem> list) {
		// Works by a recursive in-order walk that appends to the list. Each logical node wraps its
		// left and right runs in one extra bracket pair and stores its operator on the last left
		// item, as parseFilter expects. Example: A AND B yields A with one left bracket and op
		// AND, and B with one right bracket. A null filter falls through to the exception.
		if (runtimeFilter instanceof CompareFilter) {
			FilterItem filterItem = new FilterItem();
			CompareFilter compareFilter = (CompareFilter) runtimeFilter;
			filterItem.setLeftBracketCount(0);
			filterItem.setProperty(compareFilter.getFieldName());
			FilterItem.CompareOp compareOp = compareFilter.getCompareOp();
			filterItem.setCompareOp(compareOp);
			if (compareOp == FilterItem.CompareOp.RELATIVE_DATE_RANGE) {
				// The compared value must be a RelativeDateRange for this operator and a String
				// for every other one; any other type fails the cast.
				filterItem.setRelativeDateRange((RelativeDateRange)compareFilter.getComparedValue());
			} else {
				filterItem.setValue((String)compareFilter.getComparedValue());
			}
			filterItem.setRightBracketCount(0);
			filterItem.setValueMode(compareFilter.getValueMode());
			list.add(filterItem);
		} else if (runtimeFilter instanceof LogicalFilter) {
			List<FilterItem> leftList = new ArrayList<FilterItem>(10);
			extractFilterItems(((LogicalFilter)runtimeFilter).getLeft(), leftList);
			List<FilterItem> rightList = new ArrayList<FilterItem>(10);
			extractFilterItems(((LogicalFilter)runtimeFilter).getRight(), rightList);
			// Each subtree appends at least one item or throws, so get(0) and the last-element
			// lookups always have an element.
			FilterItem firstLeft = leftList.get(0);
			firstLeft.setLeftBracketCount(firstLeft.getLeftBracketCount() + 1);
			
			FilterItem lastLeft = leftList.get(leftList.size() - 1);
			lastLeft.setLogicOp(((LogicalFilter)runtimeFilter).getOp());
			
			FilterItem lastRight = rightList.get(rightList.size() - 1);
			lastRight.setRightBracketCount(lastRight.getRightBracketCount() + 1);
			
			list.addAll(leftList);
			list.addAll(rightList);
		} else {
			throw new RuntimeException("Unrecognized implementing class");
		}
	}

	/**
	 * Pushes the operand if the stack is empty or a bracket is on top. Otherwise it immediately
	 * combines with the operator and the left operand, so AND has no precedence over OR: A OR B
	 * AND C parses as (A OR B) AND C. An operand directly on top means two operands with no
	 * operator between them, which is rejected.
	 */
	public static void createPushNode(Stack<ParsingNode> stack, ParsingNode right, Class<? extends LogicalFilter> logicalFilterClass) {
		if (stack.isEmpty() || stack.peek() == ParsingNode.LeftBracket) {
			stack.push(right);
		}else if (stack.peek().isLogical()){
			ParsingNode op = stack.pop();
			ParsingNode left = stack.pop(); 
			ParsingNode node = createLogicalFilterNode(left, op, right, logicalFilterClass);
			stack.push(node);
		}else {
			throw new RuntimeException("Impossible");
		}
	}

	/**
	 * Short-circuits on predictions. AlwaysFalse OR X returns X unchanged, and X AND AlwaysFalse
	 * returns AlwaysFalse.
	 */
	private static ParsingNode createLogicalFilterNode(ParsingNode leftNode, ParsingNode logicNode, ParsingNode rightNode, Class<? extends LogicalFilter> logicalFilterClass){
		Boolean leftPrediction = leftNode.predict();
		Boolean rightPrediction = rightNode.predict();
				
		if (logicNode == ParsingNode.Or) {
			if (Boolean.TRUE.equals(leftPrediction) || Boolean.TRUE.equals(rightPrediction)) {
				return ParsingNode.AlwaysTrue;
			} else if (Boolean.FALSE.equals(leftPrediction) && Boolean.FALSE.equals(rightPrediction)) {
				return ParsingNode.AlwaysFalse;
			} else if (Boolean.FALSE.equals(leftPrediction)) {
				return rightNode;
			} else if (Boolean.FALSE.equals(rightPrediction)) {
				return leftNode;
			}
		}else if (logicNode == ParsingNode.And) {
			if (Boolean.TRUE.equals(leftPrediction) && Boolean.TRUE.equals(rightPrediction)	) {
				return ParsingNode.AlwaysTrue;
			} else if (Boolean.FALSE.equals(leftPrediction) || Boolean.FALSE.equals(rightPrediction)) {
				return ParsingNode.AlwaysFalse;
			} else if (Boolean.TRUE.equals(leftPrediction)) {
				return rightNode;
			} else if (Boolean.TRUE.equals(rightPrediction)) {
				return leftNode;
			}
		}	
		
		// Reached only when neither prediction decided the result, which for Or and And means both
		// are null, so both sides should hold filters.
		IRuntimeFilter left = leftNode.getRuntimeFilter();
		IRuntimeFilter right = rightNode.getRuntimeFilter();
		if (left == null || right == null) {
			throw new RuntimeException("Impossible");
		}
		
		FilterItem.LogicOp op = (logicNode == ParsingNode.Or) ? FilterItem.LogicOp.OR : FilterItem.LogicOp.AND;
		
		LogicalFilter logicalFilter = createLogicalFilter(logicalFilterClass);
		logicalFilter.init(left, op, right);
		// A null prediction marks the combination as depending on the data.
		return new ParsingNode(logicalFilter, null);
	}
	
	// 工厂方法
	public static CompareFilter createCompareFilter(Class<? extends CompareFilter> compareFilterClass) {
		try{
			// Needs an accessible no-argument constructor; any failure is rethrown as an unchecked
			// RuntimeException.
			return compareFilterClass.newInstance();
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	// 工厂方法
	public static LogicalFilter createLogicalFilter(Class<? extends LogicalFilter> logicalFilterClass) {
		try{
			return logicalFilterClass.newInstance();
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
}
