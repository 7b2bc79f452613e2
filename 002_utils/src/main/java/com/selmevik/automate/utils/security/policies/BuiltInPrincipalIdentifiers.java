/*
 * Names the built-in principals, giving each constant a fixed display label through its own
 * toString override. fromString maps a label back to its constant, so each label must stay unique
 * for the reverse lookup to be unambiguous.
 */
package com.selmevik.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum BuiltInPrincipalIdentifiers {
  @JsonProperty AUTHENTICATED_USER {
    @Override
    public String toString() {
      return "Authenticated User";
    }
  },
  @JsonProperty DEFAULT_USER {
    @Override
    public String toString() {
      return "Default User";
    }
  },
  @JsonProperty API_USER {
    @Override
    public String toString() {
      return "API User";
    }
  },
  @JsonProperty SYSTEM_USER {
    @Override
    public String toString() {
      return "System User";
    }
  },
  @JsonProperty SYSTEM_SCHEDULE {
    @Override
    public String toString() {
      return "System Schedule";
    }
  },
  @JsonProperty SYSTEM_LEGAL_HOLD {
    @Override
    public String toString() {
      return "System Legal Hold";
    }
  };

   /**
    * Scans values() in declaration order with case-sensitive equals on the labels. For example
    * "API User" yields API_USER, while "API_USER", "api user" or a null argument yields null.
    */
   public static BuiltInPrincipalIdentifiers fromString(String builtIn) {
     if (builtIn == null) {
       return null;
     }
     for (BuiltInPrincipalIdentifiers builtInId : BuiltInPrincipalIdentifiers.values()) {
       if (builtInId.toString().equals(builtIn)) {
         return builtInId;
       }
     }
     return null;
   }
}
