/*
 * Gives tests direct access to the design-time service. When the class loads, it creates a
 * temporary folder and sets qing.filesystem.root to it once. upload writes files into that
 * folder's UPLOAD subfolder. call invokes a DesigntimeServiceImpl method by name through
 * reflection and parses its UTF-8 byte reply as a JSON object.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the design-time service the way DesigntimeServiceMain does, with the file store in a temporary folder.
 */
public class ServiceTestSupport {

    public static final File ROOT;

    static {
        try {
            // A new folder is created each time the class loads in a JVM; ROOT is final and has no
            // other value.
            ROOT = Files.createTempDirectory("qing-files").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("qing.filesystem.root", ROOT.getPath());
    }

    /** The JSON reply of METHOD called with name, value, name, value ... */
    public static JsonObject call(String methodName, String... nameValues) {
        Map<String, String> params = new HashMap<String, String>();
        // Arguments are taken in name/value pairs. An odd count fails with an
        // ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its last
        // value.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        // Each call gets a fresh service whose context user is tester, which is where the tests'
        // CURRENT_USER_ID and CURRENT_USER_NAME values come from.
        DesigntimeServiceImpl service = new DesigntimeServiceImpl();
        service.setQingContext(DesigntimeServiceMain.newQingContext("tester"));
        // The request context is set for this call only and reset to null in finally, even when
        // the method throws.
        ServerRequestInvokeContext.set(new ServerRequestInvokeContext("test-client"));
        try {
            // The target must be public, take exactly one Map and return byte[]. An exception
            // thrown inside it arrives as InvocationTargetException and is rethrown wrapped in
            // IllegalStateException.
            Method method = DesigntimeServiceImpl.class.getMethod(methodName, Map.class);
            byte[] reply = (byte[]) method.invoke(service, params);
            return JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            ServerRequestInvokeContext.set(null);
        }
    }

    /** Puts a file where an upload lands, under the given name. */
    public static void upload(String fileName, byte[] content) throws IOException {
        File folder = new File(ROOT, "UPLOAD");
        // mkdirs runs on every upload. Files.write with default options creates the file or
        // truncates an existing one, so uploading the same name again replaces the earlier
        // content.
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), content);
    }
}
