package com.jalrorel.sdk.license.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;

import java.io.ByteArrayOutputStream;

final class BillingManager extends ValueList {

  private String serverUrl = null;

  String purchaseUrl = null;

  private int[] purchaseCounts = null;

  Dialog dialog = null;

  ProgressDialog progressDialog = null;

  boolean pending = false;

  String lastError = null;

  private static final byte[] EMPTY_BYTES = {};

  int silentMode = 0;

  static final Object lock = new Object();

  @Override
  public final String getName() {
    return "eCap Direct Billing";
  }

  @Override
  public final void initialize() {
    String serverTemplate = Stats.getValue("ECAP_SURL");
    String purchaseTemplate = Stats.getValue("ECAP_PURL");

    boolean prodAll = loadValues("ECAPPRDCTS");
    boolean prodDemo = loadDefault("ECAPPRDCTS_DMO");

    if (serverTemplate != null && purchaseTemplate != null && (prodAll || prodDemo)) {
      silentMode = Stats.getFlag("ECAP_SILENT_MODE", false) ? 1 : 0;

      purchaseCounts = new int[getValues().length];

      synchronized (EMPTY_BYTES) {
        try {
          DataReader dataReader =
            SdkHelper.loadStream(new String(EMPTY_BYTES));
          dataReader.readInts(purchaseCounts);
          SdkHelper.closeQuietly(dataReader);
        } catch (Exception e) {
        }
      }

      String cp = "";
      String ne = "";

      cp = SdkHelper.urlEncode(cp + SdkHelper.getPlatformName());
      ne = SdkHelper.urlEncode(Build.MANUFACTURER + " " + Build.MODEL);

      serverUrl = SdkHelper.replaceEach(serverTemplate, new String[]{"", ""}, new String[]{cp, ne});
      purchaseUrl = SdkHelper.replaceEach(purchaseTemplate, new String[]{"", ""}, new String[]{cp, ne});

      startTask(0, new Object[]{getValues(), null}, false);
    }
  }

  @Override
  public final void dispose() {
  }

  /**
   * Runs task 2 and waits for it to finish; the given arguments are not used.
   */
  static Object runOpeningTask(BillingManager manager, int execType, Object params,
                               boolean startOnUIThread) {
    return manager.runTaskAndWait(2, null, true);
  }

