/*
 * Runs its stored Runnable on each click. Every kind value takes the same path, so kind does not
 * change behaviour.
 */
package app.guard;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

  public final int kind;

  public final Runnable action;

  public RunnableClickListener(Runnable action, int kind) { this.kind = kind; this.action = action; }

  @Override
  public final void onClick(View v) { switch (kind) { case 0 : action.run(); break; case 1 : action.run(); break; case 2 : action.run(); break; default : action.run(); } }
}
