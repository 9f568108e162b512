/*
 * Base for key data that records whether it is public and which KeyDomain it belongs to.
 */
package crypto.params;

import keys.KeyBase;

public abstract class KeyWithParams extends KeyBase {
   private KeyDomain domain;

   public KeyWithParams(boolean isPublic, KeyDomain domain) {
      super(isPublic);
      this.domain = domain;
   }

   public KeyDomain getDomain() {
      return this.domain;
   }
}
