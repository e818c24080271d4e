package unnamed;

import store.Store;

/**
 * The game's platform layer: small integer helpers, and what the distributor's store says about
 * the licence, the account, options and extra content.
 */
public final class Platform {
   public static String userName;
   private static String productId;
   private static boolean trial = true;
   private static boolean account;
   private static boolean extraContent;
   private static int errorCount;

   private Platform() {
   }

   public static final int clamp(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   /**
    * Wraps into [min, max), also from below: -1 in [0, 3) gives 2.
    */
   public static final int wrap(int value, int min, int max) {
      int size = max - min;
      // An empty or reversed range gives min.
      if(size <= 0) {
         return min;
      }

      // Java's % keeps the sign of the dividend, so a negative rest is raised by size. wrap(7, 2,
      // 5) gives 2 + 5 % 3 = 4.
      int wrapped = (value - min) % size;
      return min + (wrapped < 0 ? wrapped + size : wrapped);
   }

   public static final int max(int a, int b) {
      return a > b ? a : b;
   }

   public static final void init() {
      errorCount = 0;
   }

   public static final void setProductId(String id) {
      productId = id;
   }

   public static final void load() {
      Store.open(productId);
      refresh();
      userName = Store.getAccountName();
   }

   // asks the store again
   public static final void refresh() {
      // The flags stay trial, no account and no extra content until load asks the store.
      trial = !Store.isLicensed();
      account = Store.getAccountName() != null;
      extraContent = Store.hasExtraContent();
   }

   public static final boolean isTrial() {
      return trial;
   }

   public static final boolean hasAccount() {
      return account;
   }

   public static final boolean hasExtraContent() {
      return extraContent;
   }

   /**
    * Asks the store on each call, unlike the flags kept by refresh.
    */
   public static final boolean hasOption(int option) {
      return Store.isOptionEnabled(option);
   }

   // what the Buy softkey hands to MIDlet.platformRequest, or null when nothing is offered
   public static final String getPurchaseInfo() {
      return Store.getPurchaseUrl();
   }

   public static final String getDisplayText() {
      return Store.getMessage();
   }

   public static final void reportError() {
      // Errors are counted and printed, never thrown.
      errorCount++;
      System.out.println(new StringBuffer().append("Platform: error ").append(errorCount).toString());
   }
}
