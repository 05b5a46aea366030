/*
 * Handles a remote device wipeout in two steps. convert clears all local notes, settings, alarm
 * schedules, stored auth and backups on the main thread, and blocks the calling thread until that
 * finishes. It then hands back a converter that, once given a ColornoteToken, tells the server
 * through the JSON-RPC method deviceWipeoutComplete that the wipe is done. Within convert, the
 * clear finishes before the converter is returned.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.db.convert.IdentityConverter;
import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.InternalPrefs;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcTransport;
import com.sylalor.colornote.util.converter.Converter;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class DeviceWipeoutHandler
    implements Converter<String, Converter<ColornoteToken, String>> {
  private final Context context;
  private final ColorNoteComponent app;
  private final EventRegistry eventBus;

  private final Looper mainLooper = Looper.getMainLooper();
  private final Handler mainHandler = new Handler(mainLooper);

  public DeviceWipeoutHandler(Context context, ColorNoteComponent app, EventRegistry eventBus) {
    this.context = context;
    this.app = app;
    this.eventBus = eventBus;
  }

  private void clearLocalData() {
    // Listeners hear AccountChanged before any data is removed, and the wipe-out mark is set last,
    // after every clear step.
    eventBus.dispatch(SyncEventType.AccountChanged, null);
    NoteQuery.clearAll(context);
    NoteSettings.clearAll(context);
    InternalPrefs.clearAlarmSchedule(context);
    AuthStorage.clear(context);
    new BackupPaths(context).clear();
    InternalPrefs.setWipeOutMark(context);
  }

  public void runOnMainAndWait() throws InterruptedException {
    // The semaphore starts with no permits, so acquire blocks until the posted runnable releases
    // one after clearLocalData returns. This must not run on the main thread: the wait would block
    // the very looper that has to run the runnable.
    Semaphore semaphore = new Semaphore(0);

    Runnable methodCall =
        new Runnable() {
          @Override
          public void run() {
            clearLocalData();
            semaphore.release();
          }
        };

    mainHandler.post(methodCall);
    semaphore.acquire();
  }

  /*
    本方法提供了
    * 同步  「清理本地数据」  塞入 Handler 并等待完成
    * 返回的转换器 【通知服务端】
  */
  @Override
  public Converter<ColornoteToken, String> convert(String jsonData) throws InterruptedException {
    runOnMainAndWait();

    return new Converter<ColornoteToken, String>() {
      @Override
      public String convert(ColornoteToken token) {
        sendWipeoutComplete(token);
        // The returned string is always empty; only the side effect of the server call matters.
        return "";
      }
    };
  }

  public void sendWipeoutComplete(ColornoteToken token) {
    JsonRpcTransport connection = app.getJsonRpcTransport();
    JsonRpcClient client = new JsonRpcClient<>(connection);

    HashMap deviceWipeoutRequest =
        new HashMap<>();

    String methodName = "deviceWipeoutComplete";
    IdentityConverter requestEncoder = new IdentityConverter<>();
    IdentityConverter responseDecoder = requestEncoder;

    /* 通知已经完成, 不用考虑响应 */
    try {
      client.call(
              methodName, deviceWipeoutRequest, token, requestEncoder, responseDecoder);
    } catch (JsonRpcErrorException ignored) {
      // the answer does not matter
    }
  }
}
