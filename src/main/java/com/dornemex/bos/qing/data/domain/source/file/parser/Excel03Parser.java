/*
 * Drives Apache POI's event-based reader over legacy .xls workbooks, pushing records to listeners
 * instead of loading the whole workbook. The first parse resolves a path in the persistent
 * data-modeling store, falls back to the temporary upload store, and runs the caller's prepared
 * HSSFRequest. The second wraps an XlsListener for one table in missing-record and format-tracking
 * listeners and runs the abortable event loop. Both close the stream on exit and turn POI and I/O
 * failures into file-source exceptions.
 */
package com.dornemex.bos.qing.data.domain.source.file.parser;

import com.dornemex.bos.qing.data.domain.source.file.handler.AbortableFormatTrackingHSSFListener;
import com.dornemex.bos.qing.data.domain.source.file.handler.AbortableMissingRecordAwareHSSFListener;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsListener;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceEncipheredException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileAccessException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileParseException;
import com.dornemex.bos.qing.data.exception.file.hssf.DataSourceExceptionHSSFUserException;
import com.dornemex.bos.qing.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.CloseUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class Excel03Parser {

	public static void parse(String path, HSSFRequest request)
			throws AbstractSourceException {
		POIFSFileSystem fs = null;
		HSSFEventFactory factory = new HSSFEventFactory();

		InputStream sis = null;
		IQingFileVisitor file = FileFactory.newFileVisitor(QingPersistentFileType.DATAMODELING_DS, path);
		// Files not yet saved to data modeling are looked up among temporary uploads under the
		// same path.
		if(!file.exists()){
			file = FileFactory.newFileVisitor(QingTempFileType.UPLOAD, path);
		}
		try {
			sis = file.getInputStream();
		} catch (FileNotFoundException e) {
			// sis is still null here because getInputStream threw before assigning it.
			CloseUtil.close(new Closeable[]{sis});
			throw new FileSourceFileNotFoundException(e);
		} catch (IOException e) {
			CloseUtil.close(new Closeable[]{sis});
			throw new FileSourceFileAccessException(e);
		}
		try {
			// Reading the OLE2 container is where a password-protected file surfaces as
			// EncryptedDocumentException, which is reported as enciphered.
			fs = new POIFSFileSystem(sis);
			factory.processWorkbookEvents(request, fs);
		} catch (IOException ex) {
			throw new FileSourceFileParseException(ex);
		} catch (EncryptedDocumentException e) {
			throw new FileSourceEncipheredException("File source has been Enciphered.");
		} finally {
			CloseUtil.close(new Closeable[]{sis});
		}
	}

	public static void parse(XlsSheetContentsHandler handler,
                             InputStream fileInputStream, String tableName) throws AbstractSourceException,
			DataSourcePersistenceException {
		try {
			HSSFEventFactory factory = new HSSFEventFactory();
			HSSFRequest request = new HSSFRequest();
			XlsListener listener = new XlsListener(handler,tableName);
			// listener is declared as XlsListener and assigned to AbortableHSSFListener without a
			// cast, so this check holds and the abortable branch runs.
			if (listener instanceof AbortableHSSFListener) {
				AbortableHSSFListener al = listener;

				// formatListener wraps abortableListener, which wraps the XlsListener. The request
				// feeds every record to the outermost one, and XlsListener also keeps a reference
				// to formatListener.
				AbortableMissingRecordAwareHSSFListener abortableListener = new AbortableMissingRecordAwareHSSFListener(
						al);

				// ensure that data formatting records are included
				AbortableFormatTrackingHSSFListener formatListener = new AbortableFormatTrackingHSSFListener(
						abortableListener);
				// 添加格式化处理
				listener.setFormatListener(formatListener);
				// 监听全部Record
				request.addListenerForAllRecords(formatListener);
				// The abortable loop lets the listener stop reading early instead of walking the
				// whole workbook.
				factory.abortableProcessWorkbookEvents(request,
						new POIFSFileSystem(fileInputStream));

				return;
			}
			// 设置监听器
			request.addListenerForAllRecords(listener);

			// 开始解析
			factory.processWorkbookEvents(request, new POIFSFileSystem(
					fileInputStream));
		} catch (ExcelReadEndException e) {
			// 处理完成才会抛出，不用处理
		} catch (DataSourceExceptionHSSFUserException e) {
			// Unwraps the project exception that a listener carried through POI's
			// HSSFUserException, so callers see its original type.
			throw e.getCause();
		} catch (HSSFUserException e) {
			throw new FileSourceFileParseException(e);
		} catch (EncryptedDocumentException e) {
			throw new FileSourceEncipheredException(tableName + "'s source has been Enciphered.");
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			// The caller's stream is closed here, so the caller must not reuse it after this call.
			CloseUtil.close(new Closeable[]{fileInputStream});
		}
	}

}
