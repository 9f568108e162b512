/*
 * Turns a variant number into a fixed table of sizes and counts, all computed once in the
 * constructor and kept in final fields. The variant picks rounds and shift, and most other sizes
 * scale with the variant or with those two. The constructor ends by passing itself to a
 * ParamGenerator and then to a DerivedParams, which read values back through the getters.
 */
package crypto.params;

class CipherParams {
   private final int mode;
   private final int variant;
   private final int rounds;
   private final int shift;
   private final int blockBytes;
   private final int headerSize;
   private final int variantHeaderSize;
   private final int baseSize;
   private final int variantSize;
   private final int shiftBytes;
   private final int extendedSize;
   private final int partA;
   private final int partB;
   private final int totalSize;
   private final int combinedSize;
   private final int groupCount;
   private final int maxOffset;
   private final ParamGenerator generator;
   private final DerivedParams derivedParams;

   public CipherParams(int variant, int mode) {
      this.mode = mode;
      this.variant = variant;
      // Variant 2 and 3 have their own settings; every other variant uses the last pair
      if (variant == 2) {
         this.rounds = 10;
         this.shift = 3;
      } else if (variant == 3) {
         this.rounds = 8;
         this.shift = 4;
      } else {
         this.rounds = 6;
         this.shift = 6;
      }

      // Rounds and shift count 256-bit units turned into bytes, 32 bytes each: variant 2 gives
      // blockBytes 320 and shiftBytes 96.
      this.blockBytes = this.rounds * 256 / 8;
      this.headerSize = 416;
      this.variantHeaderSize = variant * this.headerSize;
      this.baseSize = 320;
      this.variantSize = variant * this.baseSize;
      this.shiftBytes = this.shift * 256 / 8;
      this.extendedSize = this.variantSize + 32;
      this.partA = this.variantHeaderSize;
      this.partB = this.extendedSize;
      // For variant 2: 832 + 672 + 64 = 1568.
      this.totalSize = this.partA + this.partB + 64;
      this.combinedSize = this.variantSize + this.shiftBytes;
      this.groupCount = 4;
      // The shift binds after the subtraction, so this is 260 - (1 << (9 - shift)): 196 for shift
      // 3, 228 for shift 4 and 252 for shift 6.
      this.maxOffset = 260 - (1 << 9 - this.shift);
      // The generator is assigned before DerivedParams is built because DerivedParams reads it
      // through getGenerator; swapping the two lines would hand it null.
      this.generator = new ParamGenerator(this);
      this.derivedParams = new DerivedParams(this);
   }

   public int getRoundCount() {
      return 10;
   }

   public int getShift() {
      return this.shift;
   }

   public int getTagSize() {
      return 32;
   }

   public int getVariant() {
      return this.variant;
   }

   public int getWidth() {
      return 256;
   }

   public int getHeaderSize() {
      return this.headerSize;
   }

   public ParamGenerator getGenerator() {
      return this.generator;
   }
}
