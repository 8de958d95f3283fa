/*
 * Reads an XML file as a tabular data source by running a fresh SAX pass over the whole file for
 * each question asked: table names, column index and name mapping, column types, total row count,
 * or the first rows. Each of these queries builds its own handler and hands it to doParse, which
 * opens the file, parses with external entities turned off, and wraps parser and I/O failures in
 * FileSourceFileParseException with a localized line and column message. The column map from
 * getColIndexNameMap is cached in a field and passed to the row-count, type and top-N handlers, so
 * those methods build it first when it is still null. The static path helpers let handlers decide,
 * from the stack of open element names, whether an element wraps records or is a record itself.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.data.domain.source.file.handler.XmlColIndexNameHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XmlColTypeHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XmlTableNamesHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XmlTopNRowHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XmlTotalRowCountHandler;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileParseException;
import com.dornemex.bos.qing.data.model.designtime.source.FileSource;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * xml在dv中是这样的（以底下xml为例）：
 *          <database count="0">
 *              <level1 count="1">
 *                  <level2 id="1" theme="java" department="1">
 *                      <title>伪装者</title>
 *                      <status>1</status>
 *                      <created>20180315 164455 259</created>
 *                      <level3 attr="test"></level3>
 *                  </level2>
 *              </level1>
 *          </database>
 *
 */
public class XmlParseDataModel extends AbstractFileModel {

    /**
     * Element names from the root down to the record-wrapping element; in the class example this
     * is {"database", "level1", "level2"}.
     */
    private String[] xPath;

    private FileSource fileSource;

    /**
     * Null until getColIndexNameMap runs; each call to that method replaces it with a newly parsed
     * map.
     */
    private Map<Integer, String> colIndexNameMap;

    /**
     * The same instance is passed to every column-type pass and returned as is; nothing here
     * clears it between calls.
     */
    private Map<String, Set<String>> colTypeMap = new HashMap<String, Set<String>>(16);

    /**
     * The top-N pass returns its handler's own ResultContent, not this one.
     */
    private ResultContent resultContent = new ResultContent();

    /**
     * fileSource stays null with this constructor, so getColTypeMap needs the three-argument one.
     */
    public XmlParseDataModel(String path) {
        super(path);
    }

    public XmlParseDataModel(String path, String[] xPath, FileSource fileSource) {
        super(path);
        this.xPath = xPath;
        this.fileSource = fileSource;
    }

    public ResultContent getResultContent() {
        return this.resultContent;
    }

    @Override
    public int getTotalRowCount(RunningTimeParams params)
            throws AbstractSourceException {
        if (this.colIndexNameMap == null) {
            this.getColIndexNameMap();
        }
        XmlTotalRowCountHandler xmlTotalRowCountHandler = new XmlTotalRowCountHandler(params, this.xPath,
                this.colIndexNameMap, this);
        this.doParse(xmlTotalRowCountHandler);
        return xmlTotalRowCountHandler.getRowCount();
    }

    @Override
    public List<String> getTableNames() throws AbstractSourceException {
        XmlTableNamesHandler xmlTableNamesHandler = new XmlTableNamesHandler();
        this.doParse(xmlTableNamesHandler);
        // Copies the handler's path set into a list, so the order is whatever that set yields.
        return new ArrayList<String>(xmlTableNamesHandler.getPathSet());
    }

