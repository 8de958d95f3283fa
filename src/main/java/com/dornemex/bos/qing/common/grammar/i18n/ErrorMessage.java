/*
 * Turns a ParserException's error code into a prompt for the user. Each known code has a message
 * key and a default text; any other code gets the general formula-error prompt. The lookup goes
 * through Messages.getMLS for the QING_DATA project, and the shown Messages returns the default
 * text passed in.
 */
package com.dornemex.bos.qing.common.grammar.i18n;

import com.dornemex.bos.qing.common.grammar.exception.ParserException;
import com.dornemex.bos.qing.common.i18n.II18nContext;
import com.dornemex.bos.qing.common.i18n.Messages;

/**
 * The prompt shown for a formula parse error, by its code.
 */
public class ErrorMessage {

	public static String encodeParserException(ParserException ex, II18nContext ctx) {
		// Only the error code picks the prompt; the exception's character index is not part of the
		// text.
		switch (ex.getErrorCode()) {
		case 1:
			return text(ctx, "formulaIllegalChar", "非法字符");
		case 2:
			return text(ctx, "formulaUnexpectedEnd", "公式不完整");
		case 3:
			return text(ctx, "formulaUnexpectedToken", "语法错误");
		case 4:
			return text(ctx, "formulaUnclosedString", "字符串缺少结束引号");
		case 5:
			return text(ctx, "formulaBadField", "字段引用不正确");
		case 6:
			return text(ctx, "formulaMissingBracket", "缺少右括号");
		case 7:
			return text(ctx, "formulaUnknownFunction", "函数不存在");
		case 8:
			return text(ctx, "formulaArgumentCount", "函数参数个数不正确");
		case 9:
			return text(ctx, "formulaTypeMismatch", "数据类型不匹配");
		case 10:
			return text(ctx, "formulaEmpty", "公式为空");
		case 11:
			return text(ctx, "formulaFieldNotExists", "字段不存在");
		case 12:
			return text(ctx, "formulaFieldIncorrect", "字段不正确");
		case 17:
			return text(ctx, "formulaVariantNotSupported", "不支持变量");
		// Codes not listed here, such as 13 to 16, fall back to the general prompt.
		default:
			return text(ctx, "formulaError", "公式错误");
		}
	}

	private static String text(II18nContext ctx, String key, String defaultText) {
		return Messages.getMLS(ctx, key, defaultText, Messages.ProjectName.QING_DATA);
	}

}
