/*
 * Runs a fixed series of twenty-two self-checks on the scam text rules and on signed-declaration
 * sessions, and returns the pass or fail results as a CheckReport in the order they ran. One
 * sender, recipient and unknown-sender EC key pair are generated once and shared by every session
 * check. Before each check the thread's interrupt flag is tested, so a cancelled caller gets
 * CancellationException between checks rather than a partial report. Each check catches its own
 * exceptions and records a failure instead of aborting the run. Negative checks pass only when
 * verification throws IllegalArgumentException.
 */
package app.guard;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import model.Declaration;
import report.CheckReport;

public abstract class SignatureSelfTest {
    /**
     * Reference declaration for the session checks. The different-destination check signs one with
     * the same "800" and "EUR", so only the destination differs.
     */
    public static final Declaration sampleDestination =
            new Declaration("DESTINO DE PRUEBA A", "800", "EUR");

    // Tampers with a signed payload by flipping the character two places after the first '.' found from index 6.
    public static String swapDestinationLetter(String code) {
        // Searches for '.' from index 6 and steps two characters past it. If the dot is at index
        // 10, position is 12. If there is no dot, indexOf returns -1 and position becomes 1.
        int position = code.indexOf('.', 6) + 2;
        char current = code.charAt(position);
        // The replacement always differs from the current character: 'A' becomes 'B', and any
        // other character becomes 'A'.
        char replacement = current == 'A' ? 'B' : 'A';
        // Rebuilds the string at the same length with only the character at position replaced.
        return code.substring(0, position) + replacement + code.substring(position + 1);
    }

    public static KeyPair generateEcKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Uses the named secp256r1 (P-256) curve. A provider without EC support throws
        // NoSuchAlgorithmException or InvalidAlgorithmParameterException, and that propagates out
        // of runChecks.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * All session checks share these three key pairs. unknownSender is used only as a sender key
     * that never signed anything.
     */
    public static CheckReport runChecks()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        ArrayList<LabeledFlag> checks = new ArrayList<>();
        KeyPair sender = generateEcKeyPair();
        KeyPair recipient = generateEcKeyPair();
        KeyPair unknownSender = generateEcKeyPair();
        Declaration destination = sampleDestination;

