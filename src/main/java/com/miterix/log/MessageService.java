/*
 * Abstract Android service that hands work to a background thread. onCreate starts an asynchronous
 * WorkerHandler. onStartCommand queues each incoming intent as message 0, and the worker thread
 * passes every message to the subclass's processMessage. The helper methods queue further
 * messages, at once or after a delay, through the same handler, and they report failure by their
 * return value instead of throwing. onDestroy stops the worker and clears it, after which every
 * helper fails.
 */
package com.miterix.log;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * 负责Intent等消息的响应处理，消息在{@link WorkerHandler}的线程中分发给{@link #processMessage(Message)}
 **/

public abstract class MessageService extends Service {
    /**
     * Created in onCreate and set to null in onDestroy; every helper below goes through it.
     */
    protected WorkerHandler worker;
    /**
     * Holds the "result" int extra of the latest start intent, or 0 when the intent is null or
     * lacks it.
     */
    protected int result;

    /** 缺省参数值-1，用作消息函数的arg缺省值 **/
    protected int defaultArg = -1;

    /**
     * 消息处理方法，至于每个消息如何处理，由具体子类实现
     * @param msg 消息句柄
     * @return 是否进行过处理
     **/
    protected abstract boolean processMessage(Message msg);

    /**
     * 发送一个新的空消息，通常是一个事件消息，不含任何参数内容
     * @param what 事件id
     * @return 操作结果(0成功，其它失败)
     **/
    protected int sendEmptyMessage(int what) {
        // Both args are 0 and the object is null, so the handler sees only the what code.
        return sendMessage(what, 0, 0, null);
    }


    protected int sendMessageWithArg(int what, int arg) {
        return sendMessage(what, arg, 0, null);
    }

    /**
     * 发送一个新的消息，通常是一个指令消息，带有参数内容或者请求结果等
     * @param what 指令id
     * @param arg1 参数值(int类型)
     * @param arg2 参数值(int类型)
     * @param obj 参数值(对象)
     * @return 操作结果(0成功，其它失败)
     **/
    protected int sendMessage(int what, int arg1, int arg2, Object obj) {
        try {
            // A null worker throws here, and a worker with no handler makes sendToTarget throw;
            // either way the method returns 1.
            Message msg = worker.obtainMessageWithObject(what, arg1, arg2, obj);
            msg.sendToTarget();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * 发送一个带有指定Action的Intent消息
     * @param action Action名称
     * @return 操作结果(0成功，其它失败)
     **/
    protected int sendIntent(String action) {
        try {
            Intent intent = new Intent(action);
            // Uses what code 0 like onStartCommand, but arg1 carries defaultArg (-1) where a start
            // would carry its start id.
            Message msg = worker.obtainMessageWithObject(0, defaultArg, 0, intent);
            msg.sendToTarget();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }


    protected boolean postMessageDelayed(int what, int arg1, long delayMillis) {
        try {
            // The message is built with the worker's handler as target and sent through that same
            // handler, so the delay runs on the worker thread's queue.
            Message msg = worker.obtainMessage(what, arg1, 0);
            Handler handler = getHandler();
            return handler.sendMessageDelayed(msg, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean postMessageWithObjectDelayed(int what, int arg1, Object obj, long delayMillis) {
        try {
            Message msg = worker.obtainMessageWithObject(what, arg1, 0, obj);
            Handler handler = getHandler();
            return handler.sendMessageDelayed(msg, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean postEmptyMessageDelayed(int what, long delayMillis) {
        try {
            Handler handler = getHandler();
            // Returns the handler's own result, so it is false if the message was not queued; a
            // null handler throws and also gives false.
            return handler.sendEmptyMessageDelayed(what, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean postObjectMessageDelayed(int what, Object obj, long delayMillis) {
        try {
            Message msg = worker.obtainMessageWithPayload(what, obj);
            Handler handler = getHandler();
            return handler.sendMessageDelayed(msg, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean removeMessages(int what) {
        try {
            Handler handler = getHandler();
            // Returns true whenever a handler exists, whether or not a matching message was
            // pending.
            handler.removeMessages(what);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean hasMessages(int what) {
        try {
            Handler handler = getHandler();
            return handler.hasMessages(what);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    protected boolean removeAllMessages() {
        try {
            Handler handler = getHandler();
            // A null token removes every pending message and posted callback of this handler.
            handler.removeCallbacksAndMessages(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns null before onCreate and after onDestroy, so the callers' handler calls throw and
     * are caught.
     */
    protected Handler getHandler() {
        if (worker == null) {
            return null;
        }
        return worker.getHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Asynchronous mode gives the worker its own HandlerThread, so processMessage runs off the
        // main thread.
        worker = new ServiceWorker();
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        result = intent != null ? intent.getIntExtra("result", 0) : 0;

        try {
            // The start id goes in arg1 and the intent, even a null one, in obj.
            Message msg = worker.obtainMessageWithObject(0, startId, 0, intent);
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;        // 被系统杀掉后不自动重启
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            // Quits the worker's thread, then clears the field, so later helper calls end in their
            // error result.
            worker.stop();
            worker = null;
        }
        super.onDestroy();
    }


    class ServiceWorker extends WorkerHandler {

        public ServiceWorker() {
            // true selects asynchronous mode.
            super(true);
        }

        @Override
        public boolean processMessage(Message msg) {
            // Forwards to the enclosing service, so a subclass only has to implement
            // processMessage.
            return MessageService.this.processMessage(msg);
        }
    }

}