  /**
   * Full purchase flow: queries the price, asks for confirmation, shows the
   * purchase page when not in silent mode and then checks the result.
   *
   * @param manager the billing manager.
   * @param productId ID del producto en el servicio
   * @param message dialog title; the billing name is used when null.
   */
  static void purchase(BillingManager manager, String productId, String message) {
    manager.pending = false;
    String error = null;
    try {
      error = null;
      manager.runTaskAndWait(2, null, true);
      manager.runTaskAndWait(4, null, true);
      SdkHelper.sleepQuietly(333L);
      synchronized (lock) {
        int[] status = manager.requestStatus(productId);
        manager.runTaskAndWait(5, null, true);
        if (status[0] == 0) {
          int price = status[2];
          String priceText = price / 100 + "." + price % 100;
          if (!PlatformHelper.showDialogAndGetResult(
                  message == null ? manager.getName() : message,
                  SdkHelper.replaceAll("", "", priceText),
                  Stats.getValue(Stats.positiveButton),
                  Stats.getValue(Stats.negativeButton))) {
            return;
          }
          if (manager.silentMode == 0) {
            manager.runTaskAndWait(4, null, true);
            SdkHelper.sleepQuietly(333L);
            byte[] page = SdkHelper.sendHttpRequest(
                    SdkHelper.replaceAll(manager.purchaseUrl, "", productId), "", null);
            manager.runTaskAndWait(5, null, true);
            if (page == null) {
              error = errorMessageFor(-666);
              return;
            }
            String html = SdkHelper.decodeUtf(page, false);
            manager.pending = true;
            manager.lastError = null;
            manager.runTaskAndWait(6, html, true);
            // wait until the purchase page is closed
            while (manager.pending) {
              SdkHelper.sleepQuietly(50L);
            }
            manager.runTaskAndWait(7, html, true);
            if (manager.lastError != null) {
              error = manager.lastError;
              return;
            }
          }
          manager.runTaskAndWait(4, null, true);
          SdkHelper.sleepQuietly(333L);
          if (manager.silentMode == 0) {
            manager.processPurchaseOnce(productId, true, message);
          } else {
            manager.purchaseAndNotify(productId, true, message);
          }
          manager.runTaskAndWait(5, null, true);
          return;
        }
        error = errorMessageFor(status[1]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      manager.runTaskAndWait(5, null, true);
      manager.runTaskAndWait(3, null, true);
      if (error != null) {
        PlatformHelper.showDialogAndGetResult(
                message == null ? manager.getName() : message,
                error,
                Stats.getValue(Stats.positiveButton), null);
      }
    }
  }

  /**
   * Checks the purchase against the status server without showing messages;
   * the given flag is not used.
   */
  static void processPurchaseQuietly(BillingManager manager, String productId,
                                     boolean showMessages, String message) {
    manager.processPurchaseOnce(productId, false, message);
  }

  /**
   * Clears the pending flag; the given value is not used.
   */
  static boolean cancelPending(BillingManager manager, boolean value) {
    manager.pending = false;
    return false;
  }

  /**
   * Validates the purchase against the purchase server and shows the result.
   *
   * @param productId ID del producto en el servicio
   * @param showMessages not used; messages are always shown.
   * @param message dialog title; the billing name is used when null.
   */
  private void purchaseAndNotify(String productId, boolean showMessages,  String message) {
    processPurchase(productId, true, message, true);
  }

  /**
   *
   * @param productId a product ID.
   * @param showMessages true to show the result dialogs.
   * @param message dialog title; the billing name is used when null.
   * @param validateServer validate the purchase against the Ecap server.
   */
  private void processPurchase(String productId, boolean showMessages,  String message,
                                      boolean validateServer) {
    synchronized (lock) {
      try {
        int[] purchaseResult = null;
        if (validateServer) {
          purchaseResult = parseStatus(SdkHelper.replaceAll(purchaseUrl, "", productId));
        } else {
          purchaseResult = requestStatus(productId);
        }

        switch (purchaseResult[0]) {
          case 0:
            int purchases = purchaseResult[1];
            int purchaseCount = getPurchaseCount(productId);
            if (purchases > purchaseCount) {
              for (int i = 0; i < purchases - purchaseCount; i++) {
                Scheduler.postEvent(0, indexOf(productId), -1, -1, 6, -1);
              }
              try {
                purchaseCounts[indexOf(productId)] = Math.max(0, purchases);
                saveCounts();
              } catch (Exception e) {
                e.printStackTrace();
              }
              if (showMessages) {
                PlatformHelper.showDialogAndGetResult(
                        message == null ? getName() : message,
                        "Compra realizada satisfactoriamente.",
                        Stats.getValue(Stats.positiveButton), null);
              }
            }
            break;
          case 1:
            if (showMessages) {
              int code = purchaseResult[1];
              Scheduler.postEvent(3, indexOf(productId), -1, -1, 6, -1);
              PlatformHelper.showDialogAndGetResult(
                      message == null ? getName() : message,
                      errorMessageFor(code),
                      Stats.getValue(Stats.positiveButton), null);
            }
            break;
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   *
   * @param productId a product ID.
   */
  private int[] requestStatus(String productId) {
    return parseStatus(SdkHelper.replaceAll(serverUrl, "", productId));
  }

  /**
   *
   * @param productId a product ID.
   * @param showMessages true to show the result dialogs.
   * @param message dialog title; the billing name is used when null.
   */
  private void processPurchaseOnce(String productId, boolean showMessages, String message) {
    processPurchase(productId, showMessages, message, false);
  }

  /**
   * Starts a task and waits until it has finished.
   *
   * @param execType the task type.
   */
  private Object runTaskAndWait(int execType, Object params,
                                       boolean startOnUIThread) {
    DialogTask outerTask = startTask(execType, params, startOnUIThread);

    while (outerTask.action != -1) {
      SdkHelper.sleepQuietly(30L);
    }
    return null;
  }

  /**
   *
   * @param execType the task type.
   */
  private DialogTask startTask(int execType, Object params, boolean startOnUIThread) {
    DialogTask task = new DialogTask(this, execType, params);
    if (startOnUIThread) {
      AppContext.activity.runOnUiThread(task);
    } else {
      new Thread(task).start();
    }
    Thread.yield();
    return task;
  }

  private int getPurchaseCount(String productId) {
    int result = 0;
    try {
      result = purchaseCounts[indexOf(productId)];
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private static int[] parseStatus(String resultJson) {
    int[] result = new int[]{1, -1};
    try {
      byte[] parsed = SdkHelper.sendHttpRequest(resultJson, "", null);
      if (parsed == null) {
        result = new int[]{1, -666};
      } else {
        String[] tokens = SdkHelper.splitString(
                SdkHelper.decodeUtf(parsed, false), '|');
        if (tokens != null && tokens.length > 0) {
          result = new int[tokens.length];
          result[0] = !"".equals(tokens[0]) ? 1 : 0;
          for (int i = 1; i < result.length; i++) {
            result[i] = Integer.parseInt(tokens[i]);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private static final String errorMessageFor(int val) {
    String msg;
    switch (val) {
      case 100:
        msg = new String("Lo sentimos, la compra no se ha efectuado. " +
                "Comprueba que tienes WiFi desactivado y la conexion de DATOS habilitada.");
        break;
      case 200:
        msg = new String("La compra no se efectuo. " +
                "Probablemente no tengas suficiente saldo.");
        break;
      case -666:
        msg = new String("La conexión con el servidor falló. " +
                "Comprueba tu conexión a Internet.");
        break;
      default:
        msg = new String("La compra no pudo realizarse. " +
                "Por favor, comprueba tu conexión a Internet.");
        if (val >= 0) {
          msg += " (error: " + val + ")";
        }
    }
    return msg;
  }

  private void saveCounts() {
    synchronized (EMPTY_BYTES) {
      try {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(byteOut);
        writer.writeInts(purchaseCounts);
        SdkHelper.closeQuietly(writer);
      } catch (Exception e) {
      }
    }
  }
}
