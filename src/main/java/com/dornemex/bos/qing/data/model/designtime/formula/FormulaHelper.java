/*
 * Prepares calculated properties' formulas for use. fixExpr parses each formula with a shared
 * function provider, and during parsing a confirmer resolves each referenced name against a
 * name-to-property map and gives it a type. A second pass walks each valid parsed formula to
 * detect cyclic or broken references, then records the full set of names it depends on. Parse and
 * check failures go to a handler whose return value decides whether to stop. The default handler
 * marks the property invalid, logs at debug level and carries on.
 */
package com.dornemex.bos.qing.data.model.designtime.formula;

import com.dornemex.bos.qing.common.grammar.FunctionProvider;
import com.dornemex.bos.qing.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.bos.qing.common.grammar.Parser;
import com.dornemex.bos.qing.common.grammar.exception.ParserException;
import com.dornemex.bos.qing.common.grammar.expr.AbstractOpExpr;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.grammar.expr.RefExpr;
import com.dornemex.bos.qing.common.grammar.expr.VariantExpr;
import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 公式相关的helper类
 * 
 */
public class FormulaHelper {

	/**
	 * Built once when the class loads, with the registered functions, and shared by every parse.
	 */
	private static final FunctionProvider functionProvider;

	static {
		functionProvider = new FunctionProvider();
		FunctionRegister.regist(functionProvider);
	}

	/**
	 * Returning true from either method makes fixExpr return at once, so the remaining properties
	 * are left unprocessed.
	 */
	public static interface IFormulaParsingExceptionHandler {
		/**
		 * @return 是否终止后续的公式处理
		 */
		boolean forParsing(Property property, ParserException ex);

		boolean forChecking(Property property, AbstractFormulaException ex);
	}

	@SuppressWarnings("serial")
	public static abstract class AbstractFormulaException extends Exception {

		protected String _propertyName;

		protected int _position;

		protected AbstractFormulaException(String message) {
			super(message);
		}

		public final String getPropertyName() {
			return _propertyName;
		}

		public final int getPosition() {
			return _position;
		}

		public static class RefNotFoundException extends AbstractFormulaException {

			public RefNotFoundException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] not found.");
				_propertyName = referencedPropertyName;
				_position = position;
			}

