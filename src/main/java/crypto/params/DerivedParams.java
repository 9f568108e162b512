/*
 * Copies the variant, width and generator from a CipherParams and derives widths from its fixed
 * 256: doubleWidth 512, quarterWidth 64 and limit 127.
 */
package crypto.params;

class DerivedParams {
   private final CipherParams params;
   private final int variant;
   private final int width;
   private final int doubleWidth;
   private final int quarterWidth;
   private final int limit;
   private final ParamGenerator generator;

   public DerivedParams(CipherParams params) {
      this.params = params;
      this.variant = params.getVariant();
      this.width = params.getWidth();
      this.doubleWidth = this.width << 1;
      this.quarterWidth = this.width >> 2;
      this.limit = this.quarterWidth * 2 - 1;
      this.generator = params.getGenerator();
   }
}
