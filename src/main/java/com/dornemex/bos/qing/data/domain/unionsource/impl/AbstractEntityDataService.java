/*
 * Fills in preview details that the source query does not return. Properties flagged as not
 * existing are recorded by name on the preview model. If any property is a calculation, the
 * existing properties are checked together as formulas, and the result is stored on the model.
 */
package com.dornemex.bos.qing.data.domain.unionsource.impl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.service.IEntityDataService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntityDataService implements IEntityDataService {

	protected void fillOtherPreviewInfo(AbstractEntity entity, QingContext qingContext, PreviewDataModel dataModel) {
		List<Property> propertyList = entity.getProperties();
		
		List<Property> exsitedProps = new ArrayList<Property>();
		boolean isCalcFieldExisted = false;
		for (Property property : propertyList) {
			if (property.isNotExisted()) {
				dataModel.addNotExistedProperty(property.getName());
			} else {
				exsitedProps.add(property);
			}
			
			// A calculated property counts here even if it is flagged as not existing, so the
			// formula check still runs, but only over the existing properties.
			isCalcFieldExisted = isCalcFieldExisted || property.isCalculation();
		}
		if (isCalcFieldExisted) {
			DesigntimeFormulaDomain.CheckingRequest checkingRequest = new DesigntimeFormulaDomain.CheckingRequest();
			checkingRequest.setProperties(exsitedProps);
			DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
			domain.setI18nContext(qingContext.getIi18nContext());
			DesigntimeFormulaDomain.CheckingAllResponse checkingResponse = domain.checkAllFormula(checkingRequest);
			dataModel.setCalcFieldCheckResponse(checkingResponse);
		}
	}
}
