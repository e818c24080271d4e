package store;

/**
 * STAND-IN for the distributor's try-and-buy store, which cannot be had here. It answers as a
 * store that has not been paid: trial licence, no account, no purchase offer, no extra content
 * and no options. Only a test's own call to setLicensed changes the licence answer.
 */
public final class Store {
   private static boolean licensed;

   private Store() {
   }

   // the real store connects for the product here; the stand-in has nothing to connect to
   public static void open(String productId) {
   }

   public static boolean isLicensed() {
      return licensed;
   }

   // for tests only
   public static void setLicensed(boolean value) {
      licensed = value;
   }

   public static String getAccountName() {
      return null;
   }

   public static boolean hasExtraContent() {
      return false;
   }

   public static boolean isOptionEnabled(int option) {
      return false;
   }

   public static String getPurchaseUrl() {
      return null;
   }

   public static String getMessage() {
      return "The store is not available on this device.";
   }
}
