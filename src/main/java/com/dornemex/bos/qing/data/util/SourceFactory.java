package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.designtime.source.ExcelSource;
import com.dornemex.bos.qing.data.model.designtime.source.FileSource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenLookengDBSource;
import com.dornemex.bos.qing.data.model.designtime.source.TextSource;
import com.dornemex.bos.qing.data.model.designtime.source.XMLSource;

/**
 * Creates the empty source a persisted "Source" node describes, by its "type" attribute and then
 * its "dbType" or "fileType"; the caller fills it with fromXml. Null for a type this module does
 * not know, BizMeta sources included (no BizMeta source class is registered here).
 */
public final class SourceFactory {

    private SourceFactory() {
    }

    public static AbstractSource instanceFromXml(IXmlElement sourceNode) {
        SourceType type;
        try {
            // A missing or unknown type attribute gives null instead of an exception;
            // valueOf(null) also throws and is caught.
            type = SourceType.valueOf(sourceNode.getAttribute("type"));
        } catch (RuntimeException e) {
            return null;
        }
        switch (type) {
        case DB:
            // Only the exact name OPENLOOKENG selects OpenLookengDBSource. Any other or missing
            // dbType gives a plain DBSource.
            return DBSource.DBType.OPENLOOKENG.name().equals(sourceNode.getAttribute("dbType"))
                    ? new OpenLookengDBSource() : new DBSource();
        case File:
            return newFileSource(sourceNode.getAttribute("fileType"));
        case OPENAPI:
            return new OpenAPISource();
        default:
            return null;
        }
    }

    private static AbstractSource newFileSource(String fileType) {
        FileSource.FileType type;
        try {
            // As with the type, a missing or unknown fileType gives null.
            type = FileSource.FileType.valueOf(fileType);
        } catch (RuntimeException e) {
            return null;
        }
        switch (type) {
        case EXCEL:
            return new ExcelSource();
        // CSV and TXT share one source class.
        case CSV:
        case TXT:
            return new TextSource();
        case XML:
            return new XMLSource();
        default:
            return null;
        }
    }
}
