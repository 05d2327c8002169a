package app.actions;

public abstract class ActivityOptionsHelper {
   /**
    * Each method sets only a pending-intent start mode, passed as a raw int.
    */
   public static android.app.ActivityOptions allowBackgroundActivityStart(android.app.ActivityOptions options) {
      return options.setPendingIntentBackgroundActivityStartMode(3);
   }

   public static void allowCreatorBackgroundActivityStart(android.app.ActivityOptions options) {
      options.setPendingIntentCreatorBackgroundActivityStartMode(1);
   }

   public static android.app.ActivityOptions allowPrivilegedBackgroundActivityStart(android.app.ActivityOptions options) {
      return options.setPendingIntentBackgroundActivityStartMode(1);
   }
}
