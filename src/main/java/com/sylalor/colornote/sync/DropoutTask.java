/*
 * Removes the active sync account from the server, off the main thread. The AsyncTask calls
 * listener.onStart before the work starts. On a background thread it then opens a writable
 * database, finds the active account, and POSTs to the dropout endpoint with the device token in a
 * header. The outcome comes back to listener.onResult as one DropoutResult; each failure path
 * sends one debug report and maps to a result code instead of throwing.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.sync.http.HttpHeaders;
import com.sylalor.colornote.sync.http.HttpRequest;
import com.sylalor.colornote.sync.http.HttpResponse;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.error.SyncConnectionException;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.net.URI;

public class DropoutTask extends AsyncTask<String, Integer, DropoutTask.DropoutResult> {

  private final Reporter reporter;
  private final SyncConnectionFactory database;
  private final HttpTransport syncClient;
  private final URI serverUri;
  private final DropoutListener listener;

  public DropoutTask(Reporter reporter,
                     SyncConnectionFactory database,
                     HttpTransport syncClient,
                     URI serverUri,
                     DropoutListener listener) {
    this.reporter = reporter;
    this.database = database;
    this.syncClient = syncClient;
    this.serverUri = serverUri;
    this.listener = listener;
  }

  public static DropoutTask create(Context context, DropoutListener listener) {
    ColorNoteComponent app = ComponentRegistry.instance.getComponent(context);
    return createWithApp(app, listener);
  }

  public static DropoutTask createWithApp(ColorNoteComponent app, DropoutListener listener) {
    Reporter reporter = app.getReporter();
    SyncConnectionFactory database = app.getSyncConnectionFactory();
    HttpTransport syncClient = app.getHttpTransport();
    // The server base URI comes from ServerConfig, and the endpoint path is resolved against it.
    URI serverUri = ServerConfig.BASE_URI;

    return new DropoutTask(
        reporter,
        database,
        syncClient,
        serverUri,
        listener);
  }

  private DropoutResult dropout() {
    // Declared outside the try so that the finally block can close the database whatever path
    // dropoutAccount takes.
    NoteItem db = null;
    try {
      db = database.openWritable();
      return dropoutAccount(db);
    } catch (SyncConnectionException ex) {
      ReportBuilder report = reporter.newReport();
      report.once();
      report.debug("DropoutTask");
      report.setThrowable(ex);
      report.setParam("DatabaseOpen failed");
      report.send();
      return DropoutResult.ERROR_DATABASE;
    } catch (IOException e) {
      ReportBuilder report = reporter.newReport();
      report.once();
      report.debug("DropoutTask");
      report.setThrowable(e);
      report.setParam("IOException");
      report.send();
      return DropoutResult.ERROR_NETWORK;
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  private DropoutResult dropoutAccount(NoteItem db) throws IOException {
    AccountManager accountManager = new AccountManager();
    Account account;
    try {
      account = accountManager.findActiveAccount(db);
    } catch (ProcessingException e) {
      ReportBuilder report = reporter.newReport();
      report.once();
      report.debug("DropoutTask");
      report.setThrowable(e);
      report.setParam("account is null");
      report.send();
      return DropoutResult.ERROR_DATABASE;
    }

    if (account == null) {

      ReportBuilder report = reporter.newReport();
      report.once();
      report.debug("DropoutTask");
      report.setParam("account is null");
      report.send();
      return DropoutResult.ERROR_ACCOUNT;
    }

    ColornoteToken deviceToken = account.token;
    if (deviceToken == null) {

      ReportBuilder report = reporter.newReport();
      report.once();
      report.debug("DropoutTask");
      report.setParam("deviceToken is null");
      report.send();
      return DropoutResult.ERROR_ACCOUNT;
    }

    HttpHeaders headers = new HttpHeaders();
    // The device token authenticates the request, and its header name comes from the token itself.
    headers.add(deviceToken.getHeaderName(), deviceToken.token);

    // The leading slash makes the path absolute, so it replaces any path in the base URI and keeps
    // only the scheme and authority.
    URI endpointUri = serverUri.resolve("/api/v1/dropout");

    HttpRequest request = new HttpRequest("POST", endpointUri, headers);
    HttpResponse response = syncClient.execute(request);

    try {
      // Any 4xx or 5xx status gives ERROR_SERVER. Every lower status, redirects included, counts
      // as success, and the response is closed in both cases.
      if (response.getStatusCode() >= 400) {

        ReportBuilder report = reporter.newReport();
        report.once();
        report.debug("DropoutTask");
        report.setParam("error response:" + response.getStatusCode());
        report.send();

        return DropoutResult.ERROR_SERVER;
      }
    } finally {
      response.close();
    }

    return DropoutResult.SUCCESS;
  }

  @Override
  protected DropoutResult doInBackground(String... ons) {
    return dropout();
  }

  @Override
  protected void onPostExecute(DropoutResult result) {
    listener.onResult(result);
  }

  @Override
  protected void onPreExecute() {
    listener.onStart();
  }

  /**
   * ERROR_DATABASE covers both a failed open and a failed account lookup; ERROR_ACCOUNT covers a
   * missing account or a missing device token.
   */
  public enum DropoutResult {
    SUCCESS, ERROR_NETWORK, ERROR_SERVER, ERROR_DATABASE, ERROR_ACCOUNT
  }


  public interface DropoutListener {
    void onStart();
    void onResult(DropoutResult result);
  }
}
