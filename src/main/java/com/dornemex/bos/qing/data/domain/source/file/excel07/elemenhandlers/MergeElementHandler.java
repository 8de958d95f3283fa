/*
 * Registers the merge range from each mergeCell element's ref attribute, such as "A1:C2", in the
 * context, where CElementHandler looks ranges up by row and column. A range only affects cells
 * that end after it is registered.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MergeElementHandler extends ElementHandlerAdapter {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        String ref = attributes.getValue("ref");
        context.putNewMergeCell(MergeCellRange.parse(ref));
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.M_ELEMENT;
    }
}
