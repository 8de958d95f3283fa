package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.exception.file.qs.QSFileWriteException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;

import java.sql.SQLException;

/**
 * 专题分析数据抽取回调
 *
 */
public interface ISubjectEntityExtractDataCallBack {
	/**
	 * 获得实体对应的唯一key
	 * @param source
	 * @param entity
	 */
	public String getEntityUniqueKey(AbstractSource source,Entity entity);
	
	/**
	 * 获得数据输出的QSFileVisitor
	 */
	public Object getQSFileWriterOrVisitor(QingContext qingContext, AbstractSource source, Entity entity, String fileName, EntityExtractContext entityExtractContext) throws AbstractQingIntegratedException, SQLException;

	/**
	 * 添加结果文件
	 * @param qingContext
	 * @param qsFile
	 * @param source
	 * @param entity
	 * @param uniqueKey
	 */
	public void addQSFile(QingContext qingContext, IQingFile qsFile, AbstractSource source, Entity entity, String uniqueKey);

	/**
	 * 获取来源实体
	 * @param schemaDesignObject
	 * @param _entity 当前将要加载的文件
	 */
	public Entity getSourceEntity(DesigntimeDataObject schemaDesignObject, Entity _entity);

	/**
	 * 设置正在抽取的实体的缓存标志
	 * @param leafId
	 * @param cacheQS
	 * @param cacheGlobalKey
	 */
	public void setConvertingQSFlagToCache(String leafId, String cacheQS,
			String cacheGlobalKey) throws QingLockRequireException, InterruptedException;
	
	/**
	 * 把建立缓存的标志缓存移除掉
	 * @param leafId
	 * @param qsFlag
	 * @param cacheUniqueKey
	 */
	public void removeConvertingQSFlagFromCache(String leafId, String qsFlag,
			String cacheUniqueKey) throws QingLockRequireException, InterruptedException;

    /**
     * 初始化Qing文件读取器
     *
     * @param entity 要初始化读取器的实体
     * @param entityExtractContext 抽取数据的上下文
     * @throws QSFileWriteException QS文件写出异常
     */
    public void initReadQingFileVisitor(AbstractEntity entity, EntityExtractContext entityExtractContext) throws QSFileWriteException;

}
