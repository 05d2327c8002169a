/*
 * Background job that runs one of two tasks, chosen by kind, and posts the outcome to a UI
 * handler. Kind 0 reads the display name and at most a 64 KiB prefix of a picked document, then
 * passes them to GuardUtils.inspectFile. It posts either a Spanish report or a fixed failure text
 * to the tools screen. Any other kind loads or reuses the proposal catalog, filters it, and posts
 * either the lists or an error task to the catalog screen. The types of input, payload and extra
 * depend on kind, and index is only forwarded to the posted task.
 */
package app.guard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;

import app.ipc.FileInspection;
import tasks.ResultDisplayTask;

import com.jalnobex.app.GuardToolsActivity;
import com.jalnobex.app.ProposalCatalogActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallSessions implements Runnable {

  /**
   * A CancellationSignal for kind 0, and the filter text for any other kind.
   */
  public final Object extra;

  public final Object payload;

  /**
   * A Context for kind 0. For any other kind it is an already parsed catalog, or null to read the
   * catalog from assets.
   */
  public final Object input;

  public final Activity host;

  public final int index;

  public final int kind;

  public CallSessions(Activity host, Object input, Object payload, Object extra, int index, int kind) {
    this.kind = kind;
    this.host = host;
    this.input = input;
    this.payload = payload;
    this.extra = extra;
    this.index = index;
  }

  @Override
  public final void run() {
    switch(kind) {
      case 0 : {
Uri uri = (Uri) payload;
CancellationSignal signal = (CancellationSignal) extra;
ContentResolver resolver = ((Context) input).getContentResolver();
GuardToolsActivity guard = (GuardToolsActivity) host;
String message;
try {
  String name = "";
  try (Cursor metadata =
      resolver.query(
          uri,
          new String[] {OpenableColumns.DISPLAY_NAME},
          null,
          null,
          null,
          signal)) {
    if (metadata != null && metadata.moveToFirst()) {
      String displayName = metadata.getString(0);
      if (displayName != null) {
        name = displayName;
      }
    }
  }
  // Names over 512 characters end in the generic failure message through the outer catch.
  if (name.length() > 512) {
    throw new IllegalArgumentException();
  }
  byte[] prefix;
  int size = 65536;
  boolean truncated = false;
  try (AssetFileDescriptor assetDescriptor =
      resolver.openAssetFileDescriptor(uri, "r", signal)) {
    // Only regular files are read; pipes, sockets and devices are rejected.
    if (assetDescriptor == null
        || !OsConstants.S_ISREG(Os.fstat(assetDescriptor.getFileDescriptor()).st_mode)) {
      throw new IllegalArgumentException();
    }
    try (InputStream input = assetDescriptor.createInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] bytes = new byte[4096];
      // Reads one byte past the limit to detect truncation.
      while (output.size() <= size) {
        // Cancellation throws OperationCanceledException, which the outer catch turns into the
        // failure message.
        signal.throwIfCanceled();
        // Never requests more than size + 1 - output.size() bytes. A file of exactly 65536 bytes
        // ends with a one-byte request that returns -1, so truncated stays false. A 70000-byte
        // file stops at 65537 bytes and is marked truncated.
        int read = input.read(bytes, 0, Math.min(bytes.length, size + 1 - output.size()));
        if (read < 0) {
          break;
        }
        // A zero-length read would never advance the loop, so it counts as a failure.
        if (read == 0) {
          throw new IOException();
        }
        output.write(bytes, 0, read);
      }
      byte[] captured = output.toByteArray();
      truncated = captured.length > size;
      prefix = Arrays.copyOf(captured, Math.min(captured.length, size));
      // The working copies are zeroed once the prefix is taken. The prefix itself is zeroed in the
      // finally below, even if inspection throws.
      Arrays.fill(captured, (byte) 0);
      Arrays.fill(bytes, (byte) 0);
    }
  }
  FileInspection inspection;
  try {
    inspection = GuardUtils.inspectFile(name, prefix, truncated);
  } finally {
    Arrays.fill(prefix, (byte) 0);
  }
  List<String> findings = inspection.findings;
  StringBuilder text =
      new StringBuilder()
          .append(findings.isEmpty() ? "Contenido sin verificar" : "Hay señales que revisar")
          .append("\n\nNombre: ")
          .append(inspection.name)
          .append("\nCabecera compatible con: ")
          .append(inspection.headerType)
          .append("\nBytes examinados: ")
          .append(inspection.bytesExamined)
          .append("\n\n");
  for (String s : findings) text.append("• ").append(s).append("\n\n");
text.append("Esta revisión no verifica si el archivo contiene malware. No se ha ejecutado, mostrado ni descomprimido. No autoriza abrirlo en otra app.");
message = text.toString();
} catch (Exception e) {
  message =
      "Revisión no completada: el archivo no está disponible, excede los límites o su proveedor no es compatible. Su contenido sigue sin verificar.";
}
guard.mainHandler.post(new ResultDisplayTask(index, 5, guard, message));
} break;
      default : {
AssetManager assets = (AssetManager) payload;
String filter = (String) extra;
ProposalCatalogActivity catalog = (ProposalCatalogActivity) host;
Handler handler = catalog.handler;

try {
  JSONArray parsed;
  if (input != null) {
    parsed = (JSONArray) input;
  } else {
    try (InputStream stream = assets.open("proposals.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // An interrupt returns without posting anything, so the screen gets neither a result nor
        // an error.
        if (Thread.currentThread().isInterrupted()) return;
        if (output.size() + read > 2_500_000) {
          throw new IOException();
        }
        output.write(buffer, 0, read);
      }
      parsed = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }
  }
  // More than 4,000 entries is handled like any other failure, through ErrorDisplayTask.
  if (parsed.length() > 4_000) {
    throw new IOException();
  }
  java.util.ArrayList<JSONObject> filtered = new java.util.ArrayList<>();
  for (int i = 0; i < parsed.length(); i++) {
    if (Thread.currentThread().isInterrupted()) return;
    JSONObject value = parsed.getJSONObject(i);
    // An empty filter keeps every entry. Otherwise an entry matches when its id text equals the
    // filter or its lowercased title contains it. The filter is not lowercased here. A missing id
    // reads as 0, so the filter "0" matches entries without an id.
    if (filter.isEmpty()
        || Integer.toString(value.optInt("id")).equals(filter)
        || value.optString("title")
            .toLowerCase(java.util.Locale.ROOT)
            .contains(filter)) {
      filtered.add(value);
    }
  }
  // Passes the full parsed list along with the filtered one.
  handler.post(
      new workers.AccessLinkWorker(
          catalog,
          index,
          parsed,
          filtered,
          1));
} catch (Exception error) {
  handler.post(
      new tasks.ErrorDisplayTask(catalog, index, 4));
}
}
    }
  }
}
