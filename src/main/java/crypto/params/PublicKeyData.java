/*
 * Public counterpart of the private key holder: keeps the encoded bytes and the domain, copying
 * the bytes on the way in and out.
 */
package crypto.params;

import util.ByteArrays;

public class PublicKeyData extends KeyWithParams {
   private byte[] encoded;

   public PublicKeyData(KeyDomain domain, byte[] data) {
      super(true, domain);
      this.encoded = ByteArrays.copy(data);
   }

   public byte[] getEncoded() {
      return ByteArrays.copy(this.encoded);
   }
}
