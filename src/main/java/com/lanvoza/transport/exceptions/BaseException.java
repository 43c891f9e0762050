/*
 * Abstract base for the transport exceptions, with the four standard constructors and static
 * helpers that render a throwable and its whole cause chain as one string.
 */
package com.lanvoza.transport.exceptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Fills a fresh StringWriter through the two-argument overload and returns its text.
     */
    public static String joinStackTrace(Throwable e) {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            joinStackTrace(e, writer);
            return writer.toString();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
        }
    }

    public static void joinStackTrace(Throwable e, StringWriter writer) {

        PrintWriter printWriter = null;

        try {
            printWriter = new PrintWriter(writer);

            // Walks the cause chain: prints each throwable's toString, then its frames as
            // tab-indented "at" lines, then moves to getCause until it is null.
            while (e != null) {

                printWriter.println(e);
                StackTraceElement[] trace = e.getStackTrace();

                for (int i = 0; i < trace.length; i++)
                    printWriter.println("\tat " + trace[i]);

                e = e.getCause();

                // The separator is printed only between links, so a throwable with no cause gets
                // no trailing "Caused by" line.
                if (e != null)
                    printWriter.println("Caused by:\r\n");
            }

        } finally {
            if (printWriter != null)
                printWriter.close();
        }
    }

    public BaseException() {
        super();
    }

    public BaseException(String msg) {
        super(msg);
    }

    public BaseException(Throwable throwable) {
        super(throwable);
    }

    public BaseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
