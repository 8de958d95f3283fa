/*
 * Handles design-time data-source requests: each public handler takes a map of string parameters
 * (mostly JSON) and returns serialized response bytes. Most handlers decode a source model, get a
 * domain object from SourceDomainFactory, hand it the work, wrap the result, pass it to the
 * inherited behavior hook tagged with the source type, and output it. Domain exceptions go through
 * exceptionHandler, which chooses localized, full or generic error output. Preview and row-count
 * results are cached in the global session under a per-client, per-entity key, and delCache clears
 * both. The context must be injected through setQingContext before handlers that read it run.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.behavior.BehaviorAssociate;
import com.dornemex.bos.qing.behavior.impl.BehaviorService;
import com.dornemex.bos.qing.common.context.IQingContextable;
import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingException;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.IGetCatlogable;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.domain.source.api.AbstractOpenAPISourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.IDBConnectionSupporter;
import com.dornemex.bos.qing.data.domain.source.db.IStoredProcedure;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.CronExpressionParseException;
import com.dornemex.bos.qing.data.exception.SubjectDataModelingException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.exception.db.AbstractDBConnectException;
import com.dornemex.bos.qing.data.exception.file.qs.QSFileNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.ModelDecoder;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedureParameter;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.process.FixEntityColumnToRowProcess;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.NameVO;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.response.IResponseStrategy;
import com.dornemex.bos.qing.response.ResponseErrorWrap;
import com.dornemex.bos.qing.response.ResponseSuccessWrap;
import com.dornemex.bos.qing.response.ResponseUtil;
import com.dornemex.bos.qing.schedule.AbstractScheduleEngine;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 设计时服务实现
 * 
 */
