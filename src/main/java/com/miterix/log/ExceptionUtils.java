package com.miterix.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The exception's full stack trace, causes included; never null. */
    public static String describe(Throwable throwable) {
        if (throwable == null) return "";
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
