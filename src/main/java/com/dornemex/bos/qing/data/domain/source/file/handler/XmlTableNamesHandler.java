/*
 * Collects the paths that hold leaf elements. When an element closes with no child opened inside
 * it, the names of its ancestors, joined by '/', are added to a set. The set keeps first-seen
 * order and no duplicates, so <a><b><c>1</c></b></a> adds "a/b".
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTableNamesHandler extends DefaultHandler {
    private List<String> levelList = new ArrayList<String>(10);//用于记录层级
    private Set<String> pathSet = new LinkedHashSet<String>(10);//用于记录集合

    private boolean isFieldNode = false;//节点是否为字段

    public Set<String> getPathSet(){
        return pathSet;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        levelList.add(qName);
        // Any child's end tag clears this flag, so the parent's end tag sees false and the parent
        // is not taken as a field.
        isFieldNode = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(isFieldNode && qName.equals(levelList.get(levelList.size()-1))){
            String path = StringUtils.join('/',levelList.subList(0,levelList.size()-1));
            pathSet.add(path);
        }
        isFieldNode = false;
        levelList.remove(levelList.size()-1);
    }
}
