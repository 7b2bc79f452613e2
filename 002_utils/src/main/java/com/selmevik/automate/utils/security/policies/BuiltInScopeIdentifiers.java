/*
 * Lists the built-in scopes that security policies can refer to, with each constant carrying a
 * display label through its own toString override. fromString is the only reverse path: it takes a
 * label, not a constant name, and returns the constant whose label matches. Labels must therefore
 * stay unique, and editing one changes which stored strings still resolve. Several labels differ
 * from their constant names, so strings holding names and strings holding labels can't be used in
 * place of each other.
 */
package com.selmevik.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum BuiltInScopeIdentifiers {
  @JsonProperty ALL_CLIENTS {
    @Override
    public String toString() {
      return "All Clients";
    }
  },
  @JsonProperty ALL_CLIENT_POOLS {
    @Override
    public String toString() {
      return "All Client Pools";
    }
  },
  @JsonProperty ALL_EXECUTION_PROFILES {
    @Override
    public String toString() {
      return "All Execution Profiles";
    }
  },
  @JsonProperty ALL_LIBRARIES {
    @Override
    public String toString() {
      return "All Libraries";
    }
  },
  @JsonProperty ALL_NOTIFICATION_RULES {
    @Override
    public String toString() {
      return "All Notification Rules";
    }
  },
  /**
   * The name and label here say "LICENSE", while SELMEVIK_LICENCE says "LICENCE" yet shows "Selmevik
   * License". fromString needs the label spelling exactly.
   */
  @JsonProperty ALL_NUIX_LICENSE_SOURCES {
    @Override
    public String toString() {
      return "All Nuix License Sources";
    }
  },
  @JsonProperty ALL_RESOURCE_POOLS {
    @Override
    public String toString() {
      return "All Resource Pools";
    }
  },
  @JsonProperty ALL_DATA_REPOSITORIES {
    @Override
    public String toString() {
      return "All Data Repositories";
    }
  },
  @JsonProperty ALL_SMTP_SERVERS {
    @Override
    public String toString() {
      return "All SMTP Servers";
    }
  },
  @JsonProperty ALL_ECC_PROFILES {
    @Override
    public String toString() {
      return "All ECC Profiles";
    }
  },
  /**
   * Unlike most scopes here, this label has no "All" prefix, so fromString("All Collections")
   * returns null.
   */
  @JsonProperty COLLECTIONS {
    @Override
    public String toString() {
      return "Collections";
    }
  },
  @JsonProperty ALL_COLLECTION_TEMPLATES {
    @Override
    public String toString() {
      return "All Collection Templates";
    }
  },
  @JsonProperty ALL_FILE_LIBRARIES {
    @Override
    public String toString() {
      return "All File Libraries";
    }
  },
  @JsonProperty ALL_API_KEYS {
    @Override
    public String toString() {
      return "All API Keys";
    }
  },
  /**
   * This label differs from ALL_API_KEYS only by the "All " prefix. Because fromString compares
   * whole strings, "API Keys" reaches this constant and never ALL_API_KEYS.
   */
  @JsonProperty API_KEYS {
    @Override
    public String toString() {
      return "API Keys";
    }
  },
  @JsonProperty WEBHOOKS {
    @Override
    public String toString() {
      return "Webhooks";
    }
  },
  @JsonProperty ALL_NOTICE_TEMPLATES {
    @Override
    public String toString() {
      return "All Notice Templates";
    }
  },
  @JsonProperty LEGAL_HOLDS {
    @Override
    public String toString() {
      return "Legal Holds";
    }
  },
  /**
   * The label "All System Resources" doesn't echo the constant name, so fromString("Resources")
   * returns null and lookups must pass the full label.
   */
  @JsonProperty RESOURCES {
    @Override
    public String toString() {
      return "All System Resources";
    }
  },
  @JsonProperty SELMEVIK_LICENCE {
    @Override
    public String toString() {
      return "Selmevik License";
    }
  },
  @JsonProperty SCHEDULES {
    @Override
    public String toString() {
      return "Schedules";
    }
  },
  @JsonProperty SCRIPTS {
    @Override
    public String toString() {
      return "Scripts";
    }
  },
  /**
   * Lookups must use "Security Policies", not "Security".
   */
  @JsonProperty SECURITY {
    @Override
    public String toString() {
      return "Security Policies";
    }
  },
  @JsonProperty USER_SETTINGS {
    @Override
    public String toString() {
      return "User Settings";
    }
  },
  /**
   * The label "Authentication Services" shares no word with USER_SERVICES, so code converting
   * between the two must go through toString and fromString.
   */
  @JsonProperty USER_SERVICES {
    @Override
    public String toString() {
      return "Authentication Services";
    }
  },

  @JsonProperty UTILIZATION {
    @Override
    public String toString() {
      return "Utilization";
    }
  },
  @JsonProperty UNASSIGNED_CLIENT {
    @Override
    public String toString() {
      return "Unassigned Client";
    }
  };

  /**
   * Compares the argument against each label in declaration order. A null argument or an unknown
   * label returns null rather than throwing, so callers must check the result.
   */
  public static BuiltInScopeIdentifiers fromString(String builtIn) {
    if (builtIn == null) {
      return null;
    }
    for (BuiltInScopeIdentifiers builtInId : BuiltInScopeIdentifiers.values()) {
      if (builtInId.toString().equals(builtIn)) {
        return builtInId;
      }
    }
    return null;
  }
}
