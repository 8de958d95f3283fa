/*
 * Gathers the outcome of reading a sheet: messages, preview rows and a running row count, which
 * handlers fill while parsing. The getters return read-only views, so callers see later additions
 * but cannot change the lists; the row arrays are stored by reference.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultContent {

    private List<String> messages = new ArrayList<String>();

    // 存放解析后的几条记录，便于客户端显示预览效果
    private List<Object[]> previewResult = new ArrayList<Object[]>();

    // 记录文件的实际行数
    private int totalRowCount = 0;

    public int getTotalRowCount() {
        return totalRowCount;
    }

    /**
     * Counts rows apart from preview rows, so the total can exceed the number of preview rows.
     */
    public void increaseRowCount() {
        totalRowCount++;
    }

    public List<Object[]> getPreviewResult() {
        return Collections.unmodifiableList(previewResult);
    }

    public void addPreviewResult(final Object[] row) {
        previewResult.add(row);
    }

    protected int getPreviewResultSize() {
        return previewResult.size();
    }

    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public void addMessage(final String message) {
        messages.add(message);
    }

}
