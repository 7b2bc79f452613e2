/*
 * Extends MicrosoftGraphObject with a data source and its hold status, each null until set.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A non-custodial data source of an eDiscovery case.
 */
public class NonCustodialDataSource extends MicrosoftGraphObject {

    /**
     * DataSource and DataSourceHoldStatus come from this package, as no import names them.
     */
    @Schema(description = "Data Source")
    private DataSource dataSource;

    /**
     * Nothing here keeps the hold status in step with the data source; each setter changes only
     * its own field.
     */
    @Schema(description = "Hold Status")
    private DataSourceHoldStatus holdStatus;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSourceHoldStatus getHoldStatus() {
        return holdStatus;
    }

    public void setHoldStatus(DataSourceHoldStatus holdStatus) {
        this.holdStatus = holdStatus;
    }
}
