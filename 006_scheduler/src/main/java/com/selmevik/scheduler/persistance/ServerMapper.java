/*
 * Builds a Server from one row: id, name, description and url are copied, the
 * whitelistedCertFingerprints JSON becomes a Set passed through FormattingUtils normalization, and
 * the tags JSON becomes a Map.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ServerMapper implements ResultSetMapper<Server>
{
  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerMapper.class);

  @Override
  public Server map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException
  {
    Server server = new Server();
    server.setId(resultSet.getString("id"));
    server.setName(resultSet.getString("name"));
    server.setDescription(resultSet.getString("description"));
    server.setUrl(resultSet.getString("url"));
    // Fingerprints are normalized on read, so callers compare against one consistent form,
    // whatever form was stored.
    server.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));
    // Parsed as a raw Map, so key and value types are whatever the JSON parser produces.
    server.setTags(SerializationUtils.fromJson(resultSet.getString("tags"), Map.class));
    return server;
  }
}
