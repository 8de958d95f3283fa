/*
 * Supplies a fixed in-memory table through ITableDataProvider: getTableStructure describes a
 * two-column table, getData returns a single row for whichever of those columns are requested, and
 * getRowCount reports that one row.
 */
package com.dornemex.bos.qing.data.domain.source.api.demo;

import com.dornemex.bos.qing.data.domain.source.api.ITableDataProvider;
import com.dornemex.bos.qing.data.model.runtime.api.APIField;
import com.dornemex.bos.qing.data.model.runtime.api.APIFieldType;
import com.dornemex.bos.qing.data.model.runtime.api.APITable;

import java.util.ArrayList;
import java.util.List;

public class ProgramDataSetDemo implements ITableDataProvider {

    private static final String FIELD_NAME_CLIENT = "client";
    private static final String FIELD_NAME_AMOUNT = "amount";

    private static final String FIELD_ALIAS_CLIENT = "客户";
    private static final String FIELD_ALIAS_AMOUNT = "金额（万美元）";


    @Override
    public APITable getTableStructure() {

        APITable table = new APITable();

        table.setAlias("进出口贸易排名统计");
        table.setName("tradeRanking");

        List<APIField> fields = new ArrayList<APIField>(2);

        APIField client = new APIField(FIELD_NAME_CLIENT, FIELD_ALIAS_CLIENT,
                APIFieldType.STRING);
        APIField amount = new APIField(FIELD_NAME_AMOUNT, FIELD_ALIAS_AMOUNT,
                APIFieldType.NUMBER);

        fields.add(client);
        fields.add(amount);

        table.setAPIFields(fields);

        return table;
    }

    @Override
    public List<Object[]> getData(Integer pageNo, Integer pageSize,
            String selectedFields) {

        // selectedFields must be non-null; it is split on bare commas without trimming, so
        // "client, amount" yields " amount", which matches no field.
        String[] selectedFieldArr = selectedFields.split(",");

        // Values follow the requested order, e.g. "amount,client" gives [100, "ash"]; an unknown
        // name leaves a null slot.
        Object[] rowData = new Object[selectedFieldArr.length];

        for (int i = 0; i < selectedFieldArr.length; i ++) {
            String selectedField = selectedFieldArr[i];
            if (FIELD_NAME_CLIENT.equals(selectedField)) {
                rowData[i] = "ash";
            } else if (FIELD_NAME_AMOUNT.equals(selectedField)) {
                rowData[i] = 100;
            }
        }

        // pageNo and pageSize are not consulted, so every page request gets this same one row.
        List<Object[]> rs = new ArrayList<Object[]>(1);
        rs.add(rowData);

        return rs;

    }

    @Override
    public Long getRowCount() {

        return 1L;

    }
}