public abstract class AbstractDesigntimeServiceImpl extends BehaviorService implements IDesigntimeService,
        IQingContextable {

    /**
     * @see com.dornemex.bos.qing.common.context.QingContext
     */
    protected QingContext qingContext;

    /**
     * Stores the context that most handlers pass to domain calls and use for i18n and system
     * variables; handlers such as checkFormula dereference it directly, so they throw
     * NullPointerException if this was never called.
     */
    public void setQingContext(QingContext context) {
        qingContext = context;
    }

    @Override
    public byte[] getCatlog(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // Default result for domains that cannot list catalogs, so such sources get an empty
            // list in a success response instead of an error.
            List<NameVO> result = Collections.emptyList();
            if (sourceDomain instanceof IGetCatlogable) {
                IGetCatlogable catlogableSourceDomain = (IGetCatlogable) sourceDomain;
                result = catlogableSourceDomain.getCatlog(source);
            }

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // The wrapped result goes to the inherited behavior hook, tagged with the source type,
            // before it is serialized.
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] checkConnection(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            boolean result = true;
            // Domains that do not implement IDBConnectionSupporter keep result true without
            // contacting anything, so non-database sources pass the check by default.
            if (sourceDomain instanceof IDBConnectionSupporter) {
                IDBConnectionSupporter connectionSupport = (IDBConnectionSupporter) sourceDomain;
                result = connectionSupport.checkConnection(qingContext, source);
            }

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractDBConnectException e) {
            return exceptionHandler(e);
        }
    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] getDatabaseNameList(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            // Precondition: the source must map to a database domain and be a DBSource; otherwise
            // the casts here and below throw ClassCastException, which neither catch clause
            // handles.
            AbstractDBSourceDomain dbSourceDomain = (AbstractDBSourceDomain) SourceDomainFactory
                    .getSourceDomain(source);
            List<String> result = dbSourceDomain.getDatabaseNameList(source);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // Tags the behavior record with the database type instead of the general source type
            // used by the other handlers.
            this.interestInBehavior(wrap, 0L, ((DBSource) source).getDbType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractDBSourceException e) {
            return exceptionHandler(e);
        }
    }

    @LongTimeServiceMethodAnnotation
    public byte[] scanAllEntity(Map<String, String> params) {
        String jsonSource = params.get("source");
        // Decoding runs outside the try block, so a malformed "source" parameter propagates
        // instead of becoming an error response.
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
        try {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // The domain returns a string identifier, held as exportUuid, and it is sent back as
            // the whole success payload.
            String exportUuid = sourceDomain.scanAllEntity(qingContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportUuid);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (SubjectDataModelingException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] getUsableEntities(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // The domain builds a node tree of selectable entities; only its root goes into the
            // response.
            AbstractNode root = sourceDomain.getUsableEntities(qingContext, source);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    @BehaviorAssociate(behavior = true)
    public byte[] getUsableSchemas(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // Returns the domain's schema map as the payload, with keys and values exactly as the
            // domain produced them.
            Map<String, String> resultMap = sourceDomain.getUsableSchemas(qingContext, source);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultMap);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    @BehaviorAssociate(behavior = true)
    public byte[] getUsableEntitiesFromMultiFile(Map<String, String> params) {
        try {
            // Reads the plural "sources" parameter, which holds several file sources handled in
            // one call.
            String jsonSource = params.get("sources");
            Sources sources = ModelDecoder.decode(jsonSource, Sources.class);
            List<AbstractSource> sourceList = sources.getSources();
            // The domain is chosen from the first source only and cast to a file domain, then
            // given the whole list; an empty list throws IndexOutOfBoundsException and a non-file
            // first source throws ClassCastException.
            AbstractFileSourceDomain sourceDomain = (AbstractFileSourceDomain) SourceDomainFactory
                    .getSourceDomain(sourceList.get(0));
            AbstractNode root = sourceDomain.getUsableEntities(qingContext, sourceList);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            this.interestInBehavior(wrap, 0L, sourceList.get(0).getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * 按关联名去重，逐个获取设计时DataObject
     * 
     * @param headEntities (相同表名的head entity)
     */
    private List<DesigntimeDataObject> getBizUnionDesigntimeDataObjs(List<Entity> headEntities, Sources sources) {
        // Results keep the order in which each associate name first appears in headEntities.
        List<DesigntimeDataObject> designtimeDataObjects = new ArrayList<>();
        // Deduplicates by associate name: children with names A, B, A make two lookups, for A and
        // B, and return two objects.
        Set<String> associateNameSet = new HashSet<>(headEntities.size());
        for (Entity entity : headEntities) {
            String associateName = entity.getAssociateName();
            if (associateNameSet.contains(associateName)) {
                continue;
            }
            associateNameSet.add(associateName);
            // The source is looked up by the entity's source name and may be null when no source
            // matches.
            AbstractSource source = sources.getSource(entity.getSource());
            try {
                AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
                DesigntimeDataObject entityDataObject = sourceDomain.getDesigntimeDataObject(qingContext, source,
                        entity.getAssociateName());
                designtimeDataObjects.add(entityDataObject);
            } catch (UnSupportDataSourceException e) {
                LogUtil.error("source not supported,source type:" + (source == null ? null : source.getType()), e);
            } catch (Exception e) {
                LogUtil.error("get design data object failed, entity alias:" + entity.getAlias(), e);
            }
        }
        return designtimeDataObjects;
    }

    @Override
    public byte[] getUnionDesigntimeDataObject(Map<String, String> params) {
        String arrjsonEntity = params.get("entities");
        String jsonSources = params.get("sources");
        boolean isBizUnion = Boolean.parseBoolean(params.get("isBizUnion"));
        Entites entities = ModelDecoder.decode(arrjsonEntity, Entites.class);
        Sources sources = ModelDecoder.decode(jsonSources, Sources.class);
        // Precondition: the first decoded entity must be a UnionEntity; any other type throws
        // ClassCastException before any handling.
        UnionEntity unionEntity = (UnionEntity) entities.getEntities().get(0);
        List<Entity> children = unionEntity.getChildren();
        // Business-union mode returns one data object per distinct associate name without merging,
        // renaming, permission checks or a behavior record.
        if (isBizUnion) {
            List<DesigntimeDataObject> designtimeDataObjects = getBizUnionDesigntimeDataObjs(children, sources);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(designtimeDataObjects);
            return ResponseUtil.output(wrap);
        }

        // Non-business mode merges the matching entity of every child into this single data
        // object.
        DesigntimeDataObject result = new DesigntimeDataObject();
        try {
            for (Entity entity : children) {
                // The inner try makes an AbstractSourceException from one child skip that child
                // only, while the outer catch aborts the whole request for integrated exceptions.
                try {
                    AbstractSource source = sources.getSource(entity.getSource());
                    if (source != null) {
                        AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
                        DesigntimeDataObject entityDataObject = sourceDomain.getDesigntimeDataObject(qingContext,
                                source, entity.getAssociateName());
                        // Picks, from the object the domain returns, the entity with the child's
                        // associate name; when none matches, the child adds nothing.
                        Entity realEntity = entityDataObject.getEntityByAssosiateName(entity.getAssociateName());
                        if (null != realEntity) {
                            // Column-to-row settings from the request replace those on the fetched
                            // entity and are then applied to its properties so both agree.
                            if (entity.getColumnToRowProperties() != null) {
                                realEntity.setColumnToRowProperties(entity.getColumnToRowProperties());
                                FixEntityColumnToRowProcess.processProperties(realEntity.getColumnToRowProperties(),
                                        realEntity.getProperties());
                            }
                            // Name and alias come from the request's child so the merged result
                            // keeps the union's own identifiers.
                            realEntity.setName(entity.getName());
                            realEntity.setAlias(entity.getAlias());
                            // If these checks throw an AbstractSourceException, the inner catch
                            // skips this child before it is added.
                            sourceDomain.checkSupportQingAnalysis(qingContext, realEntity);
                            sourceDomain.checkEntityPermission(qingContext, realEntity);
                            result.addEntity(realEntity);
                        }

                    } else {
                        // A child whose source name is not in the request is logged as a warning
                        // and left out.
                        LogUtil.warn("not found sources: " + entity.getSource());
                    }
                } catch (AbstractSourceException e) {
                    LogUtil.error(e.getMessage(), e);
                }
            }

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] getDesigntimeDataObject(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            String associateName = params.get("associateName");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // The associateName parameter selects which object within the source the domain
            // describes.
            DesigntimeDataObject result = sourceDomain.getDesigntimeDataObject(qingContext, source, associateName);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public byte[] checkFormula(Map<String, String> params) {
        String jsonRequest = params.get("checking");
        // Formula checks have no catch clause, so decoding or checking failures propagate to the
        // caller.
        DesigntimeFormulaDomain.CheckingRequest checkingRequest = (DesigntimeFormulaDomain.CheckingRequest) JsonUtil
                .decodeFromString(jsonRequest, DesigntimeFormulaDomain.CheckingRequest.class);
        DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
        // A new domain is built per call and given the context's i18n context, so messages in the
        // response follow the caller's language.
        domain.setI18nContext(qingContext.getIi18nContext());
        DesigntimeFormulaDomain.CheckingResponse checkingResponse = domain.checkFormula(checkingRequest);

        return ResponseUtil.output(new ResponseSuccessWrap(checkingResponse));
    }

    @Override
    public byte[] checkAllFormula(Map<String, String> params) {
        String jsonRequest = params.get("checking");
        DesigntimeFormulaDomain.CheckingRequest checkingRequest = (DesigntimeFormulaDomain.CheckingRequest) JsonUtil
                .decodeFromString(jsonRequest, DesigntimeFormulaDomain.CheckingRequest.class);
        DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
        domain.setI18nContext(qingContext.getIi18nContext());
        // Same flow as checkFormula, but the domain checks every formula in the request and
        // returns an aggregate response.
        DesigntimeFormulaDomain.CheckingAllResponse checkingResponse = domain.checkAllFormula(checkingRequest);

        return ResponseUtil.output(new ResponseSuccessWrap(checkingResponse));
    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] isDataFieldUnique(Map<String, String> params) {
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
        return ResponseUtil.output(wrap);
    }

    private Map<String, Entity> buildEntityNameMap(Entites entities) {
        Map<String, Entity> entityMap = new HashMap<>();
        for (AbstractEntity entity : entities.getEntities()) {
            if (entity instanceof Entity) {
                entityMap.put(entity.getName(), (Entity) entity);
            }
        }
        return entityMap;
    }

    private Map<String, AbstractSource> buildSourceMap(Sources sources) {
        Map<String, AbstractSource> sourceMap = new HashMap<>(sources.getSources().size());
        for (AbstractSource source : sources.getSources()) {
            sourceMap.put(source.getName(), source);
        }
        return sourceMap;
    }

    @Override
    public byte[] cronExpression(Map<String, String> params) {
        String cronExpression = params.get("cron");
        try {
            // The schedule engine turns the cron text into a list of strings that form the
            // payload.
            List<String> result = AbstractScheduleEngine.cronExpression(cronExpression);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (ParseException e) {
            // A ParseException is wrapped and output directly, bypassing exceptionHandler, so no
            // localization or response strategy applies.
            CronExpressionParseException exception = new CronExpressionParseException(e);
            return ResponseUtil.output(exception);
        }
    }

    /**
     * 获取存储过程名称列表
     * 
     * @param params
     * @return byte[]
     */
    @BehaviorAssociate(behavior = true)
    public byte[] getStoredProcedures(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            // Precondition: the source's domain must implement IStoredProcedure; otherwise the
            // cast throws ClassCastException, which is not caught here.
            IStoredProcedure sourceDomain = (IStoredProcedure) SourceDomainFactory.getSourceDomain(source);
            AbstractNode root = sourceDomain.getStoredProcedures(qingContext, source);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * 获取存储过程参数列表
     * 
     * @param params
     * @return byte[]
     */
    @BehaviorAssociate(behavior = true)
    public byte[] getStoredProcedureParameters(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            String storedProcedureName = params.get("storedProcedureName");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            IStoredProcedure sourceDomain = (IStoredProcedure) SourceDomainFactory.getSourceDomain(source);
            // Parameters are resolved for the procedure named in the "storedProcedureName"
            // parameter, through the same cast as getStoredProcedures.
            List<StoredProcedureParameter> result = sourceDomain.getStoredProcedureParameters(qingContext, source,
                    storedProcedureName);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * 猜测文件编码方式
     * 
     * @param params
     * @return byte[]
     */
    @Override
    @LongTimeServiceMethodAnnotation
    public byte[] guessFileEncoding(Map<String, String> params) {
        String filePath = params.get("filePath");
        try {
            // Works on a file path alone, with no source model, domain lookup or behavior record.
            String fileEncoding = AbstractFileSourceDomain.guessFileEncoding(filePath);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(fileEncoding);
            return ResponseUtil.output(wrap);
        } catch (AbstractFileSourceException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * OpenAPI数据源初次连接检查
     */
    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] openAPIInitialCheck(Map<String, String> params) {
        AbstractOpenAPISourceDomain sourceDomain = null;
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

            // The domain comes from the OpenAPI domain's own factory instead of
            // SourceDomainFactory; only the two caught exception types become error responses.
            sourceDomain = AbstractOpenAPISourceDomain.newInstance(source);
            String result = sourceDomain.openAPIInitialCheck(qingContext, source);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            this.interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (OpenAPIException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Turns a domain exception into error response bytes by one of three routes: localized
     * message, full exception, or generic message.
     */
    protected byte[] exceptionHandler(AbstractQingException e) {
        String errorCodeStr = String.valueOf(e.getErrorCode());
        // Error codes whose decimal text starts with either prefix get their message looked up by
        // the full code in the QING_DATA bundle, with the embedded escaped text as fallback; for
        // example, a code written as 20612 followed by more digits takes this route.
        if (errorCodeStr.startsWith("20612")
        || errorCodeStr.startsWith("20622")) {// 这两类错误码按错误码获取多语言异常信息
            String errorMessage = Messages.getMLS(this.qingContext, errorCodeStr, "\u670d\u52a1\u5668\u51fa\u73b0\u5f02\u5e38",
                    Messages.ProjectName.QING_DATA);
            return ResponseUtil.output(new ResponseErrorWrap(e.getErrorCode(), errorMessage, e));
        }

        // Other codes consult the registered response strategy; with none registered, or one that
        // shows stack traces, the exception itself is output.
        IResponseStrategy responseStrategy = (IResponseStrategy) CustomStrategyRegistrar
                .getStrategy(IResponseStrategy.class);
        if (responseStrategy == null || responseStrategy.isShowStackTrace()) {
            return ResponseUtil.output(e);
        }
        // Otherwise the client gets only the error code and a fixed generic message, with the
        // exception still passed to the wrapper.
        return ResponseUtil.output(new ResponseErrorWrap(e.getErrorCode(), "An Exception occured.", e));

    }

    @Override
    @BehaviorAssociate(behavior = true)
    public byte[] getPreviewDataSysVars(Map<String, String> params) {
        // LinkedHashMap keeps the iteration order of the supported variable set in the output.
        Map<String, String> result = new LinkedHashMap<>(16);
        Set<SystemVarType> systemVarTypes = qingContext.getSupportedSystemVarTypes();
        String systemValue = null;
        for (SystemVarType systemVarType : systemVarTypes) {
            systemValue = qingContext.getSystemVarStringValue(systemVarType);
            // Non-blank values are wrapped in single quotes, so abc becomes 'abc'; blank or null
            // values are replaced by the localized "emptyData" text.
            if (StringUtils.isNotBlank(systemValue)) {
                systemValue = "'" + systemValue + "'";
            } else {
                systemValue = Messages.getMLS(qingContext, "emptyData", "\u6682\u65e0\u6570\u636e", Messages.ProjectName.QING_DATA);
            }
            // Entries are keyed by the enum constant name, so each variable type appears once.
            result.put(systemVarType.name(), systemValue);
        }
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
        return ResponseUtil.output(wrap);
    }

    /**
     * 获取数据预览
     * 
     */
    @Override
    @BehaviorAssociate(behavior = true)
    @LongTimeServiceMethodAnnotation
    public byte[] getPreviewData(Map<String, String> params) {
        String arrjsonEntity = params.get("entities");
        String jsonSources = params.get("sources");
        // A missing or non-numeric "topRows" throws NumberFormatException here, outside the try
        // block.
        int jsonRows = Integer.parseInt(params.get("topRows"));
        Entites entities = ModelDecoder.decode(arrjsonEntity, Entites.class);
        Sources sources = ModelDecoder.decode(jsonSources, Sources.class);
        // Only the first entity chooses the data service and the cache key, though all entities go
        // to the extraction call.
        AbstractEntity abstractEntity = entities.getEntities().get(0);
        IEntityDataService dataExtractor = EntityDataServiceFactory.newDataService(abstractEntity);
        try {
            // 如果之前调用过预览则使用之前的缓存结果
            String cacheKey = getCacheKey(params, CacheType.PREVIEW);
            IGlobalQingSession session = QingSessionUtil.getGlobalQingSessionImpl();
            // 预览 cache key为 entity与source及行数组合md5值 value为缓存 PreviewDataModel JSON 的文件名
            String previewFileName = session.hGet(cacheKey, DigestUtils.md5Hex(arrjsonEntity + jsonSources + jsonRows));
            // Resolves the cached file name to its content; a blank result covers no entry, a
            // missing file and a read failure alike, and each causes recomputation.
            String previewDataInCache = getPreviewDataInCache(previewFileName);
            PreviewDataModel result;
            if (StringUtils.isNotBlank(previewDataInCache)) {
                result = (PreviewDataModel) JsonUtil.decodeFromString(previewDataInCache, PreviewDataModel.class);
            } else {
                result = dataExtractor.getPreviewData(qingContext, jsonRows, entities, sources, getQingFileVisitorMap(
                        abstractEntity, sources));
                //目前每个cacheKey只会有一个value
                //1.为清理无用的数据 2.方便查找
                String fileName = writePreviewDataToCache(JsonUtil.encodeToString(result));
                // All existing fields are removed before the new one is set, so each cache key
                // holds at most one entry.
                List<String> keys = session.hKeys(cacheKey);
                for (String key : keys) {
                    session.hRemove(cacheKey, key);
                }
                // If the write failed, the stored file name is empty, and the next lookup sees a
                // blank name and recomputes.
                session.hSet(cacheKey, DigestUtils.md5Hex(arrjsonEntity + jsonSources + jsonRows), fileName);
            }
            // Expiry is pushed back two hours on both hits and misses, so a preview in use stays
            // cached.
            session.expireAfter(cacheKey, 2, TimeUnit.HOURS);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // A single Entity is tagged with its source's type, falling back to the literal when
            // the source is unknown; any other entity kind is tagged MixedSource.
            String sourceType = "UNKOWN_SOURCE";
            if (abstractEntity instanceof Entity) {
                Entity entity = (Entity) abstractEntity;
                sourceType = sources.getSourceType(entity.getSource(), "UNKOWN_SOURCE");
            } else {
                sourceType = "MixedSource";
            }
            this.interestInBehavior(wrap, 0L, sourceType);
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * 获取所选数据模型中entity对应的真实数据表的所有数据行数
     * 
     */
    @Override
    @LongTimeServiceMethodAnnotation
    public byte[] getDataCount(Map<String, String> params) {
        String arrjsonEntity = params.get("entities");
        String jsonSources = params.get("sources");
        Entites entities = ModelDecoder.decode(arrjsonEntity, Entites.class);
        Sources sources = ModelDecoder.decode(jsonSources, Sources.class);
        try {
            // 如果之前统计过行数则使用之前的缓存结果
            String cacheKey = getCacheKey(params, CacheType.COUNT);
            IGlobalQingSession session = QingSessionUtil.getGlobalQingSessionImpl();
            // The hash field covers only entities and sources JSON, because the count does not
            // depend on a row limit.
            String cacheCount = session.hGet(cacheKey, DigestUtils.md5Hex(arrjsonEntity + jsonSources));
            Long result;
            // On a miss the count is computed from the first entity's data service and stored as
            // its decimal string.
            if (StringUtils.isBlank(cacheCount)) {
                AbstractEntity entity = entities.getEntities().get(0);
                IEntityDataService dataService = EntityDataServiceFactory.newDataService(entity);
                result = dataService.getDataCount(qingContext, entities, sources, getQingFileVisitorMap(entity, sources));

                //目前每个cacheKey只会有一个value
                //1.为清理无用的数据 2.方便查找
                List<String> keys = session.hKeys(cacheKey);
                for (String key : keys) {
                    session.hRemove(cacheKey, key);
                }
                session.hSet(cacheKey, DigestUtils.md5Hex(arrjsonEntity + jsonSources), result.toString());
            } else {
                // A hit parses the stored decimal string back; a non-numeric value would throw
                // NumberFormatException, which is not caught here.
                result = Long.valueOf(cacheCount);
            }
            // Same two-hour expiry renewal as the preview cache, applied on both hits and misses.
            session.expireAfter(cacheKey, 2, TimeUnit.HOURS);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractQingIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Its name is appended to the cache key to separate preview and count entries for the same
     * client and entity.
     */
    enum CacheType {
        PREVIEW, COUNT;
    }

    /**
     * 删除预览及行数所对应的缓存
     * 
     */
    @BehaviorAssociate(behavior = true)
    @LongTimeServiceMethodAnnotation
    public byte[] delCache(Map<String, String> params) {
        // Uses the same key derivation as the readers, so "entities" must be present and decodable
        // here too.
        IGlobalQingSession session = QingSessionUtil.getGlobalQingSessionImpl();
        String previewCacheKey = getCacheKey(params, CacheType.PREVIEW);

        // The temp files named by the preview fields are deleted before the hash is removed,
        // because their names are lost once the hash is gone.
        List<String> hkeys = session.hKeys(previewCacheKey);
        for (String hkey : hkeys) {
            //依次删除其对应的缓存文件
            FileFactory.clearTempFile(QingTempFileType.DS_CACHE, session.hGet(previewCacheKey, hkey));
        }
        session.remove(previewCacheKey);
        // The count cache holds plain values and no files, so removing its key is enough.
        session.remove(getCacheKey(params, CacheType.COUNT));
        return ResponseUtil.output(new ResponseSuccessWrap("ok"));
    }

    /**
     * Decodes "entities" again from the raw parameters, so callers must pass that parameter even
     * when they have already decoded it.
     */
    private String getCacheKey(Map<String, String> params, CacheType cacheType) {
        Entites entities = ModelDecoder.decode(params.get("entities"), Entites.class);
        String entityName = entities.getEntities().get(0).getName();
        // Concatenates client ID, first entity name and cache type with no separator; client c1,
        // entity orders and PREVIEW give c1ordersPREVIEW.
        return ServerRequestInvokeContext.staticGetClientID() + entityName + cacheType.name();
    }

    /**
     * Returns the cached JSON text, or an empty string for a blank name, a missing file, or a read
     * error.
     */
    private String getPreviewDataInCache(String previewFileName) {
        if (StringUtils.isNotBlank(previewFileName)
                && FileFactory.newFileVisitor(QingTempFileType.DS_CACHE, previewFileName).exists()) {
            try {
                byte[] fileContent = FileFactory.getFileContent(QingTempFileType.DS_CACHE, previewFileName);
                // Decodes with the platform default charset, matching the default-charset getBytes
                // used when the file was written.
                return new String(fileContent);
            } catch (IOException e) {
                LogUtil.error("getPreviewDataInCache error ", e);
                return "";
            }
        }
        return "";
    }

    /**
     * Writes the preview JSON to a new DS_CACHE temp file and returns its generated name, or an
     * empty string if writing fails.
     */
    private String writePreviewDataToCache(String previewData) {
        // 缓存预览数据
        IQingFile qingFile = FileFactory.newTempFile(QingTempFileType.DS_CACHE);
        InputStream inputStream = new ByteArrayInputStream(previewData.getBytes());
        try {
            qingFile.write(new CopyWriteCall(inputStream, true), true);
            return qingFile.getName();
        } catch (IOException e) {
            LogUtil.error("writePreviewDataToCache error ", e);
            return "";
        }
    }

    /**
     * 默认返回空映射，子类可重写
     * 
     * @throws QSFileNotFoundException
     */
    protected Map<Entity, IQingFileVisitor> getQingFileVisitorMap(AbstractEntity abstractEntity, Sources sources)
            throws QSFileNotFoundException {
        // The preview and count handlers pass this map on to the data service; the default builds
        // a new empty map on each call.
        return new HashMap<>();
    }

    public byte[] previewRuntimeUserSQL(Map<String, String> params) {
        String sql = params.get("sql");
        try {
            // The SQL text is rewritten by SQLHelper with the current context, and the rewritten
            // text is the payload; failures become error responses through exceptionHandler.
            sql = SQLHelper.previewUserSQL(sql, qingContext);
            return ResponseUtil.output(new ResponseSuccessWrap(sql));
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }
}
