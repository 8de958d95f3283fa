/*
 * Gathers the character data of a v element and sets it as the current cell's original value when
 * the element closes. This runs before the enclosing c element ends, where CElementHandler parses
 * that text.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;

import org.xml.sax.Attributes;

public class VElementHandler extends ElementHandlerAdapter {
    private StringBuilder content;
    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        // A new builder per element keeps one cell's text from mixing with the next.
        content = new StringBuilder();
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        CellInfo cellInfo = context.getCurrentCell();
        cellInfo.setOriginalValue(content.toString());
    }
    
    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) {
        this.content.append(content);
    }
    
    @Override
    public String getElementFlag() {
        return IElementHandler.V_ELEMENT;
    }

}
