/*
 * Static helpers that set background-activity-start modes on a given ActivityOptions; two return
 * the setter's result for chaining, while the creator variant returns nothing.
 */
package app.actions;

public abstract class ActivityOptionsHelper {
   /**
    * Each method sets only a pending-intent start mode; 3 is the allow-always mode.
    */
   public static android.app.ActivityOptions allowBackgroundActivityStart(android.app.ActivityOptions options) {
      return options.setPendingIntentBackgroundActivityStartMode(3);
   }

   /**
    * Unlike the other two, this sets the creator-side mode rather than the sender-side one.
    */
   public static void allowCreatorBackgroundActivityStart(android.app.ActivityOptions options) {
      options.setPendingIntentCreatorBackgroundActivityStartMode(android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
   }

   public static android.app.ActivityOptions allowPrivilegedBackgroundActivityStart(android.app.ActivityOptions options) {
      return options.setPendingIntentBackgroundActivityStartMode(android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
   }
}