        // isInterrupted() reads the flag without clearing it, so later checks also see a pending
        // cancellation.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean authenticSignalTextAvailable;
        try {
            // Passes only when the summary built with just the first of five flags set contains
            // the phrase "No compartas".
            authenticSignalTextAvailable = GuardUtils.buildSignalSummary(
                    new boolean[]{true, false, false, false, false})
                    .contains("No compartas");
        } catch (Exception ignored) {
            authenticSignalTextAvailable = false;
        }
        checks.add(new LabeledFlag(
                "Ayuda individual ante petición de códigos",
                authenticSignalTextAvailable));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean visibleLinkDiffers;
        try {
            // In this URL, "banco.example" is userinfo before '@' and the real host is
            // "otro.example", so the analyzer must flag it as suspicious.
            visibleLinkDiffers = ScamAnalyzer.analyzeText(
                    "https://banco.example@otro.example/").isSuspicious();
        } catch (Exception ignored) {
            visibleLinkDiffers = false;
        }
        checks.add(new LabeledFlag(
                "Revisión individual de enlace engañoso",
                visibleLinkDiffers));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean newEmergencyNumberSignalled;
        try {
            newEmergencyNumberSignalled = ScamAnalyzer.analyzeText(
                    "Soy Alex, este es mi número nuevo").isSuspicious();
        } catch (Exception ignored) {
            newEmergencyNumberSignalled = false;
        }
        checks.add(new LabeledFlag(
                "Aviso de cambio de número sin parentesco",
                newEmergencyNumberSignalled));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean ordinaryMessageStaysDetailed;
        try {
            // The check passes only when the analyzer does not flag this ordinary greeting, so it
            // gets the neutral summary.
            String summary = ScamAnalyzer.analyzeText("Hola, nos vemos mañana").isSuspicious()
                    ? "Hay detalles que revisar"
                    : "Sin señales en estas reglas";
            ordinaryMessageStaysDetailed = summary.equals("Sin señales en estas reglas");
        } catch (Exception ignored) {
            ordinaryMessageStaysDetailed = false;
        }
        checks.add(new LabeledFlag(
                "Un mensaje habitual no se declara seguro",
                ordinaryMessageStaysDetailed));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean invisibleDestinationRejected;
        try {
            SelfTest amountCheck = new AmountCheck();
            // The flag starts true and flips to false only if run() returns normally.
            // IllegalArgumentException keeps it true, and any other exception reaches the outer
            // catch and fails the check.
            invisibleDestinationRejected = true;
            try {
                amountCheck.run();
                invisibleDestinationRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            invisibleDestinationRejected = false;
        }
        checks.add(new LabeledFlag(
                "Destino de solo espacio invisible rechazado",
                invisibleDestinationRejected));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean matchingDestinationVerified;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            // The accepted case uses 1_003L and 7L. Later checks reuse this reply with 301_000L in
            // the first argument or 9L in the second, and expect it to be refused.
            String verdict = session.verifyDeclaration(reply, 1_003L, 7L);
            matchingDestinationVerified = verdict.equals("MATCH");
        } catch (Exception ignored) {
            matchingDestinationVerified = false;
        }
        checks.add(new LabeledFlag(
                "Coincidencia comprobada con firmas",
                matchingDestinationVerified));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean refusalKeepsMeaning;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            // A null declaration signs a refusal, which must verify as "DENIED" rather than as a
            // match or an error.
            String reply = session.signDeclaration(null);
            String verdict = session.verifyDeclaration(reply, 1_003L, 7L);
            refusalKeepsMeaning = verdict.equals("DENIED");
        } catch (Exception ignored) {
            refusalKeepsMeaning = false;
        }
        checks.add(new LabeledFlag(
                "Negativa del contacto conserva su significado",
                refusalKeepsMeaning));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean differentDestinationDetected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(new Declaration(
                    "OTRO DESTINO", "800", "EUR"));
            String verdict = session.verifyDeclaration(reply, 1_003L, 7L);
            // Same sender, recipient and amount, but a different destination text, so the verdict
            // must be "DIFFERENT" instead of "MATCH".
            differentDestinationDetected = verdict.equals("DIFFERENT");
        } catch (Exception ignored) {
            differentDestinationDetected = false;
        }
        checks.add(new LabeledFlag(
                "Destino diferente detectado",
                differentDestinationDetected));

        // The amount and currency variants run through addCheck, with ProtectionSelfTest selecting
        // the scenario by its third argument.
        addCheck(checks, "Importe diferente detectado",
                new ProtectionSelfTest(sender, recipient, 5));
        addCheck(checks, "Moneda diferente detectada",
                new ProtectionSelfTest(sender, recipient, 6));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean missingResponseRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            missingResponseRejected = true;
            try {
                // Verifying a null reply must throw IllegalArgumentException. Returning any
                // verdict, including "MATCH", fails the check.
                session.verifyDeclaration(null, 1_003L, 7L);
                missingResponseRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            missingResponseRejected = false;
        }
        checks.add(new LabeledFlag(
                "Respuesta ausente no produce coincidencia",
                missingResponseRejected));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean changedResponseRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            // Alters one character of the signed reply, so verification must fail with
            // IllegalArgumentException.
            String tampered = swapDestinationLetter(reply);
            changedResponseRejected = true;
            try {
                session.verifyDeclaration(tampered, 1_003L, 7L);
                changedResponseRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            changedResponseRejected = false;
        }
        checks.add(new LabeledFlag(
                "Firma alterada rechazada",
                changedResponseRejected));

        addCheck(checks, "Código inválido no consume respuesta auténtica",
                new ProtectionSelfTest(sender, recipient, 0));
        addCheck(checks, "Respuesta de otra consulta rechazada",
                new ProtectionSelfTest(sender, recipient, 1));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean repeatedResponseRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            // The first verification consumes the reply and its result is not inspected. If it
            // throws, the whole check fails.
            session.verifyDeclaration(reply, 1_003L, 7L);
            repeatedResponseRejected = true;
            try {
                // The same reply, replayed with a later first argument, must be refused.
                session.verifyDeclaration(reply, 1_004L, 7L);
                repeatedResponseRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            repeatedResponseRejected = false;
        }
        checks.add(new LabeledFlag(
                "Respuesta repetida rechazada",
                repeatedResponseRejected));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean expiredResponseRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            expiredResponseRejected = true;
            try {
                // Same reply, with a first argument far past the 1_003L used for the accepted
                // case.
                session.verifyDeclaration(reply, 301_000L, 7L);
                expiredResponseRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            expiredResponseRejected = false;
        }
        checks.add(new LabeledFlag(
                "Respuesta caducada rechazada",
                expiredResponseRejected));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean relationshipChangeRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            relationshipChangeRejected = true;
            try {
                // Only the second argument changes (9 instead of 7). That alone must invalidate
                // the reply.
                session.verifyDeclaration(reply, 1_003L, 9L);
                relationshipChangeRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            relationshipChangeRejected = false;
        }
        checks.add(new LabeledFlag(
                "Cambio de vínculo invalida la comprobación",
                relationshipChangeRejected));

        addCheck(checks, "Orden ficticia cambiada invalida la respuesta",
                new ProtectionSelfTest(sender, recipient, 2));
        addCheck(checks, "Restaurar datos no revive una versión anterior",
                new ProtectionSelfTest(sender, recipient, 3));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean closedSessionRejected;
        try {
            SignedOrderSession session =
                    new SignedOrderSession(sender, recipient);
            String reply = session.signDeclaration(destination);
            // Closing the session must make even an untouched reply unusable.
            session.close();
            closedSessionRejected = true;
            try {
                session.verifyDeclaration(reply, 1_003L, 7L);
                closedSessionRejected = false;
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Exception ignored) {
            closedSessionRejected = false;
        }
        checks.add(new LabeledFlag(
                "Cancelación de orden ficticia respetada",
                closedSessionRejected));

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        // Starts false and becomes true only inside the IllegalArgumentException catch. It stays
        // false if parseCommit returns normally, and any other exception also sets it false.
        boolean unknownSenderRejected = false;
        try {
            // The commit is built with the sender's private and public keys, the recipient key,
            // sampleDestination and fixed values. Parsing reuses 1_800_000_000_000L, so the sender
            // key is the only input that changes.
            VerificationSession commitSession = GuardUtils.createCommit(
                    sender.getPrivate(),
                    sender.getPublic(),
                    recipient.getPublic(),
                    sampleDestination,
                    1_800_000_000_000L,
                    1_000L,
                    7L);
            try {
                // The commit was signed with the sender key, but it is parsed against the
                // unknownSender key, so parsing must throw IllegalArgumentException.
                GuardUtils.parseCommit(
                        (String) commitSession.request.details,
                        unknownSender.getPublic(),
                        recipient.getPublic(),
                        1_800_000_000_000L);
            } catch (IllegalArgumentException ignored) {
                unknownSenderRejected = true;
            }
        } catch (Exception ignored) {
            unknownSenderRejected = false;
        }
        checks.add(new LabeledFlag(
                "Consulta de identidad desconocida rechazada",
                unknownSenderRejected));

        // Like the other protection scenarios, this runs through addCheck and uses the shared key
        // pairs.
        addCheck(checks, "Comprobación anterior también respeta revinculación",
                new ProtectionSelfTest(sender, recipient, 4));

        // checks holds the flags in the order they ran, so the report order matches the order of
        // the code above.
        return new CheckReport(checks, 1);
    }

    public static void addCheck(
            ArrayList<LabeledFlag> checks,
            String label,
            SelfTest check) {
        // Same cancellation test as the inline checks, so scenarios run through addCheck can also
        // be stopped between checks.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        boolean passed;
        try {
            // CancellationException is a RuntimeException, so one thrown from inside run() is
            // caught here and recorded as a failure rather than cancelling the series.
            passed = check.run();
        } catch (Exception ignored) {
            passed = false;
        }
        checks.add(new LabeledFlag(label, passed));
    }

}
