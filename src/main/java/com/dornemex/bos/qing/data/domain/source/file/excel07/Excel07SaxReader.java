/*
 * SAX handler for spreadsheet XML that dispatches each element to a handler registered under its
 * tag name, with all handlers sharing one Excel07SaxReaderContext. The two factories decide which
 * handlers are registered: one reads cell values row by row, the other collects merged cell
 * ranges, and both pass the caller's row handler through the context. Elements with no registered
 * handler are ignored.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.CElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.ElementHandlerAdapter;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.IElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.MergeElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.RowElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.TElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers.VElementHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Excel07SaxReader extends DefaultHandler{

	private Excel07SaxReaderContext context; //SAX解析时取的数据进行关联上下文操作
	
	/**
	 * Keyed by each handler's getElementFlag and matched against qName; a later handler with the
	 * same flag replaces an earlier one.
	 */
	private Map<String, IElementHandler> elementHandlerMap = new HashMap<String,IElementHandler>();//对XML文件各标签处理的函数注册

	/**
	 * Set by every startElement, null when the tag has no handler, and left as is by endElement,
	 * so text goes to the handler of the most recent start tag.
	 */
	private IElementHandler currentElementHandler;//当前处理元素

	/**
	 * 创建读取sheet数据的reader
	 * @param mergeCellRanges
	 * @param rowDataHandler
	 * @return
	 */
	public static Excel07SaxReader newRowDatasReader(List<MergeCellRange> mergeCellRanges, IRowDataHandler rowDataHandler){
		
		Excel07SaxReaderContext context = new Excel07SaxReaderContext();
		context.setRowDataHandler(rowDataHandler);
		// Ranges from an earlier merge pass are indexed per cell in the context so cell handlers
		// can look a cell's range up; null registers none.
		context.setMergeCellRanges(mergeCellRanges);//把这个处理成字典来方便访问
		
		Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
		contentSaxHandler.setElementHandlers(Arrays.asList(new CElementHandler(),new TElementHandler(),new VElementHandler(),new RowElementHandler()));//注册标签处理函数
		return contentSaxHandler;
	}
	
	/**
	 * 创建读取mergeCell的xmlreader
	 * @param rowDataHandler
	 * @return
	 */
	public static Excel07SaxReader newMergeCellReader(IRowDataHandler rowDataHandler){
		Excel07SaxReaderContext context = new Excel07SaxReaderContext();
		context.setRowDataHandler(rowDataHandler);

		Excel07SaxReader contentSaxHandler = new Excel07SaxReader(context);
		contentSaxHandler.setElementHandlers(Arrays.asList(new MergeElementHandler(),new RowElementHandler()));//注册标签处理函数
		return contentSaxHandler;
	}

	private Excel07SaxReader(Excel07SaxReaderContext context){
		this.context = context;
	}
	
	//设置标签处理函数,其实是为了建立 元素标签 与 解析函数 的映射 
	private void setElementHandlers(List<ElementHandlerAdapter> elementHandlers) {
		for (IElementHandler elementHandler : elementHandlers) 
			elementHandlerMap.put(elementHandler.getElementFlag(), elementHandler);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Lookup uses qName rather than localName, so a tag written with a namespace prefix must
		// match the registered flag including that prefix.
		currentElementHandler = elementHandlerMap.get(qName);
		if (null != currentElementHandler) 
			currentElementHandler.handleStart(attributes, context);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(null != currentElementHandler) {
			// SAX may split one text node across several calls, so a handler can receive its
			// content in pieces.
			String content =  new String(ch, start, length);
			currentElementHandler.handleElementContent(content, context);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The handler is looked up again instead of using currentElementHandler, because a nested
		// start tag may have replaced it.
		IElementHandler elementHandler = elementHandlerMap.get(qName);
		if (null != elementHandler) {
			elementHandler.handleEnd(context);
		}
	}
	
	//获取解析上下文
	public Excel07SaxReaderContext getContext(){
		return this.context;
	}
}
