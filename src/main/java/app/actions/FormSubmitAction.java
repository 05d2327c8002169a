/*
 * Validates the declaration form and shows the result for confirmation. On accept, the Declaration
 * and the request go to a DialogClickListener of kind 0. Invalid input stops the step with an
 * IllegalArgumentException that carries a Spanish message.
 */
package app.actions;

import android.widget.EditText;
import android.widget.TextView;

import com.jalnobex.app.IndependentActivity;

import java.math.BigDecimal;
import java.util.Locale;

import app.guard.ChallengeData;
import app.guard.DialogClickListener;
import app.guard.GuardUtils;
import app.guard.SecureAlertBuilder;
import model.Declaration;

/**
 * "Revisar…" on the declaration form of Génesis Verifica (kind 2): checks destination, amount
 * and currency, normalizes the amount (25,50 → 25.5) and asks for confirmation; the accept
 * button fixes the declaration (DialogClickListener 0 → ConfirmTask 0).
 */
public final class FormSubmitAction implements Runnable {
    public final IndependentActivity activity;
    public final EditText destination;
    public final EditText amount;
    public final TextView currency;
    public final ChallengeData request;
    public final int kind;

    public FormSubmitAction(IndependentActivity activity, EditText destination, EditText amount, TextView currency, ChallengeData request, int kind) {
        this.activity = activity;
        this.destination = destination;
        this.amount = amount;
        this.currency = currency;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                String place = GuardUtils.checkText(destination.getText().toString(), 120);
                String value = amount.getText().toString().trim();
                // Accepts 1 to 9 digits, then optionally a comma or point followed by one or two
                // decimals. "800" and "25,50" pass; "1.000" (three decimals) and "1e3" fail.
                if (!value.matches("[0-9]{1,9}([.,][0-9]{1,2})?"))
                    throw new IllegalArgumentException("Escribe el importe sin miles, por ejemplo 800 o 25,50. Máximo dos decimales.");
                BigDecimal number = new BigDecimal(value.replace(',', '.'));
                // "0" and "0,00" pass the pattern, so zero is rejected here.
                if (number.signum() <= 0) throw new IllegalArgumentException("El importe debe ser mayor que cero.");
                // Case is ignored, so "eur" is accepted and stored as "EUR".
                String money = currency.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!money.equals("EUR") && !money.equals("USD") && !money.equals("GBP"))
                    throw new IllegalArgumentException("La moneda debe ser EUR, USD o GBP.");
                // stripTrailingZeros plus toPlainString gives "25.5" for 25.50 and "800" for 800,
                // never exponent notation like 8E+2.
                Declaration declaration = new Declaration(place, number.stripTrailingZeros().toPlainString(), money);
                // A null request gives the "Fijar mi versión" title, and any other request gives
                // the declaration title. In both cases request is passed on unchanged to the
                // accept action.
                new SecureAlertBuilder(activity).setTitle(request == null ? "Fijar mi versión" : "Confirmar mi declaración")
                        .setMessage(declaration.describe() + "\n\nDespués no podrás cambiar estos datos en esta consulta.")
                        .setNegativeButton("Cambiar", null)
                        .setPositiveButton("Confirmar", new DialogClickListener(activity, request, declaration, 0)).show();
                break;
        }
    }
}
