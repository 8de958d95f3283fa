/*
 * Gives every IElementHandler callback an empty body so that a handler overrides only the events
 * it reacts to. getElementFlag stays abstract, so each concrete handler still names its own
 * element.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class ElementHandlerAdapter implements IElementHandler {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) throws SAXException {
        // do nothing
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) throws SAXException {
        // do nothing
    }

    @Override
    public void handleElementContent(String content, Excel07SaxReaderContext context) throws SAXException {
        // do nothing
    }
}
