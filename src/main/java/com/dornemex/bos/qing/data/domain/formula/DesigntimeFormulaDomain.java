/*
 * Checks formulas of calculated properties at design time by handing property lists to
 * FormulaHelper and turning the outcome into response objects. checkFormula puts the edited
 * formula at the front of the caller's list, replacing any property of the same name. It passes a
 * handler that keeps an error response only for that edited property and flags other calculated
 * properties as invalid. checkAllFormula lets FormulaHelper process the whole list, then reports
 * validity and data type for each calculated property name. The i18n context is created lazily
 * when none was set, and the handler uses it to localize error prompts.
 */
package com.dornemex.bos.qing.data.domain.formula;

import com.dornemex.bos.qing.common.grammar.exception.ParserException;
import com.dornemex.bos.qing.common.grammar.i18n.ErrorMessage;
import com.dornemex.bos.qing.common.i18n.DefaultI18nContext;
import com.dornemex.bos.qing.common.i18n.II18nContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesigntimeFormulaDomain {

    /**
     * Locale context for error prompts; it stays null until it is set or first read through
     * getI18nContext.
     */
    private II18nContext _i18nContext;

    public void setI18nContext(II18nContext i18nCtx) {
        _i18nContext = i18nCtx;
    }

    /**
     * Falls back to a DefaultI18nContext on first use and keeps it, so later calls reuse that
     * instance unless setI18nContext replaces it.
     */
    private II18nContext getI18nContext() {
        if (_i18nContext == null) {
            _i18nContext = new DefaultI18nContext();
        }
        return _i18nContext;
    }

    /**
     * Returns a success response with the data type the new property holds after checking, or else
     * the error response the handler recorded. The request's own property list is changed in
     * place.
     */
    public CheckingResponse checkFormula(CheckingRequest checkingRequest) {
        String propertyName = checkingRequest.getPropertyName();
        String formula = checkingRequest.getFormula();
        List<Property> properties = checkingRequest.getProperties();
        Property property = new Property();
        property.setName(propertyName);
        property.setAssociateName(propertyName);
        property.setFormula(formula);

        //用当前这个字段代替同名的已有字段
        for (int i = properties.size() - 1; i >= 0; i--) {
            // Walks backward so that removing an entry does not shift indices still to be visited;
            // every existing property needs a non-null name, or equals would throw.
            Property exist = properties.get(i);
            if (exist.getName().equals(propertyName)) {
                properties.remove(i);
            }
        }
        // The edited property goes first, and the handler later recognizes it by identity, not by
        // name.
        properties.add(0, property);

        FormulaParsingExceptionHandler exHandler = new FormulaParsingExceptionHandler(
                properties, property, getI18nContext());
        FormulaHelper.checkEditingFormula(properties, exHandler);

        // Null means the handler never received an error for the edited property.
        CheckingResponse exInfo = exHandler.getExceptionInfo();
        if (exInfo == null) {
            return new CheckingResponse(property.getDataType());
        }
        return exInfo;
    }

    /**
     * Only properties marked as calculations appear in the result, read after
     * FormulaHelper.handleAll has processed the list. If two calculated properties share a name,
     * only the later one stays in the map.
     */
    public CheckingAllResponse checkAllFormula(CheckingRequest checkingRequest) {
        CheckingAllResponse result = new CheckingAllResponse();

        List<Property> properties = checkingRequest.getProperties();
        FormulaHelper.handleAll(properties);

        for (int i = 0; i < properties.size(); i++) {
            Property property = properties.get(i);
            if (!property.isCalculation()) {
                continue;
            }
            String key = property.getName();
            boolean isValid = property.isValidCalculation();
            DesigningDataType dataType = property.getDataType();
            result.add(key, new CheckingAllResponse.Each(isValid, dataType));
        }

        return result;
    }

    /**
     * Receives parse and reference errors from FormulaHelper. For the edited property it stores a
     * response, and a later error replaces an earlier one; for any other property it marks the
     * formula invalid. It returns true only for the edited property.
     */
    private static class FormulaParsingExceptionHandler implements FormulaHelper.IFormulaParsingExceptionHandler {
        private List<Property> _properties;
        private Property _self;
        private CheckingResponse _info;
        private II18nContext _i18nContext;

        public FormulaParsingExceptionHandler(List<Property> properties, Property self, II18nContext i18nContext) {
            _properties = properties;
            _self = self;
            _i18nContext = i18nContext;
        }

        public CheckingResponse getExceptionInfo() {
            return _info;
        }

        @Override
        public boolean forParsing(Property property, ParserException ex) {
            if (property == _self) {
                int position = ex.getCharacterIndex();
                String prompt = ErrorMessage.encodeParserException(ex, _i18nContext);
                _info = new CheckingResponse(position, prompt);
                return true;
            }
            //其他计算列
            property.setFormulaInvalid(true);
            return false;
        }

        @Override
        public boolean forChecking(Property property, FormulaHelper.AbstractFormulaException ex) {
            if (property == _self) {
                _info = createCheckingInfo(ex);
                return true;
            }
            //其他计算列
            property.setFormulaInvalid(true);
            return false;
        }

        /**
         * Maps the three known reference errors to localized prompts, and any other subtype
         * throws. The named property is found through a name map built over the whole list. A
         * non-empty alias is appended, so prompt P with alias Amount becomes "P: [Amount]"; a
         * missing property or empty alias leaves P unchanged.
         */
        private CheckingResponse createCheckingInfo(FormulaHelper.AbstractFormulaException ex) {
            String prompt;
            if (ex instanceof FormulaHelper.AbstractFormulaException.CycleRefException) {
                prompt = Messages.getMLS(_i18nContext,"formulaLoopReference", "循环引用", Messages.ProjectName.QING_DATA);
            } else if (ex instanceof FormulaHelper.AbstractFormulaException.RefNotFoundException) {
                prompt = Messages.getMLS(_i18nContext,"formulaFieldNotExists", "字段不存在", Messages.ProjectName.QING_DATA);
            } else if (ex instanceof FormulaHelper.AbstractFormulaException.InvalidRefException) {
                prompt = Messages.getMLS(_i18nContext,"formulaFieldIncorrect", "字段不正确", Messages.ProjectName.QING_DATA);
            } else {
                throw new RuntimeException("Unknown");
            }
            String name = ex.getPropertyName();
            Property property = FormulaHelper.list2Map(_properties).get(name);
            String alias = property == null ? null : property.getAlias();
            prompt += ((alias == null || "".equals(alias))) ? "" : (": [" + alias + "]");
            return new CheckingResponse(ex.getPosition(), prompt);
        }
    }

    public static class CheckingRequest {
        private String name;
        private String formula;
        private List<Property> properties;

        public String getPropertyName() {
            return name;
        }

        public String getFormula() {
            return formula;
        }

        public List<Property> getProperties() {
            return properties;
        }

        public void setProperties(List<Property> properties) {
            this.properties = properties;
        }

    }

    /**
     * Holds either a success with a data type or a failure with position and prompt; the fields of
     * the other case stay null.
     */
    public static class CheckingResponse {
        private boolean ok;
        // 校验通过
        private DesigningDataType dataType;
        // 校验错误
        private Integer errorPosition;
        private String errorPrompt;

        public CheckingResponse(DesigningDataType dataType) {
            this.ok = true;
            this.dataType = dataType;
        }

        public CheckingResponse(int position, String prompt) {
            this.ok = false;
            this.errorPosition = position;
            this.errorPrompt = prompt;
        }

        public boolean getCheckingResponseState() {
            return this.ok;
        }

        public DesigningDataType getDesigningDataType() {
            return this.dataType;
        }

        public Integer getErrorPosition() {
            return this.errorPosition;
        }

        public String getErrorPrompt() {
            return this.errorPrompt;
        }

    }

    /**
     * Maps property names to validity and data type; adding a name again replaces its earlier
     * entry.
     */
    public static class CheckingAllResponse {
        private Map<String, Each> map = new HashMap<String, Each>();

        public void add(String name, Each each) {
            map.put(name, each);
        }

        public static class Each {
            private boolean valid;
            private DesigningDataType dataType;

            public Each(boolean valid, DesigningDataType dataType) {
                this.valid = valid;
                this.dataType = dataType;
            }

            public boolean getValid() {
                return this.valid;
            }

            public DesigningDataType getDataType() {
                return dataType;
            }
        }

    }

}
