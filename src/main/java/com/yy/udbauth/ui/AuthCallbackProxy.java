/*
 * Keeps one pending AuthCallback at a time and delivers a single outcome to it on the main thread.
 * setPending stores the callback, operation type and tag, and restarts the timer. Whichever of
 * notifySuccess, notifyCancel or notifyError runs first under the lock posts an InnerRunnable to
 * the main Looper, clears the callback so later notifications are dropped, and logs a ui_log entry
 * with the elapsed time. All state is static, so calling setPending again replaces any callback
 * still waiting.
 */
package com.yy.udbauth.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.a.StatsLogger;
import com.yy.udbauth.ui.tools.AuthCallback;
import com.yy.udbauth.ui.tools.OpreateType;

import org.json.JSONObject;

public class AuthCallbackProxy {

  private static AuthCallback pendingCallback = null;

  private static Object lock = new Object();

  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  private static String pendingTag = null;

  private static OpreateType currentOpType = OpreateType.NONE;

  private static long startTime = System.currentTimeMillis();

  /**
   * Call this before starting an operation. The tag and start time stored here feed reportUiLog
   * for whichever notify call follows.
   */
  protected static void setPending(AuthCallback callback, OpreateType type, String tag) {
    pendingCallback = callback;
    currentOpType = type;
    pendingTag = tag;
    startTime = System.currentTimeMillis();
  }

  public static OpreateType getCurrentOpType() {
    return currentOpType;
  }

  /**
   * event must not be null while a callback is pending, because its user, uid and context are read
   * for the log.
   */
  public static void notifySuccess(final AuthEvent.AuthBaseEvent event, final OpreateType type) {
    synchronized(lock) {
      if(pendingCallback!=null) {
        mainHandler.post(InnerRunnable.forSuccess(event, type, pendingCallback));
        pendingCallback = null;
        reportUiLog(type, "success", event.getUser(), event.getUid(), event.getContext());
      }
    }
  }

  /**
   * For NEXT_VERIFY, the UiController verify state is reset before the cancel is posted. The log
   * records the result as error, with no user or uid.
   */
  public static void notifyCancel(final OpreateType type) {
    synchronized(lock) {
      if(pendingCallback!=null) {
        if (type == OpreateType.NEXT_VERIFY) {
          UiController.getInstance().resetVerify();
        }
        mainHandler.post(InnerRunnable.forCancel(type, pendingCallback));
        pendingCallback = null;
        reportUiLog(type, "error", null, null, "");
      }
    }
  }

  /**
   * The result string includes the code, so code 5 is logged as "error with code=5".
   */
  public static void notifyError(final int code, final OpreateType type) {
    synchronized(lock) {
      if(pendingCallback!=null) {
        mainHandler.post(InnerRunnable.forError(code, type, pendingCallback));
        pendingCallback = null;
        reportUiLog(type, "error with code=" + code, null, null, "");
      }
    }
  }

  protected static void reportUiLog(OpreateType type, String result, String operateId, String uid, String context) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("op_type", type.toString()); //操作类型
      jsonObject.put("result", result); // success/error 根据结果填写
      // Milliseconds since the last setPending, or since the class was loaded if setPending was
      // never called.
      String useTime = Long.toString(System.currentTimeMillis() - startTime);
      // pendingTag + "" turns a null tag into the string "null" instead of passing null.
      StatsLogger.getInstance().log("ui_log", 1, pendingTag + "", operateId,
              uid, context, useTime, jsonObject.toString()
      );
    } catch (Exception e) {
      // JSON or logging failures are only printed, so the notify methods never throw from here.
      e.printStackTrace();
    }
  }

  private static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /**
   * Captures the outcome and the callback when a notify method runs, so the posted task still
   * reaches the callback after pendingCallback is cleared.
   */
  static class InnerRunnable implements Runnable{
    enum Call {onSuccess, onCancel, onError}
    AuthEvent.AuthBaseEvent event;
    OpreateType type;
    AuthCallback callback;
    int errorCode;
    /**
     * Defaults to onCancel, but each factory sets it explicitly.
     */
    Call call = Call.onCancel;

    private InnerRunnable() {}

    public static InnerRunnable forSuccess(AuthEvent.AuthBaseEvent event,OpreateType type,  AuthCallback callback) {
      InnerRunnable runnable = new InnerRunnable();
      runnable.event = event;
      runnable.type = type;
      runnable.callback = callback;
      runnable.call = Call.onSuccess;
      return runnable;
    }

    public static InnerRunnable forCancel(OpreateType type,  AuthCallback callback) {
      InnerRunnable runnable = new InnerRunnable();
      runnable.type = type;
      runnable.callback = callback;
      runnable.call = Call.onCancel;
      return runnable;
    }

    public static InnerRunnable forError(int code, OpreateType type,  AuthCallback callback) {
      InnerRunnable runnable = new InnerRunnable();
      runnable.errorCode = code;
      runnable.type = type;
      runnable.callback = callback;
      runnable.call = Call.onError;
      return runnable;
    }

    @Override
    public void run() {
      // The notify methods post only non-null callbacks. This check still stops run from throwing
      // if a factory is given null.
      if(callback==null) {
        return;
      }

      // Each case reads only the fields its factory set: event for onSuccess and errorCode for
      // onError.
      switch (call) {
        case onSuccess:
          callback.onSuccess(event, type);
          break;
        case onCancel:
          callback.onCancel(type);
          break;
        case onError:
          callback.onError(errorCode, type);
          break;
      }
    }
  }
}
