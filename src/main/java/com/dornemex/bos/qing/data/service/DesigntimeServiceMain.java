package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.util.IntegratedHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Command-line host: java -jar qing-data.jar METHOD name=value ... (a value @path is read from
 * that file) calls the service's byte[] METHOD(Map) with a request context and a QingContext and
 * prints the JSON. The user id is the system property qing.userId.
 */
public class DesigntimeServiceMain {

    private static final String USAGE = "usage: METHOD name=value ... (a value @path is read from that file)";

    public static void main(String[] args) throws Exception {
        // Exit code 2 for every usage error, unknown methods included; 0 only after a result is
        // printed.
        if (args.length == 0) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Map<String, String> params = new HashMap<String, String>();
        // Arguments after the method name. A later name=value replaces an earlier one with the
        // same name.
        for (int i = 1; i < args.length; i++) {
            // Split at the first '=', so a value may itself contain '='. "=x" gives an empty name.
            int split = args[i].indexOf('=');
            if (split < 0) {
                System.err.println(USAGE);
                System.exit(2);
            }
            String value = args[i].substring(split + 1);
            // @path reads the whole file as UTF-8, so a literal value cannot start with @.
            if (value.startsWith("@")) {
                value = readFile(value.substring(1));
            }
            params.put(args[i].substring(0, split), value);
        }
        Method method;
        try {
            // Any public method with one Map parameter can be named, inherited ones included,
            // provided it returns byte[].
            method = DesigntimeServiceImpl.class.getMethod(args[0], Map.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || method.getReturnType() != byte[].class) {
            System.err.println("unknown method: " + args[0]);
            System.exit(2);
        }
        DesigntimeServiceImpl service = new DesigntimeServiceImpl();
        service.setQingContext(newQingContext(System.getProperty("qing.userId", "designer")));
        // Each run gets a new random request id on this thread.
        ServerRequestInvokeContext.set(new ServerRequestInvokeContext(UUID.randomUUID().toString()));
        byte[] result = (byte[]) method.invoke(service, params);
        // The response bytes are decoded as UTF-8.
        System.out.println(new String(result, StandardCharsets.UTF_8));
        System.exit(0);
    }

    /**
     * The context of a user's call, filled as the server fills it: the user's name from the user
     * directory.
     */
    public static QingContext newQingContext(String userId) {
        QingContext context = new QingContext(userId);
        context.setSystemVarStringValue(SystemVarType.CURRENT_USER_NAME, IntegratedHelper.getUserName(userId));
        return context;
    }

    private static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
