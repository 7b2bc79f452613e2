/*
 * Restores a JobDetailsModel from the "xml" column, which holds either an XML document or JSON.
 * XML is passed through MapperUtils.updateClassNames and then the shared serializer from
 * JobDetailsSerializerFactory; anything else is parsed as JSON. Afterwards, session parameters
 * marked protected or masked are decrypted in place.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class JobDetailsMapper implements ResultSetMapper<JobDetailsModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetailsMapper.class);

    @Override
    public JobDetailsModel map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        String xml = resultSet.getString("xml");

        JobDetailsModel jobDetailsModel;

        try {
            // The "<?xml" prefix is the only test for the format, so the column must be non-null
            // and XML rows must begin with the declaration.
            if (xml.startsWith("<?xml")) {
                jobDetailsModel = JobDetailsSerializerFactory.getSerializer().deserialize(MapperUtils.updateClassNames(xml));
            }
            else {
                jobDetailsModel = SerializationUtils.fromJson(xml, JobDetailsModel.class);
            }

        } catch (IOException e) {
            // Deserialization failures are rethrown as SQLException, so the whole mapping fails
            // instead of returning a partial model.
            throw new SQLException("Cannot deserialize job details", e);
        }

        List<Parameter> sessionParameters = jobDetailsModel.getSettings().getSessionParameters();
        for (Parameter parameterModel : sessionParameters) {
            if (parameterModel.isProtected() || parameterModel.isMasked()) {
                try {
                    parameterModel.setValue(SchedulerApplication
                            .getInstance()
                            .getEncryptor()
                            .decrypt(parameterModel.getValue())
                    );
                } catch (IOException e) {
                    // A parameter that fails to decrypt is logged and keeps its stored encrypted
                    // value, and the loop moves on to the next parameter.
                    LOGGER.error("Cannot decrypt parameter " + parameterModel.getName(), e);
                }
            }
        }

        return jobDetailsModel;
    }
}
