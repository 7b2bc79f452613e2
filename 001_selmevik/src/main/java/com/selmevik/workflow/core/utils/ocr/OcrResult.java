package com.selmevik.workflow.core.utils.ocr;

/**
 * The outcome of OCR on one document: message, duration in milliseconds, status and page count
 * (duration and pages are null when unknown).
 */
public class OcrResult {
	private String message;
	private Long duration;
	private OcrStatus status;
	private Integer pages;

	public OcrResult(String message, Long duration, OcrStatus status, Integer pages) {
		this.message = message;
		this.duration = duration;
		this.status = status;
		this.pages = pages;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public OcrStatus getStatus() {
		return status;
	}

	public void setStatus(OcrStatus status) {
		this.status = status;
	}

	public Integer getPages() {
		return pages;
	}
}
