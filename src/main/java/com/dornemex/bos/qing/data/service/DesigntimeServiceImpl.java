/*
 * Saves and loads data models. saveModel decodes the request's JSON params into a Box, copies the
 * files of file-backed sources from the upload area into the data-modelling folder, writes the Box
 * as XML under a fresh random name and returns that name. loadModel takes that name, reads the Box
 * through a JVM-wide cache, fixes it on first read, and returns it together with the system
 * variable types the context supports. Both methods use the inherited qingContext and
 * exceptionHandler, so qingContext must be set before loadModel runs. Failures come back as error
 * responses, not thrown exceptions, except those loadModel does not catch.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.exception.ModelPersistenceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.BoxModelGlobalJvmCache;
import com.dornemex.bos.qing.data.model.designtime.DmDynamicData;
import com.dornemex.bos.qing.data.model.designtime.ModelDecoder;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.source.IFileSavable;
import com.dornemex.bos.qing.data.model.runtime.process.FixProcesser;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.response.ResponseSuccessWrap;
import com.dornemex.bos.qing.response.ResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The design-time service: saves and loads data models; the other methods are in the parent.
 */
public class DesigntimeServiceImpl extends AbstractDesigntimeServiceImpl {

    /**
     * Params sources, entities, relations and bizUnionInnerEntityRelations (the last two may be
     * absent); returns the model file name.
     */
    @Override
    public byte[] saveModel(Map<String, String> params) {
        try {
            // The Box is filled from four params; relations and bizUnionInnerEntityRelations go
            // through decodeList, so a missing param gives an empty list instead of null.
            Box box = new Box();
            Sources sources = ModelDecoder.decode(params.get("sources"), Sources.class);
            box.setSources(sources.getSources());
            box.setEntities(ModelDecoder.decode(params.get("entities"), Entites.class).getEntities());
            box.setRelations(decodeList(params.get("relations"), Relation[].class));
            box.setBizUnionInnerEntityRelations(decodeList(params.get("bizUnionInnerEntityRelations"),
                    BizUnionInnerEntityRelations[].class));
            // Uploaded files are copied to the data-modelling folder, which readers look in first.
            for (AbstractSource source : box.getSources()) {
                // Only sources that implement IFileSavable refer to a file; every other source is
                // left as decoded.
                if (source instanceof IFileSavable) {
                    String fileName = ((IFileSavable) source).getFileUrl();
                    IQingFileVisitor upload = FileFactory.newFileVisitor(QingTempFileType.UPLOAD, fileName);
                    // A file that is not in the upload area is skipped rather than failing the
                    // save, so the persistent copy keeps the same file name as the upload.
                    if (upload.exists()) {
                        FileFactory.newFile(QingPersistentFileType.DATAMODELING_DS, fileName).write(
                                new CopyWriteCall(upload.getInputStream(), true), true);
                    }
                }
            }
            // The XML is built in memory first, so if serialising throws, no model file is
            // written.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlUtil.save(box.toXml(), out);
            // Each save gets a new random name and never overwrites an earlier model, so the
            // caller must keep the returned name to load it.
            String modelName = UUID.randomUUID().toString() + ".xml";
            FileFactory.newFile(QingPersistentFileType.DATAMODELING_DS, modelName).write(
                    new CopyWriteCall(new ByteArrayInputStream(out.toByteArray()), true), true);
            return ResponseUtil.output(new ResponseSuccessWrap(modelName));
        } catch (IOException e) {
            // IO failures and runtime failures from any step are wrapped the same way, so the
            // caller sees one persistence error for a failed save.
            return exceptionHandler(new ModelPersistenceException(e));
        } catch (RuntimeException e) {
            return exceptionHandler(new ModelPersistenceException(e));
        }
    }

    /**
     * Param modelName: the file name saveModel returned.
     */
    @Override
    public byte[] loadModel(Map<String, String> params) {
        String modelName = params.get("modelName");
        try {
            // A cache hit skips the file read and the fix below.
            Box box = BoxModelGlobalJvmCache.getInstance().getCached(modelName);
            if (box == null) {
                box = new Box();
                box.fromFile(QingPersistentFileType.DATAMODELING_DS, modelName, true);
                // The fix runs before the Box is cached, so a later cache hit is not fixed again
                // here.
                FixProcesser.fixBoxForDataModeling(qingContext, box);
                BoxModelGlobalJvmCache.getInstance().cacheBox(modelName, box);
            }
            DmDynamicData data = new DmDynamicData();
            data.setBoxModel(box);
            // The types are sent by enum constant name.
            List<String> systemVarTypes = new ArrayList<String>();
            for (SystemVarType systemVarType : qingContext.getSupportedSystemVarTypes()) {
                systemVarTypes.add(systemVarType.name());
            }
            data.setSystemVarTypes(systemVarTypes);
            return ResponseUtil.output(new ResponseSuccessWrap(data));
        } catch (ModelParseException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Null JSON gives an empty list. Otherwise the decoded array is copied into an ArrayList,
     * because Arrays.asList alone is fixed-size and could not be added to.
     */
    private static <T> List<T> decodeList(String json, Class<T[]> arrayClass) {
        List<T> list = new ArrayList<T>();
        if (json != null) {
            list.addAll(Arrays.asList(ModelDecoder.decode(json, arrayClass)));
        }
        return list;
    }
}
