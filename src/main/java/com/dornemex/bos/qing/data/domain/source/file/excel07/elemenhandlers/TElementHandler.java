/*
 * Collects the text of an inline string's t element and stores it as the current cell's original
 * value when the element closes, for that cell's initRawValue to use.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * inline string方式读取的文本数据，content可能被分成多段处理
 *
 */
public class TElementHandler extends ElementHandlerAdapter {
    private StringBuilder inlineStrValueBuilder = new StringBuilder();
    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        // The builder is reused, so it is cleared at each start; otherwise text from the previous
        // element would be prefixed.
        inlineStrValueBuilder.setLength(0);
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        context.getCurrentCell().setOriginalValue(inlineStrValueBuilder.toString());
    }

    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) {
        inlineStrValueBuilder.append(content);
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.T_ELEMENT;
    }
}