    @Override
    public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
        XmlColIndexNameHandler xmlColIndexNameHandler = new XmlColIndexNameHandler(this.xPath);
        this.doParse(xmlColIndexNameHandler);
        // Overwrites the cached map, so later passes use the most recent parse.
        this.colIndexNameMap = xmlColIndexNameHandler.getColIndexNameMap();
        return this.colIndexNameMap;
    }

    @Override
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        if (this.colIndexNameMap == null) {
            this.getColIndexNameMap();
        }
        // The define-type row count from the file source is handed to the handler along with the
        // shared colTypeMap it writes into.
        this.doParse(new XmlColTypeHandler(this.xPath, this.fileSource.getDefineTypeRowCount(), this.colIndexNameMap, this.colTypeMap));
        return this.colTypeMap;
    }

    @Override
    public String getColType(int colIndex) throws AbstractSourceException {
        // Computes no per-column type; every index gets null.
        return null;
    }

    @Override
    public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {
        if (this.colIndexNameMap == null) {
            this.getColIndexNameMap();
        }
        XmlTopNRowHandler xmlTopNRowHandler = new XmlTopNRowHandler(params, progressProcessor, this.xPath, this.colIndexNameMap, this);
        this.doParse(xmlTopNRowHandler);
        return xmlTopNRowHandler.getResultContent();
    }

    private void doParse(DefaultHandler handler) throws AbstractSourceException {
        InputStream fileInputStream = null;
        try {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);  //禁止外部文件
            // Turning off external general and parameter entities keeps the parser from pulling in
            // content from outside the file.
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            // Opened inside the try so that the finally block closes it on every outcome.
            fileInputStream = this.getFileInputStream(this.getPath());
            parser.parse(fileInputStream, handler);
        } catch (ParserConfigurationException e) {
            throw new FileSourceFileParseException(e);
        } catch (SAXParseException e) {
            String msg = getTranslateMessage(e.getMessage(), e.getLineNumber(), e.getColumnNumber());  //international language
            throw new FileSourceFileParseException(msg, e);
        } catch (SAXException e) {
            throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            // fileInputStream is still null if the failure happened before the file was opened.
            CloseUtil.close(new Closeable[]{fileInputStream});
        }
    }

    private String getTranslateMessage(String message, int lineNumber, int columnNumber) {
        String translateMessage = Messages.getMLS("saxParseError", "xml文件处理失败，第#1行，位置#2。", Messages.ProjectName.QING_DATA);
        translateMessage = translateMessage.replace("#1", String.valueOf(lineNumber)).replace("#2", String.valueOf(columnNumber));
        if (StringUtils.isNotBlank(message) && message.contains("The markup in the document following the root element must be well-formed")) {
            translateMessage += Messages.getMLS("rootElementError", "有多个根元素。", Messages.ProjectName.QING_DATA);
        }
        if (StringUtils.isNotBlank(message) && message.contains("XML document structures must start and end within the same entity")) {
            translateMessage += Messages.getMLS("sameEntityError", "元素未封闭。", Messages.ProjectName.QING_DATA);
        }
        if (StringUtils.isNotBlank(message) && message.contains("Invalid byte 1 of 1-byte UTF-8 sequence")) {
            translateMessage += Messages.getMLS("encodeError", "未指定正确字符编码。", Messages.ProjectName.QING_DATA);
        }
        if (StringUtils.isNotBlank(message) && message.contains("A pseudo attribute name is expected")) {
            translateMessage += Messages.getMLS("attributeError", "属性名不完整。", Messages.ProjectName.QING_DATA);
        }
        if (StringUtils.isNotBlank(message) && message.contains("The processing instruction must begin with the name of the target")) {
            translateMessage += Messages.getMLS("beginNameError", "文件开头不正确。", Messages.ProjectName.QING_DATA);
        }
        return translateMessage;
    }

    /**
     * 取值
     *
     * @param map map
     * @param value 值
     * @return 键
     */
    public static Integer getKey(Map<Integer, String> map, String value) {
        // Linear scan over every entry: if several keys map to the value, the last one visited
        // wins, and the result is null when none match. value must not be null.
        Integer key = null;
        //Map,HashMap并没有实现Iteratable接口.不能用于增强for循环.
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                key = entry.getKey();
            }
        }
        return key;
    }

    /**
     * 当前路径是记录的包裹标签，如database,level1之类，这里的例子在解析到level2会reture true 表示它是用来包裹真正要读取的记录的
     * @param levelList 当前层级的标签列表
     * @param xPath 读取的根路径
     * @return 是否是记录的包裹标签，此处例子指database/level1/level2这些标签
     */
    public static boolean isRecordWrapTag(List<String> levelList, String[] xPath) {
        // With xPath {database, level1, level2}, the list [database, level1, level2] has length 3
        // and matches, so it returns true.
        return levelList.size() == xPath.length && compareXPath(levelList, xPath);
    }

    /**
     * 当前路径是否是需要读取的记录，即之前当前路径时是读取记录的包裹标签，这里的例子解析到level3会 return true
     * @param levelList 当前层级的标签列表
     * @param xPath 读取的根路径
     * @return 是否是记录
     */
    public static boolean needReadRecord(List<String> levelList, String[] xPath) {
        // One level deeper than the wrapper: [database, level1, level2, level3] has length 4, and
        // its first three names match.
        return levelList.size() == xPath.length + 1 && compareXPath(levelList, xPath);
    }

    /**
     * 比较if相等
     * @param levelList 当前层级标签列表
     * @param xPath 读取根路径
     * @return 当前层级标签列表是否与读取根路径相等
     */
    public static boolean compareXPath(List<String> levelList, String[] xPath) {
        // Only the first xPath.length entries of levelList are compared. A shorter list would
        // throw IndexOutOfBoundsException, which is why both callers check the size first.
        for(int i = 0; i < xPath.length; i++) {
            if (!xPath[i].equals(levelList.get(i))) {
                return false;
            }
        }
        return true;
    }
}
