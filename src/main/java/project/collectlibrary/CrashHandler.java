package project.collectlibrary;

import com.tt.memorymonitorlib.MessageHandlerInterface;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The process's uncaught-exception handler, installed when first asked for: it reports a crash's
 * stack trace to the monitoring handler as type "crash", then passes the crash on to the handler
 * that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    private MessageHandlerInterface messageHandlerInterface;

    private CrashHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void setMessageHandlerInterface(MessageHandlerInterface messageHandlerInterface) {
        this.messageHandlerInterface = messageHandlerInterface;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (messageHandlerInterface != null) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            messageHandlerInterface.messageHandler(trace.toString(), "crash");
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
