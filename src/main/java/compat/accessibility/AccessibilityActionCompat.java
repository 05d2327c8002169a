/*
 * Builds a table of accessibility actions once, at class load, pairing integer action ids with
 * framework AccessibilityNodeInfo.AccessibilityAction objects. The static block constructs one
 * instance per action. Only the four scroll actions are kept in public fields; the rest are
 * constructed and dropped. Instances compare and hash by the wrapped action alone. toString names
 * an action through ActionNameResolver and falls back to the action's label. Newer framework
 * constants are passed only on SDK levels that have them; otherwise a null action makes the
 * constructor build one from the id.
 */
package compat.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import platform.AccessibilityA11y;

/**
  * Wraps a platform accessibility action together with its action id.
  */
final public class AccessibilityActionCompat {

    /**
     * Assigned in the static block: forward and backward use numeric ids 4096 and 8192, and up and
     * down use android.R.id resource ids.
     */
    final public static AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    final public static AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    final public static AccessibilityActionCompat ACTION_SCROLL_UP;
    final public static AccessibilityActionCompat ACTION_SCROLL_DOWN;

    /**
     * Either one of the power-of-two numbers from 1 to 2097152 or an android.R.id resource id,
     * depending on which static-block call built it.
     */
    final public int actionId;
    /**
     * toString casts this to AccessibilityNodeInfo.AccessibilityAction.
     */
    final public Object action;

    /**
     * argumentsClass is accepted but neither stored nor read. A null action is replaced by a new
     * framework action built from actionId with no label, so action is never null after
     * construction.
     */
    public AccessibilityActionCompat(Object action, int actionId, Class argumentsClass) {
        this.actionId = actionId;
        if (action == null) {
            // Example: the first static-block call passes null and 1, giving a framework action
            // with id 1 and a null label.
            this.action = new AccessibilityNodeInfo.AccessibilityAction(this.actionId, null);
        }
        else {
            this.action = action;
        }
    }

    /**
     * Equality depends only on the wrapped action objects; actionId is not compared here.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof AccessibilityActionCompat)) {
            return false;
        }
        else {
            AccessibilityActionCompat that = (AccessibilityActionCompat) o;
            if (this.action == null) {
                if (that.action != null) {
                    return false;
                }
            }
            else if (!this.action.equals(that.action)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the same field equals compares, so equal instances share a hash.
        return (this.action != null) ? this.action.hashCode() : 0;
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("AccessibilityActionCompat: ");
        // If the resolver returns ACTION_UNKNOWN for an id and the action's label is "Archivar",
        // the result is "AccessibilityActionCompat: Archivar". With no label, ACTION_UNKNOWN is
        // kept.
        String actionName = ActionNameResolver.getActionName(this.actionId);
        if (actionName.equals("ACTION_UNKNOWN")) {
            if (((AccessibilityNodeInfo.AccessibilityAction)this.action).getLabel() != null) {
                actionName = ((AccessibilityNodeInfo.AccessibilityAction)this.action).getLabel().toString();
            }
        }
        b.append(actionName);
        return b.toString();
    }

    static {

        // Ids 1 to 128 get null actions, so the constructor creates each one; none of these
        // instances is kept.
        new AccessibilityActionCompat(null, 1, null);
        new AccessibilityActionCompat(null, 2, null);
        new AccessibilityActionCompat(null, 4, null);
        
        new AccessibilityActionCompat(null, 8, null);
        new AccessibilityActionCompat(null, 16, null);
        new AccessibilityActionCompat(null, 32, null);
        new AccessibilityActionCompat(null, 64, null);
        new AccessibilityActionCompat(null, 128, null);
        
        // These calls pass argument classes, which the constructor ignores.
        new AccessibilityActionCompat(null, 256, ScrollAction.class);
        new AccessibilityActionCompat(null, 512, ScrollAction.class);
        new AccessibilityActionCompat(null, 1024, PagingAction.class);
        new AccessibilityActionCompat(null, 2048, PagingAction.class);
        // Of the numeric series, only ids 4096 and 8192 are stored in fields.
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(null, 4096, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(null, 8192, null);
        new AccessibilityActionCompat(null, 16384, null);
        new AccessibilityActionCompat(null, 32768, null);
        new AccessibilityActionCompat(null, 65536, null);
        new AccessibilityActionCompat(null, 131072, TextSelectionAction.class);
        new AccessibilityActionCompat(null, 262144, null);
        new AccessibilityActionCompat(null, 524288, null);
        new AccessibilityActionCompat(null, 1048576, null);
        new AccessibilityActionCompat(null, 2097152, SetTextAction.class);

        // From here on, ids are android.R.id resource ids, and the framework constant is wrapped
        // directly.
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN,
                android.R.id.accessibilityActionShowOnScreen,
                null
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION,
                android.R.id.accessibilityActionScrollToPosition,
                ScrollToPositionAction.class
        );
        ACTION_SCROLL_UP = new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP,
                android.R.id.accessibilityActionScrollUp,
                null
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT,
                android.R.id.accessibilityActionScrollLeft,
                null
        );
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN,
                android.R.id.accessibilityActionScrollDown,
                null
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT,
                android.R.id.accessibilityActionScrollRight,
                null
        );
        // Below SDK level Q (29), null is passed and the constructor builds the action from the
        // resource id instead. P (28) and R (30) gate the later calls the same way.
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null,
                android.R.id.accessibilityActionPageUp,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null,
                android.R.id.accessibilityActionPageDown,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null,
                android.R.id.accessibilityActionPageLeft,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null,
                android.R.id.accessibilityActionPageRight,
                null
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK,
                android.R.id.accessibilityActionContextClick,
                null
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS,
                android.R.id.accessibilityActionSetProgress,
                SetProgressAction.class
        );
        new AccessibilityActionCompat(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW,
                android.R.id.accessibilityActionMoveWindow,
                MoveWindowAction.class
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null,
                android.R.id.accessibilityActionShowTooltip,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null,
                android.R.id.accessibilityActionHideTooltip,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null,
                android.R.id.accessibilityActionPressAndHold,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null,
                android.R.id.accessibilityActionImeEnter,
                null
        );
        // Raw levels 32, 33 and 34 gate the drag, text-suggestion and scroll-in-direction actions
        // by the same null fallback.
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null,
                android.R.id.accessibilityActionDragStart,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null,
                android.R.id.accessibilityActionDragDrop,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null,
                android.R.id.accessibilityActionDragCancel,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= 33) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null,
                android.R.id.accessibilityActionShowTextSuggestions,
                null
        );
        new AccessibilityActionCompat(
                (Build.VERSION.SDK_INT >= 34) ? AccessibilityA11y.scrollInDirectionAction() : null,
                android.R.id.accessibilityActionScrollInDirection,
                null
        );

    }
}