			public RefNotFoundException(String referencedPropertyName, int position, Throwable cause) {
				super("[" + referencedPropertyName + "] not found.");
				initCause(cause);
				_propertyName = referencedPropertyName;
				_position = position;
			}

		}

		public static class InvalidRefException extends AbstractFormulaException {

			public InvalidRefException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] is invalid.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
		}

		public static class CycleRefException extends AbstractFormulaException {

			public CycleRefException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] is cycled.");
				_propertyName = referencedPropertyName;
				_position = position;
			}

			public CycleRefException(String referencedPropertyName, int position, Throwable cause) {
				super("[" + referencedPropertyName + "] is cycled.");
				initCause(cause);
				_propertyName = referencedPropertyName;
				_position = position;
			}

		}

	}

	private static class ContextRelativedExprConfirmer implements IContextRelativedExprConfirmer {

		private Map<String, Property> _propertiesMap;

		public ContextRelativedExprConfirmer(Map<String, Property> propertiesMap) {
			_propertiesMap = propertiesMap;
		}

		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			// Runs during parsing for each reference. An unknown name and a property already
			// marked invalid each raise a ParserException at the reference's position.
			Property property = _propertiesMap.get(expr.getName());
			if (property == null) {
				throw new ParserException(11, expr.getCharIndexAtFormula());
			}
			if (property.isFormulaInvalid()) {
				throw new ParserException(12, expr.getCharIndexAtFormula());
			}
			// Typing the reference from the target property's output type lets the parser work out
			// the formula's return type, which confirmDesigningDataType then reads.
			expr.setReturnDataType(confirmExprDataType(property));
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			// Variant expressions are rejected in every formula handled here.
			throw new ParserException(17, expr.getCharIndexAtFormula());
		}

	}

	/**
	 * 处理所有属性列表
	 * 
	 * @param properties
	 */
	public static void handleAll(List<Property> properties) {
		// When two properties share a name, the later one in the list wins in the map.
		Map<String, Property> propertiesMap = list2Map(properties);
		fixExpr(properties, propertiesMap, new FormulaParsingExceptionHandlerImpl());
	}

	/**
	 * 处理所有
	 * 
	 * @param properties
	 * @param propertiesMap
	 */
	public static void handleAll(List<Property> properties, Map<String, Property> propertiesMap) {
		// The map may hold more properties than the list, so formulas can refer to properties that
		// are not parsed in this call.
		fixExpr(properties, propertiesMap, new FormulaParsingExceptionHandlerImpl());
	}

	/**
	 * 检查指定计算列的公式
	 * 
	 * @param properties
	 * @param exHandler
	 */
	public static void checkEditingFormula(List<Property> properties, IFormulaParsingExceptionHandler exHandler) {
		Map<String, Property> propertiesMap = list2Map(properties);
		fixExpr(properties, propertiesMap, exHandler);
	}

	private static IExpr parse(String formula, IContextRelativedExprConfirmer refConfirmer) throws ParserException {
		Parser parser = new Parser();
		parser.setFunctionProvider(functionProvider);
		parser.setContextRelativedExprConfirmer(refConfirmer);
		return parser.parse(formula);
	}

	private static void fixExpr(List<Property> properties, Map<String, Property> propertiesMap,
			IFormulaParsingExceptionHandler exHandler) {
		IContextRelativedExprConfirmer refConfirmer = new ContextRelativedExprConfirmer(propertiesMap);
		for (Property property : properties) {
			if (!property.isCalculation()) {
				continue;
			}
			// A formula that is blank after trimming is skipped and left unparsed.
			String formula = property.getFormula().trim();
			if (formula.isEmpty()) {
				continue;
			}
			IExpr expr;
			try {
				expr = parse(formula, refConfirmer);
			} catch (ParserException ex) {
				if (exHandler.forParsing(property, ex)) {
					return;
				}
				// 解析异常，直接无视当前属性，解析公式下一个属性
				continue;
			}
			property.setParsedFormula(expr);
			// The property's designing data type is taken from the parsed expression's return
			// type.
			property.setDataType(confirmDesigningDataType(expr));
		}

		for (Property property : properties) {
			if (!property.isValidCalculation()) {
				continue;
			}
			IExpr expr = property.getParsedFormula();
			List<String> refQueue = new ArrayList<String>();
			// The path starts with the property's own name, so any reference leading back to it
			// counts as a cycle.
			refQueue.add(property.getName());
			try {
				// 校验循环引用
				checkCycleReference(expr, propertiesMap, refQueue);
			} catch (AbstractFormulaException ex) {
				if (exHandler.forChecking(property, ex)) {
					return;
				}
			}
			// Checked again because the handler may have marked the property invalid while the
			// cycle check was running.
			if (!property.isValidCalculation()) {
				continue;
			}
			// 收集属性的依赖
			Set<String> dependences = new HashSet<String>();
			// Dependencies are collected only after the cycle check passes, because
			// collectDependence recurses with no cycle guard.
			collectDependence(expr, propertiesMap, dependences);
			property.setDependences(dependences);
		}
	}

	/**
	 * 检查是否存在循环引用，同时还会检查引用的属性是否存在或是否公式解析异常
	 * 
	 * @param root
	 * @param propertiesMap
	 * @param refQueue
	 */
	private static void checkCycleReference(IExpr root, Map<String, Property> propertiesMap,
			List<String> refQueue) throws AbstractFormulaException.CycleRefException,
			AbstractFormulaException.RefNotFoundException, AbstractFormulaException.InvalidRefException {
		// Walks the expression tree breadth-first, using the list as a queue. refQueue holds the
		// chain of property names on the current reference path.
		List<IExpr> queue = new ArrayList<IExpr>();
		queue.add(root);
		while (!queue.isEmpty()) {
			IExpr node = queue.remove(0);
			if (node instanceof RefExpr) {
				String propertyName = ((RefExpr) node).getName();
				// Example: A = B + 1 and B = A * 2. Checking A starts with path [A] and meets B,
				// then recurses into B's formula with path [A, B] and meets A, which throws a
				// cycle error. The outer level marks B invalid and rethrows for B, and the default
				// handler then marks A invalid.
				if (refQueue.contains(propertyName)) {
					throw new AbstractFormulaException.CycleRefException(propertyName, node.getCharIndexAtFormula());
				}
				Property property = propertiesMap.get(propertyName);
				if (property == null) {
					throw new AbstractFormulaException.RefNotFoundException(propertyName,
							node.getCharIndexAtFormula());
				}
				if (property.isFormulaInvalid()) {
					// 引用非法公式属性，也视为非法属性
					throw new AbstractFormulaException.InvalidRefException(propertyName,
							node.getCharIndexAtFormula());
				}
				IExpr expr = property.getParsedFormula();
				if (expr != null) {
					// The name is pushed before recursing and popped afterwards, so a repeated
					// sibling reference such as B + B is not mistaken for a cycle.
					refQueue.add(propertyName);
					try {
						checkCycleReference(property.getParsedFormula(), propertiesMap, refQueue);
					} catch (AbstractFormulaException.CycleRefException ex) {
						property.setFormulaInvalid(true);
						throw new AbstractFormulaException.CycleRefException(propertyName,
								node.getCharIndexAtFormula(), ex);
					} catch (AbstractFormulaException.RefNotFoundException ex) {
						property.setFormulaInvalid(true);
						throw new AbstractFormulaException.RefNotFoundException(propertyName,
								node.getCharIndexAtFormula(), ex);
					}
					refQueue.remove(refQueue.size() - 1);
				}
				continue;
			}
			if (node instanceof AbstractOpExpr) {
				IExpr[] subs = ((AbstractOpExpr) node).getSubExprs();
				for (IExpr sub : subs) {
					queue.add(sub);
				}
			}
		}
	}

	/**
	 * 收集依赖列，引用的计算属性连同其依赖一起收集【这里必须确保依赖的属性不存在循环引用】
	 * 
	 * @param root
	 * @param propertiesMap
	 * @param collector
	 */
	private static void collectDependence(IExpr root, Map<String, Property> propertiesMap, Set<String> collector) {
		List<IExpr> queue = new ArrayList<IExpr>();
		queue.add(root);
		while (!queue.isEmpty()) {
			IExpr node = queue.remove(0);
			if (node instanceof RefExpr) {
				String fieldName = ((RefExpr) node).getName();
				Property property = propertiesMap.get(fieldName);
				if (property == null) {
					// 因为所有属性都有验证过，故此处不可能发生此情况。如果出现说明存在BUG
					throw new RuntimeException("Impossible here");
				}
				// A calculated reference adds its own name plus its dependencies, and those are
				// computed and cached on that property when not yet set. Example: C = A + B with B
				// = D * 2 gives C the set {A, B, D}.
				if (property.isCalculation()) {
					Set<String> dependence = property.getDependences();
					if (dependence == null) {
						// 属性没有被收集依赖，所以这里再收集
						dependence = new HashSet<String>();
						collectDependence(property.getParsedFormula(), propertiesMap, dependence);
						property.setDependences(dependence);
					}
					// 在收集计算属性的依赖时，也要把计算列本身也收集到依赖列中（因为可能会用到计算列的值）
					collector.add(fieldName);
					collector.addAll(dependence);
				} else {
					// A plain property contributes only its own name.
					collector.add(fieldName);
				}
				continue;
			}
			if (node instanceof AbstractOpExpr) {
				IExpr[] subs = ((AbstractOpExpr) node).getSubExprs();
				for (IExpr sub : subs) {
					queue.add(sub);
				}
			}
		}
	}

	/**
	 * 属性列表转成map
	 * 
	 * @param properties
	 * @return 属性名到属性的映射
	 */
	public static Map<String, Property> list2Map(List<Property> properties) {
		// The map is pre-sized to the list size. If names repeat, the last property with each name
		// is kept.
		Map<String, Property> map = new HashMap<String, Property>(properties.size());
		for (Property property : properties) {
			map.put(property.getName(), property);
		}
		return map;
	}

	private static DesigningDataType confirmDesigningDataType(IExpr expr) {
		// Converts the expression's return type into a designing type, and any type not listed
		// becomes STRING.
		switch (expr.getReturnDataType()) {
		case IExpr.NUMBER:
			return DesigningDataType.NUMBER;
		case IExpr.DATETIME:
		case 5:
			return DesigningDataType.DATETIME;
		case IExpr.DATE:
			return DesigningDataType.DATE;
		case IExpr.BOOLEAN:
			return DesigningDataType.BOOLEAN;
		default:
			return DesigningDataType.STRING;
		}
	}

	private static int confirmExprDataType(Property property) {
		// A property with no output type gives an UNKNOWN reference type.
		if (property.getOutputDataType() == null) {
			return IExpr.UNKNOWN;
		}
		// NUMBER and INT both map to NUMBER, and any other output type maps to STRING.
		switch (property.getOutputDataType()) {
		case NUMBER:
		case INT:
			return IExpr.NUMBER;
		case DATE:
			return IExpr.DATE;
		case DATETIME:
			return IExpr.DATETIME;
		case BOOLEAN:
			return IExpr.BOOLEAN;
		default:
			return IExpr.STRING;
		}
	}

	private static class FormulaParsingExceptionHandlerImpl implements IFormulaParsingExceptionHandler {

		@Override
		public boolean forParsing(Property property, ParserException ex) {
			// Marks the property invalid and returns false, so parsing goes on with the next
			// property.
			property.setFormulaInvalid(true);
			if (LogUtil.isDebugEnabled()) {
				LogUtil.debug("Parser formula error: " + property.getFormula(), ex);
			}
			return false;
		}

		@Override
		public boolean forChecking(Property property, AbstractFormulaException ex) {
			property.setFormulaInvalid(true);
			if (LogUtil.isDebugEnabled()) {
				// Logs the encoded parsed formula. That formula is always set here, because the
				// check pass only runs on properties that parsed.
				LogUtil.debug("Check formula error: " + property.getParsedFormula().encode(), ex);
			}
			return false;
		}

	}

}
