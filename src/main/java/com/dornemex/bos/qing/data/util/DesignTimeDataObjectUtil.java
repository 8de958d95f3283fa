/*
 * Loads a design-time data object for a source through its domain, and in some scenes keeps it in
 * a JVM-wide cache keyed by client id and top entity name. A cache hit skips the domain call; a
 * miss loads the object and then stores it. Seven specific exception types reach the caller, while
 * other source and integrated errors are logged and leave null as the result.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSPExecuteException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSQLExcuseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.DesignObjectGlobalJvmCache;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.runtime.process.BoxFixScene;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.util.LogUtil;

/**
 * 获得边框, 并存放在缓存中
 */
public class DesignTimeDataObjectUtil {
    public static DesigntimeDataObject loadAndCache(QingContext qingContext, String topEntityAssociateName, AbstractSource source, AbstractDataSourceDomain sourceDomain, BoxFixScene fixScene) throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException, DBSQLExcuseException, DBKSQLExcuseException, DBSPExecuteException, DBSPNotFoundResultSetException {
        DesigntimeDataObject designtimeDataObject = null;
        try {
            // The client id comes from the current request context; without one, nothing is
            // cached.
            String clientId = ServerRequestInvokeContext.staticGetClientID();
            //这里也要判断边框的类型了，预览边框缓存与非预览场景
            if (null != clientId && sourceDomain.isDesignDataObjCachable() && (fixScene == BoxFixScene.preview && source.getType()!= SourceType.BizMeta || fixScene == BoxFixScene.datamodeling)) {
                designtimeDataObject = DesignObjectGlobalJvmCache.getDesignDataObj(clientId, topEntityAssociateName);
                if (null == designtimeDataObject) {

                    designtimeDataObject = sourceDomain.getDesigntimeDataObject(qingContext, source, topEntityAssociateName);
                    // The object is stored right after loading, so a later call with the same
                    // client and name returns it without reloading.
                    DesignObjectGlobalJvmCache.cacheDesignDataObj(clientId, topEntityAssociateName, designtimeDataObject);
                }
            } else {
                // On the uncached path the domain is called every time.
                designtimeDataObject = sourceDomain.getDesigntimeDataObject(qingContext, source, topEntityAssociateName);
            }
        } catch (AbstractMacroException e) {
            // Rethrown unchanged. These catches sit ahead of the broader ones below, which would
            // otherwise log and drop any subtype they cover.
            throw e;
        } catch (DBKSQLNotSupportException e) {
            throw e;
        } catch (DBSPNotSupportException e) {
            throw e;
        } catch (DBSPNotFoundResultSetException e) {
            throw e;
        } catch (DBSQLExcuseException e) {
            throw e;
        } catch (DBKSQLExcuseException e) {
            throw e;
        } catch (DBSPExecuteException e) {
            throw e;
        } catch (AbstractSourceException e) {
            // Any other source or integrated error is only logged, so the method returns null.
            //隐蔽错误
            LogUtil.error("数据表坏了", e);
        } catch (AbstractQingIntegratedException e) {
            //隐蔽错误
            LogUtil.error("数据表坏了", e);
        }
        return designtimeDataObject;
    }
}
