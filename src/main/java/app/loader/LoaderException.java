/*
 * Exception whose only constructor sets errorCode to 1, so getMessage always yields
 * "LoaderException{Package not available}"; any other code would read "Unknown error".
 */
package app.loader;

public final class LoaderException extends Exception {
   public final int errorCode;

   public LoaderException() {
      this.errorCode = 1;
   }

   @Override
   public final String getMessage() {
      String description;
      if (this.errorCode != 1) {
         description = "Unknown error";
      } else {
         description = "Package not available";
      }

      int length = description.length();
      // Adding 17 reserves room for "LoaderException{" (16 characters) and the closing "}" (1
      // character).
      StringBuilder builder = new StringBuilder(length + 17);
      builder.append("LoaderException{");
      builder.append(description);
      builder.append("}");
      return builder.toString();
   }
}
