package com.selmevik.scheduler.security.ums;

/**
 * Legacy UMS settings (the ums section of the configuration).
 */
public class UmsConfiguration {
  private String url;

  public void setUrl(String url) {
    this.url = url;
  }
}
