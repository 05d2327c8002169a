/*
 * Checks the self-update flow against UpdateServerStandIn. The check button runs a worker thread
 * that reads a signed release manifest, downloads the file, checks its size, hash and signer, and
 * hands it to the package installer, showing the outcome as status text. Each test publishes a
 * release: version name, version code, declared bytes, served bytes, certificate digest and a flag
 * for signing with another key. It then reads the status once the thread ends. Further tests cover
 * the periodic job and its switch, skipping during a call, and the receiver handling installer
 * status for the stored session.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;

import testsupport.UpdateServerStandIn;

/** The update screen against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppSelfUpdateTest {
    /**
     * 64 hex characters, shaped like a SHA-256 certificate digest, used where no install is
     * reached.
     */
    private static final String CERT = "ab".repeat(32);
    private final Context context = RuntimeEnvironment.getApplication();
    private UpdateServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // No update screen of an earlier test is visible.
        AppUpdateActivity.currentActivity = null;
        // Each test gets its own server, started before the app is configured against it.
        server = new UpdateServerStandIn().start();
        // Paired with restoreTrust in stopServer, so the change is undone after every test.
        server.trustInThisProcess();
        server.configure(context);
    }

    @After
    public void stopServer() {
        // Stopped before trust is restored, the reverse of setup order.
        server.stop();
        server.restoreTrust();
    }

    /** Opens the screen, presses "Comprobar y actualizar" and returns the status shown after the check. */
    private String checkAndUpdate() throws Exception {
        ActivityController<AppUpdateActivity> controller = Robolectric.buildActivity(AppUpdateActivity.class).setup();
        AppUpdateActivity activity = controller.get();
        assertEquals("Comprobar y actualizar", activity.checkButton.getText().toString());
        activity.checkButton.performClick();
        // The button stays disabled while a check runs, so a second one cannot start.
        assertFalse(activity.checkButton.isEnabled());
        // This waits up to 20 s for the worker; its result is posted to the main looper, which is
        // drained next.
        activity.updateThread.join(20_000);
        shadowOf(Looper.getMainLooper()).idle();
        // The button is enabled again once the result is shown.
        assertTrue(activity.checkButton.isEnabled());
        return activity.statusView.getText().toString();
    }

    @Test
    public void upToDateWhenNoNewerRelease() throws Exception {
        // A release with version code 1 is reported as nothing newer.
        server.publish("1.0", 1, new byte[]{1, 2, 3}, new byte[]{1, 2, 3}, CERT, false);
        assertEquals("Ya tienes la última versión de Android. Las mejoras web llegan solas.", checkAndUpdate());
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndCommittedToThePackageInstaller() throws Exception {
        android.content.pm.Signature signer = new android.content.pm.Signature(new byte[]{0x30, 0x01, 0x02});
        StringBuilder cert = new StringBuilder();
        // The expected certificate is the lowercase hex SHA-256 of the signer's bytes; for
        // example, a digest byte 0x0a becomes "0a".
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())) {
            cert.append(String.format("%02x", b));
        }
        byte[] apk = "release 1.1".getBytes();
        // Declared and served bytes match, and the certificate is the signer's digest.
        server.publish("1.1", 2, apk, apk, cert.toString(), false);
        // The host plays the package parser: this archive is IxteRen 2, signed by that signer.
        android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = new android.content.pm.SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new android.content.pm.Signature[]{signer});
        android.content.pm.PackageManager packages = context.getPackageManager();
        // The archive info is registered for the exact path where the verified file lands, named
        // after version code 2.
        shadowOf(packages).setPackageArchiveInfo(new File(context.getFilesDir(), "verified-updates/ixteren-2.apk").getAbsolutePath(), archive);
        // This lets the app request package installs.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        assertEquals("Android está preparando la actualización 1.1.", checkAndUpdate());
        java.util.List<android.content.pm.PackageInstaller.SessionInfo> sessions = packages.getPackageInstaller().getAllSessions();
        // One installer session is created, and its id is stored under "session" in app_updates.
        assertEquals(1, sessions.size());
        assertEquals(sessions.get(0).getSessionId(), context.getSharedPreferences("app_updates", 0).getInt("session", -1));
        // The verified download is the only file kept.
        assertArrayEquals(apk, Files.readAllBytes(new File(context.getFilesDir(), "verified-updates/ixteren-2.apk").toPath()));
        // Only one entry remains in the folder, so no partial download is left.
        assertEquals(1, new File(context.getFilesDir(), "verified-updates").list().length);
    }

    @Test
    public void manifestSignedWithAnotherKeyIsRefused() throws Exception {
        // The final flag signs the manifest with a different key.
        server.publish("1.1", 2, new byte[]{1}, new byte[]{1}, CERT, true);
        assertEquals("La firma del manifiesto de actualización no coincide.", checkAndUpdate());
    }

    @Test
    public void fileWithWrongHashIsRefusedAndRemoved() throws Exception {
        // The declared and served bytes have the same length but different content, so the hash
        // fails.
        server.publish("1.1", 2, new byte[]{1, 2, 3, 4}, new byte[]{4, 3, 2, 1}, CERT, false);
        assertEquals("La descarga no se ha completado. Puedes reintentar.", checkAndUpdate());
        // Neither the named file nor update.part survives a failed hash.
        assertFalse(new File(context.getFilesDir(), "verified-updates/ixteren-2.apk").exists());
        assertFalse(new File(context.getFilesDir(), "verified-updates/update.part").exists());
    }

    @Test
    public void fileLargerThanDeclaredIsCutOff() throws Exception {
        // 3 bytes are served where 2 are declared, and the download is cut at the declared size.
        server.publish("1.1", 2, new byte[]{1, 2}, new byte[]{1, 2, 3}, CERT, false);
        assertEquals("La descarga supera el tamaño permitido.", checkAndUpdate());
    }

    @Test
    public void serverDownEndsInRetryMessage() throws Exception {
        // The server is stopped before the check, so the connection fails.
        server.stop();
        assertEquals("No se pudo comprobar la actualización. Inténtalo de nuevo.", checkAndUpdate());
    }

    @Test
    public void automaticSwitchSchedulesAndCancelsJob6142() {
        // Opening the screen, with the switch on, schedules job 6142.
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(6142);
        assertNotNull(job);
        assertTrue(job.isPeriodic());
        // Every 6 hours (21,600,000 ms), and only on unmetered networks.
        assertEquals(6 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        Switch automatic = findSwitch(activity);
        // Unchecking the switch cancels the job, and checking it schedules the job again.
        automatic.setChecked(false);
        assertNull(scheduler.getPendingJob(6142));
        automatic.setChecked(true);
        assertNotNull(scheduler.getPendingJob(6142));
    }

    @Test
    public void periodicJobSkipsDuringACallAndFinishes() throws Exception {
        // MODE_IN_CALL makes the job skip the check.
        context.getSystemService(android.media.AudioManager.class).setMode(android.media.AudioManager.MODE_IN_CALL);
        AppUpdateJobService service = Robolectric.buildService(AppUpdateJobService.class).create().get();
        // JobParameters has no public constructor, so ReflectionHelpers builds an empty one.
        JobParameters params = org.robolectric.util.ReflectionHelpers.callConstructor(JobParameters.class);
        // true: work continues on updateThread, and the job is finished from there.
        assertTrue(service.onStartJob(params));
        service.updateThread.join(20_000);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobService shadow = shadowOf(service);
        // The job finishes without asking to be rescheduled.
        assertTrue(shadow.getIsJobFinished());
        assertFalse(shadow.getIsRescheduleNeeded());
        // Nothing was fetched: the status is still the first-run text.
        assertTrue(app.actions.UpdateManager.getStatus(service).startsWith("Los cambios de la web llegan"));
    }

    @Test
    public void installerAskingForConfirmationWithoutScreenPostsNotice() {
        // Session 7 is stored as the install in progress.
        context.getSharedPreferences("app_updates", 0).edit().putInt("session", 7).commit();
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // STATUS -1 is PackageInstaller.STATUS_PENDING_USER_ACTION, and EXTRA_INTENT carries the
        // confirmation screen to open.
        Intent status = new Intent("com.ixteren.mobile.UPDATE_STATUS")
                .putExtra("android.content.pm.extra.SESSION_ID", 7)
                .putExtra("android.content.pm.extra.STATUS", -1)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        // currentActivity was cleared in startServer, so no screen is open, and the receiver posts
        // one notification.
        new AppUpdateReceiver().onReceive(context, status);
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Android solicita confirmar la instalación. Toca el aviso o pulsa Comprobar y actualizar.",
                app.actions.UpdateManager.getStatus(context));
        // A final status for another session is ignored; the stored one ends with success.
        new AppUpdateReceiver().onReceive(context, new Intent("com.ixteren.mobile.UPDATE_STATUS")
                .putExtra("android.content.pm.extra.SESSION_ID", 8).putExtra("android.content.pm.extra.STATUS", 0));
        // STATUS 0 is STATUS_SUCCESS, but for session 8 it leaves session 7 stored.
        assertEquals(7, context.getSharedPreferences("app_updates", 0).getInt("session", -1));
        new AppUpdateReceiver().onReceive(context, new Intent("com.ixteren.mobile.UPDATE_STATUS")
                .putExtra("android.content.pm.extra.SESSION_ID", 7).putExtra("android.content.pm.extra.STATUS", 0));
        // Success for the stored session sets the success status.
        assertEquals("IxteRen se ha actualizado correctamente.", app.actions.UpdateManager.getStatus(context));
    }

    private static Switch findSwitch(AppUpdateActivity activity) {
        // The switch is the first Switch among statusView's siblings in the same column.
        android.view.ViewGroup column = (android.view.ViewGroup) activity.statusView.getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof Switch) return (Switch) column.getChildAt(i);
        }
        throw new AssertionError("no switch");
    }
}
