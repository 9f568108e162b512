/*
 * Holds a private key's encoded bytes with its domain, passing them through ByteArrays.copy both
 * when storing and when handing them out.
 */
package crypto.params;

import util.ByteArrays;

public class PrivateKeyData extends KeyWithParams {
   private final byte[] encoded;

   public PrivateKeyData(KeyDomain domain, byte[] data) {
      super(false, domain);
      this.encoded = ByteArrays.copy(data);
   }

   public byte[] copyEncoded() {
      return ByteArrays.copy(this.encoded);
   }

   public byte[] getEncoded() {
      return this.copyEncoded();
   }
}
