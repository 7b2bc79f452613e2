package com.selmevik.automate.utils.models.api.dataset;

import java.io.Serializable;

/**
 * Schema of a data repository as submitted (documentation only: the endpoints read a DataRepository).
 */
public class DataRepositorySubmission implements Serializable {
}
