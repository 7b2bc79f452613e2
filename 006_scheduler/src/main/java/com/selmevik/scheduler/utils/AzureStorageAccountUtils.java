/*
 * Builds Azure Blob storage clients that authenticate with an account's name and shared key, and
 * derives container names from free text. Each client method builds a new client on every call
 * from the account's URL or a given container URL. The utility itself is reached through one
 * lazily created instance.
 */
package com.selmevik.scheduler.utils;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AzureStorageAccountUtils {


	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureStorageAccountUtils.class);


	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	private static	 AzureStorageAccountUtils instance = null;

	private final SchedulerApplication schedulerApplication;
	
	/**
	 * Created on first call; later calls return that instance and ignore their argument.
	 */
	public static AzureStorageAccountUtils getInstance(SchedulerApplication schedulerApplication) {
		if(instance == null) {
			instance = new AzureStorageAccountUtils(schedulerApplication);
		}
		return instance;
	}
	

	private AzureStorageAccountUtils(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
	}
	

	public BlobServiceClient getBlobServiceClient(AzureStorageAccount azureStorageAccount) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building blob service sync client for azure storage account: "
					+ azureStorageAccount.getAccountUrl());
		}
		return new BlobServiceClientBuilder().endpoint(azureStorageAccount.getAccountUrl())
				.credential(getCredentials(azureStorageAccount)).buildClient();
	}

	public BlobServiceAsyncClient getBlobServiceAsyncClient(AzureStorageAccount azureStorageAccount) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building blob service async client for azure storage account: "
					+ azureStorageAccount.getAccountUrl());
		}
		return new BlobServiceClientBuilder().endpoint(azureStorageAccount.getAccountUrl())
				.credential(getCredentials(azureStorageAccount)).buildAsyncClient();
	}

	public BlobContainerClient getBlobContainerClient(AzureStorageAccount azureStorageAccount, String containerUrl) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building blob container sync client for azure storage container URL: " + containerUrl);
		}
		return new BlobContainerClientBuilder().endpoint(containerUrl)
				.credential(getCredentials(azureStorageAccount)).buildClient();
	}

	/**
	 * Every client built here uses this shared-key credential made from the account name and key.
	 */
	public StorageSharedKeyCredential getCredentials(AzureStorageAccount azureStorageAccount) {
		return new StorageSharedKeyCredential(azureStorageAccount.getAccountName(), azureStorageAccount.getAccountKey());
	}

	/**
	 * Drops every character but letters, digits and hyphens, trims hyphens at both ends, then
	 * collapses hyphen runs: "My_Data--Set!" becomes "MyData-Set". Text left empty becomes "a".
	 */
	public String normalizeContainerName(String containerName) {
		String normalizedContainerName = containerName.replaceAll("[^a-zA-Z\\d-]", "")
				.replaceAll("^-+|-+$", "")
				.replaceAll("-+", "-");

		if (normalizedContainerName.length() == 0) {
			normalizedContainerName = "a";
		}
		// The name part is cut so that name plus the "-"-led UTC timestamp suffix fits 63
		// characters; a 20-character suffix leaves room for 43.
		String suffix = "-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
		int maxContainerNameLength = 63 - suffix.length();
		if (normalizedContainerName.length() > maxContainerNameLength) {
			normalizedContainerName = normalizedContainerName.substring(0, maxContainerNameLength);
		}
		// Lowercasing comes last, so it covers both the name and the timestamp suffix.
		return (normalizedContainerName + suffix).toLowerCase();
	}

}
