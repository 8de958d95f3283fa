/*
 * Carries the result of a data preview. It holds rows as object arrays and, optionally, warning
 * text, generated SQL, filter content not pushed down, names of properties that were not found, a
 * calculated-field check response and entity error info. Rows can come from a constructor or be
 * appended one at a time or in bulk.
 */
package com.dornemex.bos.qing.data.model.vo;

import com.dornemex.bos.qing.data.domain.formula.DesigntimeFormulaDomain.CheckingAllResponse;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;

import java.util.ArrayList;
import java.util.List;

public class PreviewDataModel {

    /**
     * Each element is one row. Constructors that take a list store the caller's list itself, so
     * later appends change that list, and it must not be null if rows will be added.
     */
    private List<Object[]> data = new ArrayList<Object[]>();

    private String warmingMessage;

    private String sqlContent;

    private String unPushdownFilterContent;

    /**
     * Live list; appends through addNotExistedProperty() and through the getter's result both land
     * here.
     */
    private List<String> notExistedPropNames = new ArrayList<String>();

    private CheckingAllResponse calcFieldCheckResponse;

    private EntityErrorInfo entityErrorInfo;

    public List<String> getNotExistedPropNames() {
        return notExistedPropNames;
    }

    /**
     * Starts with no rows and no names; the other fields stay null.
     */
    public PreviewDataModel() {

    }

    public void setEntityErrorInfo(EntityErrorInfo errorInfo) {
        this.entityErrorInfo = errorInfo;
    }

    public String getUnPushdownFilterContent() {
        return unPushdownFilterContent;
    }

    public void setUnPushdownFilterContent(String unPushdownFilterContent) {
        this.unPushdownFilterContent = unPushdownFilterContent;
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    public PreviewDataModel(List<Object[]> data) {
        this.data = data;
    }

    public PreviewDataModel(List<Object[]> data, String warmingMessage) {
        this.data = data;
        this.warmingMessage = warmingMessage;
    }

    public void addData(Object[] ondeData) {
        this.data.add(ondeData);
    }

    public CheckingAllResponse getCalcFieldCheckResponse() {
        return calcFieldCheckResponse;
    }

    public void setCalcFieldCheckResponse(CheckingAllResponse calcFieldCheckResponse) {
        this.calcFieldCheckResponse = calcFieldCheckResponse;
    }

    public void addNotExistedProperty(String propName) {
        this.notExistedPropNames.add(propName);
    }

    public String getWarmingMessage() {
        return warmingMessage;
    }

    public void setWarmingMessage(String warmingMessage) {
        this.warmingMessage = warmingMessage;
    }

    public List<Object[]> getData() {
        return data;
    }

    /**
     * Appends the given rows in order after any existing ones.
     */
    public void addAllData(List<Object[]> data) {
        this.data.addAll(data);
    }

    /**
     * Number of rows currently held.
     */
    public int getDatasize() {
        return this.data.size();
    }

    public EntityErrorInfo getEntityErrorInfo(){
        return this.entityErrorInfo;
    }
}
