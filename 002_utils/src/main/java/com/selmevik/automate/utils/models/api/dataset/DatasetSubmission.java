package com.selmevik.automate.utils.models.api.dataset;

import java.io.Serializable;

/**
 * Schema of a dataset as submitted (documentation only: the endpoints read a Dataset).
 */
public class DatasetSubmission implements Serializable {
}
