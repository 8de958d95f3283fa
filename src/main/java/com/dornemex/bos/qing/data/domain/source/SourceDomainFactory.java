/*
 * Resolves the domain object for a dataset source from the source's type. DB, File and OPENAPI
 * sources delegate to the newInstance method of the matching domain class. BizMeta sources look up
 * a domain registered earlier in a static map keyed by biz-meta type. setBizMetaSourceDomainImp
 * must therefore be called for a type before sources of that type can resolve. getSourceDomain
 * throws for null or unsupported sources, while getSourceDomainSilence returns null instead.
 */
package com.dornemex.bos.qing.data.domain.source;

import com.dornemex.bos.qing.data.domain.source.api.AbstractOpenAPISourceDomain;
import com.dornemex.bos.qing.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.designtime.source.AbstractBizMetaSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据出处工厂
 */
public class SourceDomainFactory {
	/**
	 * Holds one domain per biz-meta type, and every caller shares it. The
	 * newBizMetaSourceDomainInstance methods return these registered objects as they are.
	 */
	private static Map<String, AbstractBizMetaSourceDomain> bizMetaSourceDomainImplMap = new HashMap<String, AbstractBizMetaSourceDomain>(16);

    public static<T extends AbstractBizMetaSourceDomain> void setBizMetaSourceDomainImp(String bizMetaType,
			T bizMetaSourceDomain) {
		// A second registration under the same type replaces the first.
		bizMetaSourceDomainImplMap.put(bizMetaType, bizMetaSourceDomain);
	}

	/**
	 * The source must be an AbstractBizMetaSource, because of the cast. An unregistered biz-meta
	 * type raises UnSupportDataSourceException, which getSourceDomainSilence turns into null.
	 */
	private static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(AbstractSource source) 
			throws UnSupportDataSourceException{ 
		AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource)source;
		String bizMetaType = bizMetaSource.getBizMetaType();
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap.get(bizMetaType);
		if(bizMetaSourceDomain == null){
			throw new UnSupportDataSourceException("unsupport BizMetaType:" + bizMetaType);
		}
		return bizMetaSourceDomain;
	}
	/**
	 * Same lookup by type string, for callers that have no source object. An unregistered type
	 * raises UnSupportDataSourceException.
	 */
	public static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(String bizMetaType)
			throws UnSupportDataSourceException{
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap.get(bizMetaType);
		if(bizMetaSourceDomain == null){
			throw new UnSupportDataSourceException("unsupport BizMetaType:" + bizMetaType);
		}
		return bizMetaSourceDomain;
	}
    /**
     * 获取数据集对应的数据源领域
     * 
     * @param source
     * @throws UnSupportDataSourceException
     *             不支持此类型的数据源
     */
    public static AbstractDataSourceDomain getSourceDomain(AbstractSource source)
            throws UnSupportDataSourceException {
        if (source == null) {
            throw new UnSupportDataSourceException("sourceType null");
        }

        // A null result covers both an unhandled source type and any UnSupportDataSourceException
        // thrown by a domain factory. Both are reported with the source type.
        AbstractDataSourceDomain domain = getSourceDomainSilence(source);
        if (null == domain) {
            throw new UnSupportDataSourceException("unsupport sourceType:"
                    + source.getType());
        }
        return domain;
    }
    
    /**
     * 获取数据集对应的数据源领域 忽略UnSupportDataSourceException
     * 
     * @param source
     */
    public static AbstractDataSourceDomain getSourceDomainSilence(AbstractSource source){
        // The source and its type must be non-null. Calling getType on null, or switching on a
        // null enum, throws NullPointerException, which this catch does not cover.
        try {
            SourceType sourceType = source.getType();
            AbstractDataSourceDomain sourceDomain = null; 
            switch (sourceType) {
            case DB:
                sourceDomain = AbstractDBSourceDomain.newInstance(source);
                break;
            case File:
                sourceDomain = AbstractFileSourceDomain.newInstance(source);
                break;
            case BizMeta:
                sourceDomain = newBizMetaSourceDomainInstance(source);
                break;
            case OPENAPI:
            	sourceDomain = AbstractOpenAPISourceDomain.newInstance(source);
            	break;
            default:
                break;
            }
            // Turning a missing domain into an exception sends every unsupported outcome through
            // the single catch below, which yields null.
            if (null == sourceDomain) {
                throw new UnSupportDataSourceException("");
            }
            return sourceDomain;
           
        } catch (UnSupportDataSourceException e){
            return null;
        }
    }
}
