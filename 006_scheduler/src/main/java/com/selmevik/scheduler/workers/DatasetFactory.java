/*
 * Contract for creating a computer's dataset, implemented by CollectionWorker through the dataset
 * resource.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.Dataset;

public interface DatasetFactory {
  void createDataset(ComputerDetails computer, Dataset dataset, String remoteAddress);
}
