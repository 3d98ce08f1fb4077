/*
 * Owns an Android Handler whose handleMessage passes each message to the abstract processMessage.
 * The handler runs either on a new HandlerThread (async) or on the Looper of the thread that calls
 * start. Messages get this handler as their target only between start and stop. stop quits the
 * thread and clears the handler, so messages obtained after it have no target.
 */
package com.miterix.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public  abstract class WorkerHandler {

    private LooperHandler handler;

    /**
     * 异步模式下handler所在的线程
     **/

    private HandlerThread handlerThread;

    /** 是否异步调用 **/
    protected boolean async;

    /** 线程名称系列序号 **/
    private final static AtomicInteger threadCounter = new AtomicInteger(1);

    /**
     * 构造函数，实例化通用线程处理器
     * @param asynchronous true为异步，使用新的线程，false为同步，在当前调用线程中执行
     */
	public WorkerHandler(boolean asynchronous) {
        async = asynchronous;
        handlerThread = null;
        handler = null;
    }

    /**
     * 实例化一个新的消息句柄对象，可用来发送消息句柄，进行的新的处理
     * @param what 不同的消息命令id
     * @param arg1 消息命令的参数
     * @param arg2 消息命令的参数
     * @return 返回一个新的消息句柄对象，由Looper来分配处理
     */
    public Message obtainMessage(int what, int arg1, int arg2) {
        return obtainMessageWithObject(what, arg1, arg2, null);
    }

    public Message obtainMessageWithObject(int what, int arg1, int arg2, Object obj) {
        // Message.obtain takes a message from the shared pool; while handler is null (before start
        // or after stop) the message has no target.
        return Message.obtain(handler, what, arg1, arg2, obj);
    }

    public Message obtainMessageWithPayload(int what, Object payload) {
        return obtainMessageWithObject(what, 0, 0, payload);
    }

    /**
     * 开启消息循环处理，异步模式下会创建新的线程
     **/
    public void start() {
        if (async) {
            // The counter starts at 1 and incrementAndGet is called first, so the first thread is
            // named "Handler_Thread_Name_#2".
            handlerThread = new HandlerThread("Handler_Thread_Name_#" + threadCounter.incrementAndGet());

            handlerThread.start();

            // getLooper blocks until the new thread has prepared its Looper, so the handler can be
            // built at once.
            Looper looper = handlerThread.getLooper();
            handler = new LooperHandler(looper);
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so in synchronous mode
            // start must run on a thread that has one.
            handler = new LooperHandler();
        }
    }

    /**
     * 执行分发后的消息执行函数
     * @param msg 消息体
     * @return 返回是否有处理该消息
     **/
    public abstract boolean processMessage(Message msg);

    /**
     * 停止消息的循环处理，并退出线程
     **/
    public boolean stop() {
        boolean quit = false;

        if (handlerThread != null) {
            // In synchronous mode there is no thread, so stop returns false.
            quit = handlerThread.quit();
            handlerThread = null;
        }

        handler = null;    // 不再返回句柄

        return quit;
    }

    public Handler getHandler() {
        return handler;
    }

    private class LooperHandler extends Handler {
        public LooperHandler() {
        }

        public LooperHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that processMessage declines fall through to Handler's default handling.
            if (!processMessage(msg))
                super.handleMessage(msg);
        }
    }
}
