/*
 * Talks to an LDAP directory for one user service. It authenticates users by binding with their
 * password and then looking up their entry and groups, and it lists user and computer entries page
 * by page under a service account. Every method takes connections from the server set that update
 * builds, which the constructor runs first. Each call opens its own connection and closes it
 * before returning, so no connection outlives a call.
 */
package com.selmevik.scheduler.security.ldap;

import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.collection.ComputerState;
import com.selmevik.automate.utils.models.internal.user.LdapUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.WhitelistedX509TrustManager;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.LDAPTestUtils;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

public class LdapClient implements UserServiceClient {

  /* Common constants */
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LdapClient.class);
  private static final InternationalizationUtils iu =
      InternationalizationUtils.getInstance("SchedulerText");

  /* LDAP connection */
  private ServerSet serverSet;
  private WhitelistedX509TrustManager trustManager;
  private LdapUserService ldapUserService;

  /**
   * Delegates to update, so a client is usable as soon as it is constructed;
   * GeneralSecurityException can come from building the SSL socket factory.
   */
  public LdapClient(LdapUserService ldapUserService) throws GeneralSecurityException {
    this.update(ldapUserService);
  }

  /**
   * The argument must be an LdapUserService or the cast throws ClassCastException. The server set
   * wraps a single host and port, so round robin always picks that server. In secure mode the SSL
   * socket factory checks certificates through the whitelisting trust manager.
   */
  @Override
  public void update(UserService userService) throws GeneralSecurityException {
    this.ldapUserService = (LdapUserService) userService;
    String bindHost[] = {this.ldapUserService.getLdapHost()};
    int bindPort[] = {this.ldapUserService.getLdapPort()};
    if (this.ldapUserService.getSecureLdap()) {
      LOGGER.info("Initializing secure LDAP client");
      this.trustManager =
          new WhitelistedX509TrustManager(this.ldapUserService.getWhitelistedCertFingerprints());
      SSLUtil sslUtil = new SSLUtil(this.trustManager);
      SSLSocketFactory sslSocketFactory = sslUtil.createSSLSocketFactory();
      this.serverSet = new RoundRobinServerSet(bindHost, bindPort, sslSocketFactory);
    } else {
      LOGGER.info("Initializing LDAP client");
      this.serverSet = new RoundRobinServerSet(bindHost, bindPort);
    }
  }

  @Override
  public void close() {
  }

  @Override
  public boolean supportsPasswordAuthentication() {
    return true;
  }

  /**
   * Binds with the submitted credentials, finds the matching person entry and the groups that
   * contain it, and returns a bearer user built from the entry's GUID, name and group DNs. The
   * finally block closes the connection whether the call returns or throws.
   */
  @Override
  public LdapBearerUser authenticateUser(
      PasswordAuthenticationSubmission passwordAuthenticationSubmission)
      throws LDAPException, AuthenticationException {
    String domainDn = this.ldapUserService.getDomainDn();
    String username = passwordAuthenticationSubmission.getUsername();

    LOGGER.info("Authenticating user " + username + " against LDAP");

    // Connect to ldap server and authenticate user via ldap query
    LDAPConnection connection = this.serverSet.getConnection();

    try {
      BindRequest simpleBindRequest = new SimpleBindRequest(
          username, passwordAuthenticationSubmission.getPassword());

      // The bind proves the password, and the searches that follow run on this same connection
      // under the user's own bind rather than a service account.
      BindResult bindResult = connection.bind(simpleBindRequest);

      // Check the result of the bind
      if (!ResultCode.SUCCESS.equals(bindResult.getResultCode())) {
        // Any result code other than SUCCESS becomes the same generic authentication failure used
        // when no entry is found.
        throw new AuthenticationException(iu.getString("LdapClient.AuthenticationException"));
      }

      // The regex matches one literal backslash, so "CORP\alice" splits into ["CORP", "alice"] and
      // is looked up by sAMAccountName "alice". With more than one backslash only the second part
      // is used. "CORP\" leaves one part after split and is matched as a distinguishedName or
      // userPrincipalName instead.
      String[] usernameSplit = username.split("\\\\");
      Filter usernameFilter;
      if (usernameSplit.length > 1) {
        // DOMAIN\USER
        // They specified a domain or the domain name created a "\" in their login
        // sAMAccountName : Windows 2000 logon name)
        usernameFilter = Filter.createEqualityFilter("sAMAccountName", usernameSplit[1]);
      } else {
        // Get the search result filter for lookup by distinguishedName or userPrincipalName
        usernameFilter = Filter.createORFilter(
            Filter.createEqualityFilter("distinguishedName", username),
            Filter.createEqualityFilter("userPrincipalName", username));
      }

      // The class and category terms restrict both username branches to person entries of class
      // user.
      Filter userFilter = Filter.createANDFilter(
          Filter.createEqualityFilter("objectClass", "user"),
          Filter.createEqualityFilter("objectCategory", "person"),
          usernameFilter);

      // Perform the search using the Domain DN provided
      SearchResult searchResult =
          connection.search(domainDn, SearchScope.SUB, userFilter, new String[] {});

      // Store the first entry in a variable so it can be used later
      List<SearchResultEntry> entries = searchResult.getSearchEntries();
      // The empty attribute list asks for all user attributes. No match means the bind worked but
      // no user/person entry exists under the domain DN, and this is reported as a failed login.
      if (entries.size() == 0) {
        LOGGER.error("Could not authenticate user against user class and person category filter");
        throw new AuthenticationException(iu.getString("LdapClient.AuthenticationException"));
      }

      // If several entries match, the first in the order the server returned them is used.
      SearchResultEntry userEntry = entries.get(0);

      // Get the user guid
      String guid = getDashedGuidFromBytes(userEntry.getAttributeValueBytes("objectGuid"));

      // Get name "first last"
      String name = userEntry.getAttributeValue("name");

      // Perform the second search with nested DN filter
      Filter nestedGroupFilter = Filter.createANDFilter(
          Filter.createEqualityFilter("objectCategory", "group"),
          Filter.createEqualityFilter("objectClass", "group"),
          Filter.createExtensibleMatchFilter("member", "1.2.840.113556.1.4.1941", false,
              userEntry.getAttributeValue("distinguishedName")));

      // Finds groups whose member attribute matches the user's distinguishedName through the
      // extensible matching rule named by the OID, and returns only each group's
      // distinguishedName.
      SearchResult nestedGroupSearchResult =
          connection.search(domainDn, SearchScope.SUB, nestedGroupFilter, "distinguishedName");

      // Format the groups
      List<String> groupDns = new ArrayList<>();
      // No matching groups leave an empty list rather than null, so the bearer user gets no group
      // identifiers.
      for (SearchResultEntry grp : nestedGroupSearchResult.getSearchEntries()) {
        // Get the distinguished name
        String groupName = grp.getAttributeValue("distinguishedName");
        groupDns.add(groupName);
      }

      // The name attribute becomes the LDAP_USERNAME identity, not the username typed at login.
      LdapBearerUser ldapBearerUser = new LdapBearerUser(guid, name, this.ldapUserService);
      ldapBearerUser.setGroupDns(groupDns);

      return ldapBearerUser;
    } finally {
      // Close connection
      connection.close();
    }
  }

  /**
   * Binds as the service account, pages through every user/person entry below the user base DN in
   * the configured scope, and maps each entry to an ACTIVE LDAP account. The try-with-resources
   * block closes the connection on the final return or on any exception.
   */
  @Override
  public List<UserAccount> getUserAccounts(UserService userService) throws LDAPException {
    LOGGER.info("Getting LDAP users");

    try (LDAPConnection connection = this.serverSet.getConnection()) {
      LdapUserService ldapUserService = (LdapUserService) userService;
      // A null service is rejected here, after a connection has already been taken; the try block
      // still closes that connection.
      if (ldapUserService == null) {
        LOGGER.error("Missing ldapUserService");
        throw new IllegalArgumentException("Missing ldapUserService");
      }

      // The connection goes to the host set by the last update, while the bind credentials, base
      // DN, scope and service id come from the argument.
      BindRequest simpleBindRequest = new SimpleBindRequest(
          ldapUserService.getServiceAccountName(), ldapUserService.getServiceAccountPassword());

      // The bind result is not checked here; a failed bind throws LDAPException out of the method.
      connection.bind(simpleBindRequest);

      Filter objectClassFilter = Filter.createEqualityFilter("objectClass", "user");
      Filter objectCategoryFilter = Filter.createEqualityFilter("objectCategory", "person");
      Filter filter = Filter.createANDFilter(objectClassFilter, objectCategoryFilter);

      SearchScope scope = SearchScope.definedValueOf(ldapUserService.getUserSearchScope());

      SearchRequest searchRequest =
          new SearchRequest(ldapUserService.getUserBaseDn(), scope, filter, new String[] {});

      List<UserAccount> assembledUserAccounts = new ArrayList<>();

      // A null cookie requests the first page. Each later request sends back the cookie from the
      // previous reply, with at most 250 entries per page. For example, 600 users take three
      // searches returning 250, 250 and 100 entries. The loop ends only at the return reached when
      // the server reports no more results.
      ASN1OctetString cookie = null;
      while (true) {
        searchRequest.setControls(new Control[] {new SimplePagedResultsControl(250, cookie)});

        SearchResult searchResult = connection.search(searchRequest);

        // Build user accounts and add them to list
        for (SearchResultEntry resultEntry : searchResult.getSearchEntries()) {
          UserAccount userAccount = new UserAccount();

          userAccount.setPlatform(UserAccountPlatform.LDAP);

          userAccount.setId(
              getDashedGuidFromBytes(resultEntry.getAttributeValueBytes("objectGuid")));
          userAccount.setName(resultEntry.getAttributeValue("name"));
          userAccount.setEmail(resultEntry.getAttributeValue("mail"));

          userAccount.setUserServiceId(userService.getId());

          // The map keys are the LDAP attribute names; an attribute the entry lacks is stored as
          // null.
          Map<String, Object> userAccountAttributes = new HashMap<>();
          userAccountAttributes.put(
              "distinguishedName", resultEntry.getAttributeValue("distinguishedName"));
          userAccountAttributes.put("sAMAccountName", resultEntry.getAttributeValue("sAMAccountName"));
          userAccount.setAttributes(userAccountAttributes);

          userAccount.setUserAccountState(UserAccountState.ACTIVE);

          assembledUserAccounts.add(userAccount);
        }

        // The server must echo the paged-results control; if the control is absent, this check
        // throws and the call ends without a result.
        LDAPTestUtils.assertHasControl(searchResult, SimplePagedResultsControl.PAGED_RESULTS_OID);

        SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        if (responseControl.moreResultsToReturn()) {
          cookie = responseControl.getCookie();
        } else {
          return assembledUserAccounts;
        }
      }
    }
  }

  /**
   * Uses the same service-account bind and 250-entry paging as getUserAccounts, but over computer
   * entries below the computer base DN in their own scope. Each entry becomes an ACTIVE LDAP
   * ComputerModel tagged with the argument's service id.
   */
  @Override
  public List<ComputerModel> getComputerModels(UserService userService) throws LDAPException {
    LOGGER.info("Getting LDAP computers");

    try (LDAPConnection connection = this.serverSet.getConnection()) {
      LdapUserService ldapUserService = (LdapUserService) userService;
      if (ldapUserService == null) {
        LOGGER.error("Missing ldapUserService");
        throw new IllegalArgumentException("Missing ldapUserService");
      }

      BindRequest simpleBindRequest = new SimpleBindRequest(
          ldapUserService.getServiceAccountName(), ldapUserService.getServiceAccountPassword());

      connection.bind(simpleBindRequest);

      Filter objectClassFilter = Filter.createEqualityFilter("objectClass", "computer");
      Filter objectCategoryFilter = Filter.createEqualityFilter("objectCategory", "computer");
      Filter filter = Filter.createANDFilter(objectClassFilter, objectCategoryFilter);

      SearchScope scope = SearchScope.definedValueOf(ldapUserService.getComputerSearchScope());

      SearchRequest searchRequest =
          new SearchRequest(ldapUserService.getComputerBaseDn(), scope, filter, new String[] {});

      List<ComputerModel> assembledComputerAccounts = new ArrayList<>();

      ASN1OctetString cookie = null;
      while (true) {
        searchRequest.setControls(new Control[] {new SimplePagedResultsControl(250, cookie)});

        SearchResult searchResult = connection.search(searchRequest);

        // Build computer models and add them to list
        for (SearchResultEntry resultEntry : searchResult.getSearchEntries()) {
          ComputerModel computerModel = new ComputerModel();

          // - Get object GUID
          // - Get computer name (name)
          // - Get computer DN (distinguishedName)
          // - DNS host name
          // - manager DN (managedBy)
          // - sAMAccountName (sAMAccountName)

          computerModel.setId(
              getDashedGuidFromBytes(resultEntry.getAttributeValueBytes("objectGUID")));
          computerModel.setPlatform(ComputerPlatform.LDAP);
          computerModel.setName(resultEntry.getAttributeValue("name"));
          computerModel.setDN(resultEntry.getAttributeValue("distinguishedName"));
          computerModel.setHostName(resultEntry.getAttributeValue("dNSHostName"));
          computerModel.setManagedBy(resultEntry.getAttributeValue("managedBy"));
          computerModel.setSAMAccountName(resultEntry.getAttributeValue("sAMAccountName"));

          computerModel.setUserServiceId(userService.getId());
          computerModel.setComputerState(ComputerState.ACTIVE);

          assembledComputerAccounts.add(computerModel);
        }

        LDAPTestUtils.assertHasControl(searchResult, SimplePagedResultsControl.PAGED_RESULTS_OID);

        SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        if (responseControl.moreResultsToReturn()) {
          cookie = responseControl.getCookie();
        } else {
          return assembledComputerAccounts;
        }
      }
    }
  }

  /**
   * Changes the fingerprints held by the trust manager, which update assigns only in secure mode.
   * The server set is not rebuilt.
   */
  public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
    this.trustManager.setWhitelistedCertFingerprints(whitelistedCertFingerprints);
  }

  /*
   * LDAP utility methods
   */

  // Converts an objectGUID byte array into its dashed string form
  private String getDashedGuidFromBytes(byte[] bytes) {
    // Lowercase hex of the bytes, with the first eight hex digits reordered: bytes 00 11 22 … ff
    // give "00112233445566778899aabbccddeeff", then "44556677-2233-0011-8899-aabbccddeeff". Digits
    // keep their order within each group. Bytes past the sixteenth are ignored, and fewer than
    // sixteen make substring throw.
    String guid = DatatypeConverter.printHexBinary(bytes).toLowerCase();
    return guid.substring(8, 16) + "-" + guid.substring(4, 8) + "-" + guid.substring(0, 4) + "-"
        + guid.substring(16, 20) + "-" + guid.substring(20, 32);
  }

}
