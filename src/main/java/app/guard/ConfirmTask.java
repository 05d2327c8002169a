/*
 * Runs one of two steps of answering a request, chosen by mode. In mode 0 with no request, it
 * builds a new pending session from the local key pair. In mode 0 with a request, it hands that
 * request and the declaration to the activity for device confirmation. In any other mode, it
 * checks that the request on screen is still valid, builds a signed declaration and lays out the
 * result screen with a share button. Both signing paths clear the activity's fixedRequest, which
 * this task shares with the other screen tasks.
 */
package app.guard;

import model.Declaration;

import android.os.SystemClock;

import app.task.TaskRunner;

import com.jalnobex.app.IndependentActivity;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class ConfirmTask implements Runnable {

    public final IndependentActivity activity;
    public final ChallengeData request;
    public final Declaration declaration;
    public final int mode;

    public ConfirmTask(IndependentActivity activity, ChallengeData request, Declaration declaration, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
        this.declaration = declaration;
    }

    @Override
    public final void run() {
        PrivateKey identityPrivate;
        PublicKey identityPublic;
        PublicKey contactPublic;
        KeyPair identityKeyPair;

        ChallengeData data = this.request;

        switch (this.mode) {
            case 0:
            if (data == null) {
                identityKeyPair = activity.localKeyPair();
                long elapsed = SystemClock.elapsedRealtime();
                // Both clock readings and the current binding version go into the session.
                // MenuTask later calls isFresh on this session with elapsedRealtime and the
                // binding version.
                activity.pendingSession = GuardUtils.createCommit(identityKeyPair.getPrivate(), identityKeyPair.getPublic(), activity.contactPublicKey(), declaration, System.currentTimeMillis(), elapsed, activity.contact.getBindingVersion());
                activity.fixedRequest = null;
                activity.showPendingResponse();
            } else {
                activity.requestDeviceConfirmation(data, declaration);
            }
            break;
        default:
            // Throws NullPointerException here if activity is null, before any state is read.
            activity.getClass();

            long elapsed = SystemClock.elapsedRealtime();

            // The request must be the one on screen, the binding unchanged and the window still open.
            if (activity.fixedRequest != data || activity.bindingVersion != activity.contact.getBindingVersion() || elapsed < activity.requestTimeMs || elapsed - activity.requestTimeMs >= activity.expiryMs) {
                // Also reached when elapsedRealtime is below requestTimeMs, as after a reboot.
                // With requestTimeMs 1000 and expiryMs 60000, elapsed 60999 still passes and 61000
                // throws. fixedRequest is compared by reference, so an equal but distinct request
                // object fails.
                throw new IllegalArgumentException("La consulta caducó o cambió la vinculación. Pide una nueva.");
            }

            identityKeyPair = activity.localKeyPair();
            identityPrivate = identityKeyPair.getPrivate();
            identityPublic = identityKeyPair.getPublic();
            contactPublic = activity.contactPublicKey();

            long now = System.currentTimeMillis();

            String signedDeclaration = GuardUtils.buildDeclare(data, identityPrivate, identityPublic, contactPublic, declaration, now);
            // Cleared only after buildDeclare returns, so if signing throws, fixedRequest stays
            // set.
            activity.fixedRequest = null;
            // A null declaration means a denial, so the header states that no money was asked for.
            activity.showHeader(declaration == null ? "Has indicado:\nNo he pedido dinero" : "Tu declaración\nestá preparada", "Comparte la respuesta para que el otro teléfono pueda comprobarla.");
            // A denial has no summary to show, so only a declaration adds its summary line.
            if (declaration != null) {
                activity.addTextView(18, -15719609, declaration.summary());
            }
            activity.addTextView(15, -7250176, "No se ha enviado nada automáticamente. La respuesta firmada no autoriza pagos. No puedes retirarla a distancia después de compartirla.");
            activity.addButton("Compartir mi respuesta", true, new TaskRunner(activity, signedDeclaration, declaration, 22));
            activity.addButton("Terminar", false, new MenuTask(activity, 5));
            break;
        }
    }
}
