/*
 * Runs a nearby login from the web layer: start checks that the account's key is on the phone and
 * that discovery permission is granted, then begin starts a NearbyLogin flow. The flow's status
 * events go to JavaScript as "status" events. When the flow reports a code, confirm asks the user
 * through a credential prompt or a dialog, and approval is handed back to the flow. onSent or
 * onFailed then settles the saved start call. The login, pending, dialog and prompt fields are
 * shared, and settle clears all of them at once.
 */
package pub.soapbox.tenna;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "NearbyLogin",
    permissions = {
        @Permission(
            alias = NearbyLoginPlugin.BLUETOOTH,
            strings = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            }
        ),
        @Permission(
            alias = NearbyLoginPlugin.LOCATION,
            strings = {Manifest.permission.ACCESS_FINE_LOCATION}
        )
    })
public class NearbyLoginPlugin extends Plugin {

  // Aliases that must match the @Permission entries above; alias() picks one by SDK level.
  static final String BLUETOOTH = "bluetooth";
  static final String LOCATION = "location";

  // The permission nearby discovery needs: nearby-devices on Android 12+,
  // location below that.
  private static String alias() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? BLUETOOTH : LOCATION;
  }

  // The flow now running; listener callbacks from any other flow compare unequal to it and are
  // dropped.
  private NearbyLogin login;
  // The start call waiting for a result; only settle resolves or rejects it.
  private PluginCall pending;
  private AlertDialog dialog;
  // Held so settle can close an open credential prompt.
  private CancellationSignal prompt;

  @PluginMethod
  public void start(PluginCall call) {
    String pubkey = call.getString("pubkey");
    // The key is checked before any permission request, so an unknown account never triggers the
    // system permission dialog.
    if (pubkey == null || !TennaKeys.has(getContext(), pubkey)) {
      call.reject("This account's key isn't on this phone.");
      return;
    }
    if (getPermissionState(alias()) != PermissionState.GRANTED) {
      // The call is kept across the permission request, and onPermission is invoked with it.
      requestPermissionForAlias(alias(), call, "onPermission");
      return;
    }
    begin(call, pubkey);
  }

  @PermissionCallback
  private void onPermission(PluginCall call) {
    if (getPermissionState(alias()) != PermissionState.GRANTED) {
      call.reject("Tenna needs permission to find nearby devices.", "PERMISSION_DENIED");
      return;
    }
    // The pubkey is read again from the saved call's data.
    begin(call, call.getString("pubkey"));
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              if (login != null) login.cancel();
              // This rejects the pending start call with CANCELED before resolving the cancel
              // call.
              settle(null, "Canceled");
              call.resolve();
            });
  }

  private void begin(PluginCall call, String pubkey) {
    getActivity()
        .runOnUiThread(
            () -> {
              // One flow at a time.
              if (login != null) login.cancel();
              // An earlier start call still pending is rejected as CANCELED before the new call
              // takes its place.
              settle(null, "Canceled");
              pending = call;

              // A callback from a flow that isn't the current one is ignored,
              // so a dying flow can't settle or prompt on the next call's behalf.
              final NearbyLogin[] current = new NearbyLogin[1];
              current[0] =
                  new NearbyLogin(
                      getContext(),
                      pubkey,
                      new NearbyLogin.Listener() {
                        @Override
                        public void onStatus(String state) {
                          if (login != current[0]) return;
                          JSObject data = new JSObject();
                          data.put("state", state);
                          notifyListeners("status", data);
                        }

                        @Override
                        public void onCode(String code, String computer) {
                          if (login != current[0]) return;
                          JSObject data = new JSObject();
                          data.put("state", "comparing");
                          data.put("code", code);
                          data.put("computer", computer);
                          notifyListeners("status", data);
                          confirm(current[0], pubkey, code, computer);
                        }

                        @Override
                        public void onSent(String computer) {
                          if (login != current[0]) return;
                          JSObject data = new JSObject();
                          data.put("computer", computer);
                          settle(data, null);
                        }

                        @Override
                        public void onFailed(String error) {
                          if (login != current[0]) return;
                          settle(null, error);
                        }
                      });
              // Assigned before start(), so callbacks fired during start() already pass the
              // current-flow check.
              this.login = current[0];
              login.start();
            });
  }

  // Resolve or reject the call that started the flow. Safe to call twice; the
  // first call settles the call, the second finds nothing pending.
  private void settle(JSObject resolved, String reason) {
    if (prompt != null) {
      prompt.cancel();
      prompt = null;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }

    // Fields are cleared before resolving, so a second settle, or a callback that checks login,
    // finds nothing to act on.
    PluginCall call = pending;
    pending = null;
    login = null;
    if (call == null) return;

    if (resolved != null) {
      call.resolve(resolved);
    } else {
      // Only the exact reason "Canceled" gets the CANCELED code; other reasons are rejected with
      // no code.
      call.reject(reason, "Canceled".equals(reason) ? "CANCELED" : null);
    }
  }

  private void confirm(
      NearbyLogin forFlow, String pubkey, String code, String computer) {
    AppCompatActivity activity = getActivity();
    // Splits after the third character, so "123456" is shown as "123 456"; the code needs at least
    // three characters or substring throws.
    String shown = code.substring(0, 3) + " " + code.substring(3);
    String account = TennaAccounts.nameOf(getContext(), pubkey);

    String title = "Log in on " + computer + "?";
    String body =
        computer
            + " gets the key to "
            + account
            + ", and can do anything as you until you sign out there.";

    Runnable approve =
        () -> {
          // The prompt or dialog has already closed itself, so the references are dropped without
          // cancelling, and the flow is approved only if it is still current; settling waits for
          // onSent or onFailed.
          prompt = null;
          dialog = null;
          if (login == forFlow) forFlow.approve();
        };
    Runnable cancel =
        () -> {
          // A cancel from a superseded flow's UI does nothing, so it cannot settle the newer call.
          if (login != forFlow) return;
          forFlow.cancel();
          settle(null, "Canceled");
        };

    // With a secure lock screen, approval goes through the device credential
    // or a biometric; otherwise a plain dialog asks.
    KeyguardManager keyguard = getContext().getSystemService(KeyguardManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && keyguard != null
        && keyguard.isDeviceSecure()) {
      askWithCredential(activity, title, "Only if it shows " + shown, body, approve, cancel);
    } else {
      dialog =
          new AlertDialog.Builder(activity, R.style.NsiteDialog)
              .setTitle(title)
              .setMessage("Only if it shows " + shown + ".\n\n" + body)
              .setPositiveButton("Send key", (d, w) -> approve.run())
              .setNegativeButton("Cancel", (d, w) -> cancel.run())
              .setOnCancelListener(d -> cancel.run())
              .show();
    }
  }

  private void askWithCredential(
      Activity activity,
      String title,
      String subtitle,
      String description,
      Runnable approve,
      Runnable cancel) {
    BiometricPrompt.Builder builder =
        new BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setConfirmationRequired(true);
    // The device credential may be offered instead of a biometric.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30+ the allowed authenticators are set directly; older versions use the boolean
      // device-credential flag.
      builder.setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_WEAK
              | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    } else {
      builder.setDeviceCredentialAllowed(true);
    }

    prompt = new CancellationSignal();
    builder
        .build()
        .authenticate(
            prompt,
            activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                approve.run();
              }

              @Override
              public void onAuthenticationError(int code, CharSequence message) {
                // Cleared first, so settle does not cancel a prompt that has already ended; if
                // settle itself caused this error, login is already null and cancel.run returns at
                // its guard.
                prompt = null;
                cancel.run();
              }
            });
  }

  @Override
  protected void handleOnDestroy() {
    // Destroying the plugin stops the flow and rejects any pending start call as CANCELED.
    if (login != null) login.cancel();
    settle(null, "Canceled");
  }
}
